package org.ow2.odis.connection.socket;

import java.util.Observable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionLoaded;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.SocketConnectionAttribute;
import org.ow2.odis.port.PortOut;

/**
 * Base class of the outgoing TCP connections.
 */
public abstract class AbstractTCPConnectionOut implements IConnectionOut {

    /**
     * reference to the implementing class (TCP Client or Server). 
     */
    protected AbstractTCPConnectionOut connectionSocket = null;

    /**
     * reference to the current implemented outPort.
     */
    protected PortOut portOut = null;

    /**
     * the outgoing connection state machine (initial state = loaded).
     */
    private AbstractConnectionState cnxState = new StateConnectionLoaded();

    /**
     * the running configuration used to configure the socket connection.
     */
    public final SocketConnectionAttribute attribut;

    /**
     * the classes (used to get names) constant logger
     */
    final static Logger loggerCnxOut = Monolog.initialize().getLogger(
      AbstractTCPConnectionOut.class.getName());

    /**
     * Constructor that takes the socket configuration, set the
     * object to be notified if the data change and register to
     * it.
     * 
     * @param conf
     *            the TCP socket configuration
     */
    AbstractTCPConnectionOut(SocketConnectionAttribute conf) {
        attribut = conf;
        // Registered as observer of the configuration; only unloadComponent() removes it, and
        // update() ignores every change.
        attribut.addObserver(this);
        connectionSocket = this;
    }

    /**
     * instantiate the protocol to use to form outgoing byte array
     * before putting them onto the network
     * 
     * @return the protocol instance, or <code>null</code> if it
     *         could not be created
     * @see org.ow2.odis.connection.socket.IProtocolOut
     */
    IProtocolOut getProtocolOut() {
        IProtocolOut result = null;
        try {
            // Failure is only logged at FATAL level and null is returned, so callers must check
            // the result before writing.
            result = attribut.createProtocolOutInstance();
        } catch (OdisAttributeException e) {
            loggerCnxOut.log(BasicLevel.FATAL, "protocol out should have "
                    + "been ejected during resolve component!", e);
        }
        return result;
    }

    /**
     * called to inform the connection that it can operate;
     * checks the properties of the socket configuration.
     */
    public void initComponent() throws OdisConnectionException {
        try {
            attribut.checkProperties();
        } catch (OdisAttributeException e) {
            // Attribute validation errors reach the caller wrapped in an OdisConnectionException.
            throw new OdisConnectionException(e);
        }
    }

    /**
     * no deletion process of the connection component required, just 
     * get unregistered from the attribute object.
     */
    public void unloadComponent() {
        // Undoes the observer registration made in the constructor.
        attribut.deleteObserver(this);
    }

    /**
     * allows to change the state of the connection
     * state machine.
     */
    public void setConnectionState(AbstractConnectionState cnxState) {
        // The state is replaced without checking the transition; getStateName() is called only
        // when INFO logging is on, so a null state shows up only then.
        this.cnxState = cnxState;
        if (loggerCnxOut.isLoggable(BasicLevel.INFO)) {
            StringBuffer buffer = new StringBuffer(this.toString());
            buffer.append(" set to ");
            buffer.append(cnxState.getStateName());
            loggerCnxOut.log(BasicLevel.INFO, buffer.toString());
        }
    }

    /**
     * Returns the current connection state.
     */
    public AbstractConnectionState getConnectionState() {
        return cnxState;
    }

    /**
     * the instance of this connection needs to be informed if the
     * configuration is to be modified : for now we don't change the
     * stream at runtime like this ... 
     * @param o the observed socket configuration.
     * @param arg the attribute updated (null)
     */
    public void update(Observable o, Object arg) {
    }

    /**
     * Return an object containing the configuration of the TCP/IP connection.
     * @return the attribute object of the connection
     */
    public AbstractConnectionAttribute getAttribute() {
        // Returns the same object this connection observes, not a copy.
        return this.attribut;
    }

}
