package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.socket.IProtocolIn;
import org.ow2.odis.connection.socket.IProtocolOut;
import org.ow2.odis.connection.socket.OdisProtocol;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.util.CheckUtilities;

/**
 * Attribute of a SOCKET connection. The declared values are kept as strings (written back by
 * writeXML and compared by equals) and parsed by checkProperties, which every connection built on
 * this attribute calls, so it may run more than once.
 */
public class SocketConnectionAttribute extends AbstractConnectionAttribute {

    private static final String DEFAULT_ADDRESS = "localhost";
    private static final String DEFAULT_TIMEOUT = "0";
    private static final String DEFAULT_MIN_CLIENT = "1";
    private static final String DEFAULT_PROTOCOL = OdisProtocol.class.getName();
    private static final String DEFAULT_MAX_MESSAGE = "10000";
    private static final String DEFAULT_SIZE_BYTE_MAX = "1000000";

    // declared values
    private String address = DEFAULT_ADDRESS;
    /** PORT has no default. */
    private String strPort = "";
    /** "IN" (listening input), "OUT" (listening output), anything else or null = client. */
    private String serverSide = null;
    private String strTimeOut = DEFAULT_TIMEOUT;
    private String strMinClient = DEFAULT_MIN_CLIENT;
    private String protocolIn = DEFAULT_PROTOCOL;
    private String protocolOut = DEFAULT_PROTOCOL;
    private String strMaxMessage = DEFAULT_MAX_MESSAGE;
    private String strSizeByteMax = DEFAULT_SIZE_BYTE_MAX;

    // parsed values
    private int port = 0;
    /** Socket read timeout (ms), 0 = none. */
    private int timeOut = 0;
    /** Number of connected peers a server-side output needs for a send to succeed. */
    private int minClient = 1;
    private int sizeObjectMax = 10000;
    private int sizeByteMax = 1000000;

    // running values
    /** 1 while reading is paused (input buffer full), 0 otherwise. */
    private transient int state = 0;
    /** Number of messages waiting in the input buffers. */
    private transient int numberMessage = 0;
    /** Size in bytes of the messages waiting in the input buffers. */
    private transient long sizeByte = 0;
    /** Number of peers connected to the server sides. */
    private transient int numberConnection = 0;

