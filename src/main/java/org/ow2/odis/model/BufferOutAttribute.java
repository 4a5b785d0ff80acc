package org.ow2.odis.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.bufferOut.BufferOut;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.util.CheckUtilities;

/**
 * Configuration of a BUFFER_OUT section, and the running counters of the buffer built from it.
 * The declared values are kept as strings (written back by writeXML and compared by equals) and
 * parsed by checkProperties. A buffer built by default for a TO without BUFFER_OUT is never
 * checked, so every parsed field starts at its default.
 */
public class BufferOutAttribute extends AbstractAttribute {

    private static final String DEFAULT_PRIORITY = "1";
    private static final String DEFAULT_NUMBER_OBJECT_MAX = "0";
    private static final String DEFAULT_SIZE_BYTE_MAX = "0";
    private static final String DEFAULT_THRESHOLD = "0";
    private static final String DEFAULT_SIGNAL_THRESHOLD = "1";
    private static final String DEFAULT_MAX_ELAPS_TIME = "0";
    private static final String DEFAULT_CYCLIC_TIME = "0";
    private static final String DEFAULT_CONTEXTUAL = "NO";
    private static final String DEFAULT_CLEAR = "";
    private static final String DEFAULT_CLEAR_DELAY = "0";

    /** Words of CLEAR. */
    private static final String CLEAR_PEER_LOST = "PEER_LOST";
    private static final String CLEAR_UNUSED = "UNUSED";
    private static final String CLEAR_EMPTY = "EMPTY";

    // declared values (TYPE, ROUTING, ...)
    private String strType = null;
    private String routing = null;
    private String strPriority = DEFAULT_PRIORITY;
    private String strNumberObjectMax = DEFAULT_NUMBER_OBJECT_MAX;
    private String strSizeByteMax = DEFAULT_SIZE_BYTE_MAX;
    private String strThreshold = DEFAULT_THRESHOLD;
    private String strSignalThreshold = DEFAULT_SIGNAL_THRESHOLD;
    private String strMaxElapsTime = DEFAULT_MAX_ELAPS_TIME;
    private String strCyclicTime = DEFAULT_CYCLIC_TIME;
    private String strContextual = DEFAULT_CONTEXTUAL;
    private String strClear = DEFAULT_CLEAR;
    private String strClearDelay = DEFAULT_CLEAR_DELAY;

    // parsed values, at their defaults until checkProperties
    private int priority = 1;
    /** Maximum number of messages held, 0 = unlimited. */
    private int sizeObjectMax = 0;
    /** Maximum number of bytes held, 0 = unlimited. */
    private long sizeByteMax = 0;
    /** Number of objects taken per send; 0 or less = the signal threshold. */
    private int thresholdNumberOfObject = 0;
    /** Number of held messages that makes the engine send. */
    private int signalThresholdNumberOfObject = 1;
    /** Inactivity delay (ms) after which the engine sends, 0 = off. */
    private long maxElapsTime = 0;
    /** Period (ms) of the sends, 0 = off. */
    private long cyclicTime = 0;
    private boolean contextual = false;
    private boolean clearWhenPeerLost = false;
    private boolean clearWhenUnused = false;
    private boolean clearWhenEmpty = false;
    /** Delay (ms) before a context buffer is dropped. */
    private long clearDelay = 0;

    /** Set from the node's persistence flag by EngineOutAttribute. */
    private boolean persistant = false;

    // running values
    /** Buffer built from this attribute. */
    private transient BufferOut bufferOut = null;
    /** 1 while putting is paused (buffer full), 0 otherwise. */
    private transient int state = 0;
    /** Number of messages held. */
    private transient int nbMsg = 0;
    /** Number of bytes held. */
    private transient long sizeByte = 0;
    /** Number of objects put since the current transaction began. */
    public transient int sizeCurrentTransaction = 0;

    /**
     * Create a BUFFER_OUT attribute under the given ENGINE_OUT attribute.
     */
    public BufferOutAttribute(final AbstractAttribute parent) {
        super(parent);
    }

    /**
     * Reads the `<NAME value=".."/>` children; unknown children are reported as unused.
     */
    public void setter(final Element declaration) {
        if (declaration != null) {
            // Live list: every recognised child is removed, the rest is reported.
            final List lsUnusedProperties = declaration.getChildren();
            strType = readValue(declaration, lsUnusedProperties, "TYPE", strType);
            routing = readValue(declaration, lsUnusedProperties, "ROUTING", routing);
            strPriority = readValue(declaration, lsUnusedProperties, "PRIORITY", strPriority);
            strNumberObjectMax = readValue(declaration, lsUnusedProperties, "NUMBER_OBJECT_MAX", strNumberObjectMax);
            strSizeByteMax = readValue(declaration, lsUnusedProperties, "SIZE_BYTE_MAX", strSizeByteMax);
            strThreshold = readValue(declaration, lsUnusedProperties, "THRESHOLD", strThreshold);
            strSignalThreshold = readValue(declaration, lsUnusedProperties, "SIGNAL_THRESHOLD", strSignalThreshold);
            strMaxElapsTime = readValue(declaration, lsUnusedProperties, "MAX_ELAPS_TIME", strMaxElapsTime);
            strCyclicTime = readValue(declaration, lsUnusedProperties, "CYCLIC_TIME", strCyclicTime);
            strContextual = readValue(declaration, lsUnusedProperties, "CONTEXTUAL", strContextual);
            strClear = readValue(declaration, lsUnusedProperties, "CLEAR", strClear);
            strClearDelay = readValue(declaration, lsUnusedProperties, "CLEAR_DELAY", strClearDelay);
            CheckUtilities.checkUnusedProperties(lsUnusedProperties, LOGGER);
        }
    }

