package org.ow2.odis.connection.memory;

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
import org.ow2.odis.model.MemoryConnectionAttribute;
import org.ow2.odis.port.PortIn;

/**
 * This implements the in connection that is a synthetic view of what has been send by the correspond out connection.
 * @ingroup connection.memory
 */
public class MemoryIn implements IConnectionIn {
    private AbstractConnectionState cnxState = new StateConnectionLoaded();

    // could be replace by a list in case of port are define by attribute (easy).
    transient PortIn portIn = null;

    static final String EOL = System.getProperty("line.separator");

    public final MemoryConnectionAttribute attribute;

    protected static final int READY = 0;

    protected static final int NOT_READY = 1;

    final static Logger LOGGER = Monolog.initialize().getLogger(MemoryIn.class.getName());

    private final Memory memory;

    /**
     * Set when a notification arrived with no port attached. setPortIn replays it.
     */
    boolean isMessagePresent = false;

    protected MemoryIn(MemoryConnectionAttribute pAttribut) {
        attribute = pAttribut;
        // The constructor attaches itself to the shared memory. portIn is still null here, so any
        // queued message only raises isMessagePresent.
        memory = MemoryFactory.getInstance().getMemory(attribute);
        memory.setMemoryIn(this);
        pAttribut.addObserver(this);
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "create " + MemoryIn.class.getName());
        }
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionIn#getPendingMessage()
     */
    public int getPendingMessage() {
        // This counts the shared queue, not the attribute's message counter.
        return memory.lsMsg.size();
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionIn#ackMessage(boolean)
     */
    public void ackMessage(boolean pIsOk) {
        if (pIsOk) {// ack position
            // Only a positive ack removes the head and lowers the byte and message counters. On an
            // empty queue, remove(0) throws IndexOutOfBoundsException.
            Byte[] Msg = (Byte[]) memory.lsMsg.remove(0);
            attribute.incSizeByte(-Msg.length);
            attribute.incNumberMessage(-1);
        }
        // A negative ack leaves the head queued, and the notification below redelivers that same
        // message.
        memory.checkStateAgain();
        if (!memory.lsMsg.isEmpty()) {
            onMessage();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionIn#getContextMessage()
     */
    public ContextMessage getContextMessage() {
        // The head message stays queued until ackMessage(true). On an empty queue the payload is
        // null.
        Byte[] Msg = null;
        byte[] finalMsg = null;
        if (!memory.lsMsg.isEmpty()) {
            Msg = (Byte[]) memory.lsMsg.get(0);
            finalMsg = new byte[Msg.length];
            for (int i = 0; i < Msg.length; i++) {
                finalMsg[i] = Msg[i].byteValue();
            }
        }
        return new ContextMessage(finalMsg, new Context(attribute.getName(), ""));
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionIn#getAttribute()
     */
    public AbstractConnectionAttribute getAttribute() {
        return attribute;
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionIn#setPortIn(org.ow2.odis.port.PortIn)
     */
    public IConnectionIn setPortIn(PortIn pPort) {
        //memory is not able to have more than one consumer (we could be certain about who receive the ack).
        if (portIn != null) {
            // Only one consumer is kept. The old port is replaced, so acks always come from a
            // single port.
            LOGGER.log(BasicLevel.ERROR, "MEMORY is not able to have more than one consumer : old port :" + portIn.getId() + " is unsubcribe "
                    + " the new consumer is port :" + pPort.getId());
        }
        portIn = pPort;

        // Delivers a notification that arrived before any port was attached.
        if (isMessagePresent) {
            onMessage();
        }
        return this;
    }

    public void setConnectionState(AbstractConnectionState state) {
        cnxState = state;
        if (LOGGER.isLoggable(BasicLevel.INFO)) {
            StringBuffer buff = new StringBuffer(this.toString());
            buff.append(" set to ");
            buff.append(state.getStateName());
            LOGGER.log(BasicLevel.INFO, buff.toString());
        }
    }

    public AbstractConnectionState getConnectionState() {
        return cnxState;
    }

    public void update(Observable arg0, Object arg1) {
        //nothing to do there is no adaptive rate on MemoryIn
    }

    public void initComponent() throws OdisConnectionException {
        // must be done in all init (only java class must be found)
        try {
            attribute.checkProperties();
        }
        catch (OdisAttributeException e) {
            throw new OdisConnectionException(e);
        }
    }

    public void launchComponent() {}

    public void stopComponent() {}

    /**
     * Without a port, the notification is only remembered, not lost.
     */
    public void onMessage() {
        if (portIn != null) {
            portIn.onMessage();
            isMessagePresent = false;
        }
        else {
            // no consumer,set to true, the flag to re warn the system when a port will take this message
            isMessagePresent = true;
        }
    }

    /**
     * Detaching from the memory may remove it from the factory and drop queued messages if no
     * MemoryOut remains. Removing the facade makes the next newConnectionIn build a new MemoryIn.
     */
    public void unloadComponent() {
        attribute.deleteObserver(this);
        memory.setMemoryIn(null);
        MemoryFactory.getInstance().removeMemoryIn(this);
    }

}