    /**
     * Create a socket connection attribute under the given parent.
     */
    public SocketConnectionAttribute(AbstractAttribute parent) {
        super(parent);
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG,
                    new StringBuffer("create ").append(SocketConnectionAttribute.class.getName()).toString());
        }
    }

    /**
     * Reads the `<NAME value=".."/>` children; unknown children are reported as unused.
     */
    public void subSetter(Element cnxDeclaration) {
        List lsUnusedProperties = cnxDeclaration.getChildren();
        address = readValue(cnxDeclaration, lsUnusedProperties, "ADDRESS", address);
        strPort = readValue(cnxDeclaration, lsUnusedProperties, "PORT", strPort);
        serverSide = readValue(cnxDeclaration, lsUnusedProperties, "SERVER_SIDE", serverSide);
        strTimeOut = readValue(cnxDeclaration, lsUnusedProperties, "TIMEOUT", strTimeOut);
        strMinClient = readValue(cnxDeclaration, lsUnusedProperties, "MIN_CLIENT", strMinClient);
        protocolIn = readValue(cnxDeclaration, lsUnusedProperties, "PROTOCOL_IN", protocolIn);
        protocolOut = readValue(cnxDeclaration, lsUnusedProperties, "PROTOCOL_OUT", protocolOut);
        strMaxMessage = readValue(cnxDeclaration, lsUnusedProperties, "MAX_MESSAGE", strMaxMessage);
        strSizeByteMax = readValue(cnxDeclaration, lsUnusedProperties, "SIZE_BYTE_MAX", strSizeByteMax);
        CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
    }

    /**
     * Parses the numbers and tries both protocol classes; all failures are thrown together.
     * Counters are left untouched, so the check can run again.
     */
    public void checkProperties() throws OdisAttributeException {
        StringBuffer buff = null;
        try {
            port = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "PORT", strPort, e);
        }
        try {
            timeOut = Integer.parseInt(strTimeOut);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "TIMEOUT", strTimeOut, e);
        }
        try {
            minClient = Integer.parseInt(strMinClient);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "MIN_CLIENT", strMinClient, e);
        }
        try {
            sizeObjectMax = Integer.parseInt(strMaxMessage);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "MAX_MESSAGE", strMaxMessage, e);
        }
        try {
            sizeByteMax = Integer.parseInt(strSizeByteMax);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "SIZE_BYTE_MAX", strSizeByteMax, e);
        }
        try {
            createProtocolInInstance();
        } catch (OdisAttributeException e) {
            buff = concatException(buff, "PROTOCOL_IN", protocolIn, e);
        }
        try {
            createProtocolOutInstance();
        } catch (OdisAttributeException e) {
            buff = concatException(buff, "PROTOCOL_OUT", protocolOut, e);
        }
        if (buff != null) {
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString());
        }
    }

    /**
     * @return a new instance of the PROTOCOL_IN class, given this attribute
     * @throws OdisAttributeException if the class cannot be built or is not an IProtocolIn
     */
    public IProtocolIn createProtocolInInstance() throws OdisAttributeException {
        IProtocolIn result;
        try {
            result = (IProtocolIn) CheckUtilities.createInstance(protocolIn, classVersion, "protocol in ", LOGGER);
        } catch (ClassCastException e) {
            throw new OdisAttributeException(new StringBuffer(protocolIn).append(" is not a valid implementation of ")
                    .append(IProtocolIn.class.getName()).toString(), e);
        }
        result.setSocketCnxAttribut(this);
        return result;
    }

    /**
     * @return a new instance of the PROTOCOL_OUT class, given this attribute
     * @throws OdisAttributeException if the class cannot be built or is not an IProtocolOut
     */
    public IProtocolOut createProtocolOutInstance() throws OdisAttributeException {
        IProtocolOut result;
        try {
            result = (IProtocolOut) CheckUtilities.createInstance(protocolOut, classVersion, "protocol out ", LOGGER);
        } catch (ClassCastException e) {
            throw new OdisAttributeException(new StringBuffer(protocolOut).append(" is not a valid implementation of ")
                    .append(IProtocolOut.class.getName()).toString(), e);
        }
        result.setSocketCnxAttribut(this);
        return result;
    }

    /**
     * PORT is always written, SERVER_SIDE when declared, the others when full or not at their
     * default.
     */
    public void writeXML(OutputStream out, boolean full) throws IOException {
        out.write(new StringBuffer("   <SOCKET name=\"").append(getName()).append("\">").append(Const.EOL)
                .toString().getBytes());
        writeXMLCNXUtilities(out, 2, "ADDRESS", address, DEFAULT_ADDRESS, full);
        out.write(new StringBuffer("      <PORT value=\"").append(strPort).append("\"/>").append(Const.EOL)
                .toString().getBytes());
        if (serverSide != null) {
            out.write(new StringBuffer("      <SERVER_SIDE value=\"").append(serverSide).append("\"/>")
                    .append(Const.EOL).toString().getBytes());
        }
        writeXMLCNXUtilities(out, 2, "TIMEOUT", strTimeOut, DEFAULT_TIMEOUT, full);
        writeXMLCNXUtilities(out, 2, "MIN_CLIENT", strMinClient, DEFAULT_MIN_CLIENT, full);
        writeXMLCNXUtilities(out, 2, "PROTOCOL_IN", protocolIn, DEFAULT_PROTOCOL, full);
        writeXMLCNXUtilities(out, 2, "PROTOCOL_OUT", protocolOut, DEFAULT_PROTOCOL, full);
        writeXMLCNXUtilities(out, 2, "MAX_MESSAGE", strMaxMessage, DEFAULT_MAX_MESSAGE, full);
        writeXMLCNXUtilities(out, 2, "SIZE_BYTE_MAX", strSizeByteMax, DEFAULT_SIZE_BYTE_MAX, full);
        out.write(new StringBuffer("   </SOCKET>").append(Const.EOL).toString().getBytes());
    }

    /**
     * The base attributes (type and name) are compared first; a difference in the declared values
     * is then traced as a conflicting connection.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        SocketConnectionAttribute copy = null;
        try {
            copy = (SocketConnectionAttribute) obj;
        } catch (ClassCastException e) {
            return false;
        }
        result = super.equals(obj);
        if (result) {
            result &= Objects.equals(copy.address, address);
            result &= Objects.equals(copy.strPort, strPort);
            result &= Objects.equals(copy.serverSide, serverSide);
            result &= Objects.equals(copy.strTimeOut, strTimeOut);
            result &= Objects.equals(copy.strMinClient, strMinClient);
            result &= Objects.equals(copy.protocolIn, protocolIn);
            result &= Objects.equals(copy.protocolOut, protocolOut);
            result &= Objects.equals(copy.strMaxMessage, strMaxMessage);
            result &= Objects.equals(copy.strSizeByteMax, strSizeByteMax);
            if (!result) {
                traceOnConfictualConnection(this, copy);
            }
        }
        return result;
    }

    public String getTypeConnection() {
        return "SOCKET";
    }

    /**
     * A parent "P" gives "P.SOCKETCnx".
     */
    public String getPName() {
        StringBuffer buffer = new StringBuffer(getParent().getPName());
        buffer.append(".");
        buffer.append("SOCKETCnx");
        return buffer.toString();
    }

    // ==========================================================================
    // declared values
    // ==========================================================================

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return "IN", "OUT", or another value (null when absent) for a client
     */
    public String getServerSide() {
        return serverSide;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public int getMinClient() {
        return minClient;
    }

    public String getProtocolIn() {
        return protocolIn;
    }

    public String getProtocolOut() {
        return protocolOut;
    }

    /**
     * @return the maximum number of messages waiting in an input buffer (MAX_MESSAGE)
     */
    public int getSizeObjectMax() {
        return sizeObjectMax;
    }

    /**
     * @return the maximum size in bytes of an input buffer and of one message (SIZE_BYTE_MAX)
     */
    public int getSizeByteMax() {
        return sizeByteMax;
    }

    // ==========================================================================
    // running values
    // ==========================================================================

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Callers pass the change to apply.
     */
    public synchronized void incNumberMessage(int value) {
        numberMessage += value;
    }

    public synchronized void incSizeByte(long value) {
        sizeByte += value;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    public synchronized void incNumberConnection(int value) {
        numberConnection += value;
    }
}