    /**
     * Parses every declared value; all failures are thrown together.
     */
    public void checkProperties() throws OdisAttributeException {
        StringBuffer buff = null;
        try {
            priority = Integer.parseInt(strPriority);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "PRIORITY", strPriority, e);
        }
        try {
            sizeObjectMax = Integer.parseInt(strNumberObjectMax);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "NUMBER_OBJECT_MAX", strNumberObjectMax, e);
        }
        try {
            sizeByteMax = Long.parseLong(strSizeByteMax);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "SIZE_BYTE_MAX", strSizeByteMax, e);
        }
        try {
            thresholdNumberOfObject = Integer.parseInt(strThreshold);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "THRESHOLD", strThreshold, e);
        }
        try {
            signalThresholdNumberOfObject = Integer.parseInt(strSignalThreshold);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "SIGNAL_THRESHOLD", strSignalThreshold, e);
        }
        try {
            maxElapsTime = Long.parseLong(strMaxElapsTime);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "MAX_ELAPS_TIME", strMaxElapsTime, e);
        }
        try {
            cyclicTime = Long.parseLong(strCyclicTime);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "CYCLIC_TIME", strCyclicTime, e);
        }
        try {
            clearDelay = Long.parseLong(strClearDelay);
        } catch (NumberFormatException e) {
            buff = concatException(buff, "CLEAR_DELAY", strClearDelay, e);
        }
        // CONTEXTUAL is YES or NO
        if ("YES".equalsIgnoreCase(strContextual)) {
            contextual = true;
        } else if ("NO".equalsIgnoreCase(strContextual)) {
            contextual = false;
        } else {
            buff = concatException(buff, "CONTEXTUAL", strContextual,
                    new IllegalArgumentException("YES or NO expected"));
        }
        // CLEAR is a comma separated list of PEER_LOST, UNUSED and EMPTY
        boolean peerLost = false;
        boolean unused = false;
        boolean empty = false;
        StringTokenizer words = new StringTokenizer(strClear == null ? "" : strClear, ",");
        while (words.hasMoreTokens()) {
            String word = words.nextToken().trim();
            if (CLEAR_PEER_LOST.equalsIgnoreCase(word)) {
                peerLost = true;
            } else if (CLEAR_UNUSED.equalsIgnoreCase(word)) {
                unused = true;
            } else if (CLEAR_EMPTY.equalsIgnoreCase(word)) {
                empty = true;
            } else if (word.length() > 0) {
                buff = concatException(buff, "CLEAR", strClear,
                        new IllegalArgumentException("unknown word \"" + word + "\", expected PEER_LOST, UNUSED or EMPTY"));
            }
        }
        clearWhenPeerLost = peerLost;
        clearWhenUnused = unused;
        clearWhenEmpty = empty;

        if (buff != null) {
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisAttributeException(buff.toString());
        }
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer("BUFFER_OUT ").append(getId()).append(" checked").toString());
        }
    }

    /**
     * TYPE is always written, ROUTING when not empty, the others when full or not at their
     * default.
     */
    public void writeXML(final OutputStream out, final boolean full) throws IOException {
        out.write(new StringBuffer().append("         <BUFFER_OUT>").append(Const.EOL).toString().getBytes());
        out.write(new StringBuffer().append("            <TYPE value=\"").append(strType).append("\"/>")
                .append(Const.EOL).toString().getBytes());
        // As in ToAttribute, a null routing is never written (it would be read back as "null").
        writeXMLUtilities(out, 4, "ROUTING", routing, "", false);
        writeXMLUtilities(out, 4, "PRIORITY", strPriority, DEFAULT_PRIORITY, full);
        writeXMLUtilities(out, 4, "NUMBER_OBJECT_MAX", strNumberObjectMax, DEFAULT_NUMBER_OBJECT_MAX, full);
        writeXMLUtilities(out, 4, "SIZE_BYTE_MAX", strSizeByteMax, DEFAULT_SIZE_BYTE_MAX, full);
        writeXMLUtilities(out, 4, "THRESHOLD", strThreshold, DEFAULT_THRESHOLD, full);
        writeXMLUtilities(out, 4, "SIGNAL_THRESHOLD", strSignalThreshold, DEFAULT_SIGNAL_THRESHOLD, full);
        writeXMLUtilities(out, 4, "MAX_ELAPS_TIME", strMaxElapsTime, DEFAULT_MAX_ELAPS_TIME, full);
        writeXMLUtilities(out, 4, "CYCLIC_TIME", strCyclicTime, DEFAULT_CYCLIC_TIME, full);
        writeXMLUtilities(out, 4, "CONTEXTUAL", strContextual, DEFAULT_CONTEXTUAL, full);
        writeXMLUtilities(out, 4, "CLEAR", strClear, DEFAULT_CLEAR, full);
        writeXMLUtilities(out, 4, "CLEAR_DELAY", strClearDelay, DEFAULT_CLEAR_DELAY, full);
        out.write(new StringBuffer().append("         </BUFFER_OUT>").append(Const.EOL).toString().getBytes());
    }

    /**
     * Return the identifier of this buffer.
     * @return the routing when set (not empty), else the type.
     */
    public String getId() {
        String result;
        if ("".equals(routing) || routing == null) {
            result = strType;
        } else {
            result = routing;
        }
        return result;
    }

    /**
     * A parent "P" and id "T" give "P.bufferOut_T".
     */
    public String getPName() {
        final StringBuffer buffer = new StringBuffer(getParent().getPName());
        buffer.append(".");
        buffer.append("bufferOut_");
        buffer.append(getId());
        return buffer.toString();
    }

    /**
     * Compares the declared strings only; counters, parsed values and the buffer are ignored.
     */
    public boolean equals(final Object obj) {
        boolean result = false;
        BufferOutAttribute copy = null;
        try {
            copy = (BufferOutAttribute) obj;
        } catch (final ClassCastException e) {
            return false;
        }
        if (copy == null) {
            return false;
        }
        result = Objects.equals(copy.strType, strType);
        result &= Objects.equals(copy.routing, routing);
        result &= Objects.equals(copy.strPriority, strPriority);
        result &= Objects.equals(copy.strNumberObjectMax, strNumberObjectMax);
        result &= Objects.equals(copy.strSizeByteMax, strSizeByteMax);
        result &= Objects.equals(copy.strThreshold, strThreshold);
        result &= Objects.equals(copy.strSignalThreshold, strSignalThreshold);
        result &= Objects.equals(copy.strMaxElapsTime, strMaxElapsTime);
        result &= Objects.equals(copy.strCyclicTime, strCyclicTime);
        result &= Objects.equals(copy.strContextual, strContextual);
        result &= Objects.equals(copy.strClear, strClear);
        result &= Objects.equals(copy.strClearDelay, strClearDelay);
        return result;
    }

    // ==========================================================================
    // declared values
    // ==========================================================================

    public String getTypeObject() {
        return strType;
    }

    public void setTypeObject(final String typeObject) {
        this.strType = typeObject;
    }

    public String getRouting() {
        return routing;
    }

    public void setRouting(final String routing) {
        this.routing = routing;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @return the maximum number of messages held, 0 = unlimited
     */
    public int getSizeObjectMax() {
        return sizeObjectMax;
    }

    /**
     * @return the maximum number of bytes held, 0 = unlimited
     */
    public long getSizeByteMax() {
        return sizeByteMax;
    }

    public int getThresholdNumberOfObject() {
        return thresholdNumberOfObject;
    }

    public int getSignalThresholdNumberOfObject() {
        return signalThresholdNumberOfObject;
    }

    public long getMaxElapsTime() {
        return maxElapsTime;
    }

    public long getCyclicTime() {
        return cyclicTime;
    }

    public boolean isContextual() {
        return contextual;
    }

    /**
     * @return the CLEAR value as declared
     */
    public String getStrClear() {
        return strClear;
    }

    public boolean isClearWhenPeerLost() {
        return clearWhenPeerLost;
    }

    public boolean isClearWhenUnused() {
        return clearWhenUnused;
    }

    public boolean isClearWhenEmpty() {
        return clearWhenEmpty;
    }

    public long getClearDelay() {
        return clearDelay;
    }

    public boolean isPersistant() {
        return persistant;
    }

    public void setPersistant(final boolean persistant) {
        this.persistant = persistant;
    }

    // ==========================================================================
    // running values
    // ==========================================================================

    public BufferOut getBufferOut() {
        return bufferOut;
    }

    public void setBufferOut(final BufferOut bufferOut) {
        this.bufferOut = bufferOut;
    }

    /**
     * @return 1 while putting is paused, 0 otherwise
     */
    public int getState() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    /**
     * Adds value to the bytes held and moves the message count with it: one more message for a
     * put (the size), one less for a release (the negated size). The size is a double so that the
     * release of an empty message, -0.0, is told from its put, 0.0.
     */
    public synchronized void incSizeByte(final double value) {
        sizeByte += value;
        if (Double.compare(value, 0.0) < 0) {
            nbMsg--;
        } else {
            nbMsg++;
        }
    }

    public long getSizeByte() {
        return sizeByte;
    }

    /**
     * @return the number of messages held
     */
    public int getNbMsg() {
        return nbMsg;
    }
}
