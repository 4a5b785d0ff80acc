package org.ow2.odis.connection.socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionLoaded;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.SocketConnectionAttribute;
import org.ow2.odis.port.PortIn;

/**
 * Base class of the incoming TCP connections: buffers the received
 * messages and suspends the reading thread when the buffer is full.
 */
public abstract class AbstractTCPConnectionIn implements IConnectionIn {
    
    /**
     * list of received messages
     */
    private List lsContextMessages = Collections
            .synchronizedList(new ArrayList(5000));

    /**
     * reference to the implementing class (TCP Client or Server). 
     */
    protected AbstractTCPConnectionIn connectionSocket = null;

    /**
     * reference to the current implemented inPort.
     */
    protected PortIn portIn = null;

    /**
     * the running configuration used to configure the socket connection.
     */
    public final SocketConnectionAttribute attribut;

    /**
     * the incoming connection state machine (initial state = loaded).
     */
    private AbstractConnectionState cnxState = new StateConnectionLoaded();

    /**
     * the classes (used to get names) constant logger
     */
    final static Logger loggerCnxIn = Monolog.initialize().getLogger(
            AbstractTCPConnectionIn.class.getName());

    /**
     * Constructor that takes the socket configuration, set the
     * object to be notified if the data change and register to
     * it.
     * 
     * @param conf
     *            the TCP socket configuration
     */
    AbstractTCPConnectionIn(SocketConnectionAttribute conf) {
        // The configuration is kept by reference, not copied, and this same object is returned by
        // getAttribute().
        attribut = conf;
        // This registration is only undone by unloadComponent(); update() ignores every change it
        // reports.
        attribut.addObserver(this);
        connectionSocket = this;
    }

    /**
     * instantiate the protocol to use to parse incoming byte array
     * received on the socket
     * 
     * @return the protocol instance, or <code>null</code> if it
     *         could not be created
     * @see org.ow2.odis.connection.socket.IProtocolIn
     */
    IProtocolIn getProtocolIn() {
        IProtocolIn result = null;
        try {
            // On failure the error is only logged and null is returned, so callers must check the
            // result before reading.
            result = attribut.createProtocolInInstance();
        } catch (OdisAttributeException e) {
            loggerCnxIn.log(BasicLevel.FATAL, "protocol should have been "
                    + "ejected during resolve component!", e);
        }
        return result;
    }

    /**
     * the method called when a new packet is received on the socket.
     * The byte array is stored with its context as a ContextMessage.
     * This method first checks the state of the buffer and waits
     * if it is full.
     * 
     * @param pres
     *            an incoming packet on the socket.
     * @param c
     *            the context of the remote host
     * @see org.ow2.odis.connection.context.ContextMessage
     * @see #checkState(int)
     */
    public void addMessage(byte[] pres, Context c) throws InterruptedException {
        // A refused packet is not dropped: once pause() returns, it is stored anyway, so the
        // limits only delay the reading thread. Only an InterruptedException from the wait loses
        // the packet.
        if (!checkState(pres.length)) {
            // make the thread entering wait()
            pause();
        }

        // the message is accepted: reset the state and update the counters
        attribut.setState(0);
        // Cleared for every stored packet, whether or not pause() actually waited, so state 1
        // marks a reader that is in or entering pause().
        attribut.incNumberMessage(1);
        // The byte count grows by the payload length here, and ackMessage() subtracts the payload
        // length of the removed message, keeping the total in step with the buffer.
        attribut.incSizeByte(pres.length);

        // the new ContextMessage 
        ContextMessage contextMessage = new ContextMessage(pres, c);

        // adding the ContextMessage to the list
        lsContextMessages.add(contextMessage);

        // We send a 'message scheduler registration'. It can already have been
        // called before ... 
        if (portIn != null) {
            // portIn stays null until setPortIn(); messages received before that are buffered
            // without any notification.
            portIn.onMessage();
        }
    }

    /**
     * the peak counting messages and the byte window call this
     * method in order to make the thread suspends on the
     * socket connection incoming side.
     * @throws InterruptedException
     *             when the waiting thread gets interrupted. this is not
     *             normal algorithm execution.
     */
    private void pause() throws InterruptedException {
        // only wait if the buffer has been found full
        if (attribut.getState() == 1) {
            // need to synchronize to wait ...
            synchronized (this) {
                // the buffer may have been freed in the meantime
                if (checkStateAgain()) {
                    // $$$ this is too verbose
                    if (loggerCnxIn.isLoggable(BasicLevel.INFO)) {
                        loggerCnxIn.log(BasicLevel.INFO, "Buffer full : "
                                + "entering wait() for " + this);
                    }
                    // wait until ackMessage() frees some bandwidth
                    wait();
                    // Any ackMessage() call ends this wait, valid or not, and the limits are not
                    // checked again afterwards.
                    if (loggerCnxIn.isLoggable(BasicLevel.INFO)) {
                        loggerCnxIn.log(BasicLevel.INFO,
                                "Buffer available again : wait()" + " exited for "
                                        + this);
                    }
                }
            }
        }
    }

    /**
     * check the state of the buffers. Based on the current socket
     * connection (incoming) configuration.
     * 
     * @param size
     *            integer correspond to the received packet on the socket
     * @return <code>false</code> if the buffer is full (too many
     *         messages or the new packet overflows the allocated bytes).
     *         <code>true</code> otherwise.
     */
    private boolean checkState(int size) {
        // $$$ if no size related flow control : only flow control is
        // synchronising on port input buffers ...
        int nbMsgPresent = lsContextMessages.size();

        // in case there are already too many messages in the buffer
        if ((attribut.getSizeObjectMax() > 0)
                && (attribut.getSizeObjectMax() < nbMsgPresent)) {
            // warn to the user
            if (loggerCnxIn.isLoggable(BasicLevel.WARN)) {
                StringBuffer errMsg = new StringBuffer("SOCKET [");
                errMsg.append(attribut.getName());
                errMsg.append("] refusing to"
                        + " addMessage() : too many messages present (");
                errMsg.append(nbMsgPresent);
                errMsg.append(")\n\twhile the socket "
                        + "buffer size has been set to : ");
                errMsg.append(attribut.getSizeObjectMax());
                // ... the rest is monolog's duty
                loggerCnxIn.log(BasicLevel.WARN, errMsg.toString());
            }
            // set the state of the socket reader to full
            attribut.setState(1);

            // stop receiving messages, write is not allowed.
            return false;
        }

        // in case registering this new packet would increase
        // too much the overall size of the buffer (in bytes)
        if ((attribut.getSizeByteMax() > 0)
                && (attribut.getSizeByteMax() < (size + attribut
                        .getSizeByte()))) {
            // $$$ this is way too verbose : it should be/transformed
            // to a simple gauge
            // warn to the user
            if (loggerCnxIn.isLoggable(BasicLevel.WARN)) {
                StringBuffer errMsg = new StringBuffer("SOCKET [");
                errMsg.append(attribut.getName());
                errMsg.append("] refusing to"
                        + " addMessage() : socket buffer full");
                errMsg.append("\n\t->capacity (bytes) : ");
                errMsg.append(attribut.getSizeByteMax());
                errMsg.append("\n\t->current size     : ");
                errMsg.append(attribut.getSizeByte());
                errMsg.append(" (on ");
                errMsg.append(nbMsgPresent);
                errMsg.append(" message(s))");
                errMsg.append("\n\t->trying to add    : ");
                errMsg.append(size);
                errMsg.append(" bytes");
                // because verbosity sends all this message to monolog ...
                loggerCnxIn.log(BasicLevel.WARN, errMsg.toString());
            }
            // set the socket state to full (objects and or bytes)
            attribut.setState(1);

            // A refusal changes no counter; only the state flag records it, and pause() tests that
            // flag.
            return false;
        }
        // Reached when no limit is exceeded; a maximum of 0 or less disables its check. With a
        // message maximum of 10, refusal starts only once 11 messages are held. With a byte
        // maximum of 1000 and 900 bytes held, a 100-byte packet is accepted and a 101-byte one
        // refused.
        return true;
    }

    /**
     * Checked again inside the synchronized block of pause(), in case other
     * threads changed the buffer in the meantime, to avoid sleeping when
     * there is no need.
     * 
     * @return <code>true</code> if the byte size or the number of
     *         messages exceeds half of its maximum.
     *         <code>false</code> otherwise.
     * @see #checkState(int)
     */
    private boolean checkStateAgain() {
        // With a byte maximum of 1000 this holds once more than 500 bytes are held; with a maximum
        // of 0 it holds as soon as any byte is held.
        boolean result = attribut.getSizeByteMax() < (attribut.getSizeByte() * 2);
        // Same half-way test on the message count, e.g. more than 5 messages for a maximum of 10;
        // either test is enough.
        result = result
                || (attribut.getSizeObjectMax() < (lsContextMessages.size()) * 2);

        return result;
    }

    /**
     * returns the number of messages remaining on the
     * socket's incoming buffer.
     * 
     * @return number of messages currently on the buffer.
     */
    public int getPendingMessage() {
        return lsContextMessages.size();
    }

    /**
     * Method for acknowledging consumption of the message.
     * If the message is valid, the message will be suppressed from
     * the buffer and the current size of the buffer will be reduced
     * by the message's length.
     * 
     * @param isValid
     *           <code>true</code> if the consumption has been made properly.
     *           <code>false</code> otherwise.
     */
    public void ackMessage(boolean isValid) {

        // bandwidth will be decreased
        if (isValid) {
            // decrement the current size of the buffer
            ContextMessage contextMessage = (ContextMessage) lsContextMessages
                    .remove(0);
            // A valid ack needs a non-empty buffer, because remove(0) throws on an empty list. The
            // removed head must be the message the consumer read through getContextMessage(), so
            // acks follow reads in order.
            attribut.incSizeByte(-contextMessage.getPayload().length);
            // decrement the current number of messages on the buffer
            attribut.incNumberMessage(-1);

        }

        // wake up the threads that suspended during pause()
        synchronized (this) {
            // $$$ this is too verbose
            if (loggerCnxIn.isLoggable(BasicLevel.INFO)) {
                loggerCnxIn.log(BasicLevel.INFO, "Buffer available again : "
                        + "notifying " + this);
            }
            // Also reached for an invalid ack: the head stays in the buffer and is returned again
            // by getContextMessage(), yet a waiting reader is still released.
            notifyAll();
        }
    }

    /**
     * Return the current message present on the top
     * of the incoming buffer.
     * @return the oldest ContextMessage on the buffer or
     *         <code>null</code> if it is empty
     * @see #ackMessage(boolean)
     */
    public ContextMessage getContextMessage() {

        ContextMessage result = null;
        // Reads the head without removing it; the same message comes back until a valid ack.
        if (!lsContextMessages.isEmpty())
            result = (ContextMessage) lsContextMessages.get(0);

        return result;
    }

    /**
     * set the reference to the inPort using this
     * connection. 
     * @see #portIn
     */
    public IConnectionIn setPortIn(PortIn inPort) {
        portIn = inPort;
        return this;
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
        attribut.deleteObserver(this);
    }

    /**
     * allows to change the state of the connection
     * state machine.
     */
    public void setConnectionState(AbstractConnectionState cnxState) {
        this.cnxState = cnxState;
        // The new state is taken without any transition check; its name is read only when INFO
        // logging is on.
        if (loggerCnxIn.isLoggable(BasicLevel.INFO)) {
            StringBuffer buffer = new StringBuffer(this.toString());
            buffer.append(" set to ");
            buffer.append(cnxState.getStateName());
            loggerCnxIn.log(BasicLevel.INFO, buffer.toString());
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
     * configuration is to be modified : for now we don't change reading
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
        return this.attribut;
    }

}
