package org.ow2.odis.connection.memory;

import java.util.Observable;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionLoaded;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.MemoryConnectionAttribute;

/**
 * The MemoyOut is the output connection to the shared memory.
 * The message is stored in memory and the MemoryIn, if present,
 * is warned of it.
 * Warning : no adaptive rate is done !!!
 * @ingroup connection.memory
 */
public class MemoryOut implements IConnectionOut, IContextualConnectionOut {

    private AbstractConnectionState cnxState = new StateConnectionLoaded();

    public final MemoryConnectionAttribute attribute;

    protected static final int READY = 0;

    protected static final int NOT_READY = 1;

    final static Logger LOGGER = Monolog.initialize().getLogger(MemoryOut.class.getName());

    // the memory used by this connection
    private final Memory memory;

    protected MemoryOut(MemoryConnectionAttribute pAttribut) {
        attribute = pAttribut;
        memory = MemoryFactory.getInstance().getMemory(attribute);
        memory.setMemoryOut(this);
        pAttribut.addObserver(this);
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "create " + MemoryOut.class.getName());
        }
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.IConnectionOut#getAttribute()
     */
    public AbstractConnectionAttribute getAttribute() {
        return attribute;
    }

    public boolean send(byte[] pMsg) {
        boolean result = true;

        // check (again) if the state claim NOT_READY
        if (attribute.getState() == NOT_READY) {
            // A NOT_READY memory accepts messages again only below half its limits.
            // checkStateAgain then sets READY, so the check below also runs.
            if (!memory.checkStateAgain()) {
                return false;
            }
        }

        if (attribute.getState() == READY) {
            // A rejection sets NOT_READY, and the message is not queued.
            if (!memory.checkState(pMsg.length)) {
                return false;
            }
        }

        // The byte size is counted before the message is queued, and the message count after. The
        // final call notifies MemoryIn, which holds the notification if it has no port.
        attribute.incSizeByte(pMsg.length);
        Byte[] msg = new Byte[pMsg.length];
        for (int i = 0; i < pMsg.length; i++) {
            msg[i] = new Byte(pMsg[i]);
        }
        memory.lsMsg.add(msg);
        attribute.incNumberMessage(1);
        memory.activeMemoryIn();

        // everything is OK
        return result;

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

    /**
     * Rechecking with zero bytes can set NOT_READY when the limits shrink below the current
     * content, but it never sets READY.
     */
    public void update(Observable o, Object arg) {
        //when something happen on the attribute we check the limits of the Memory again
        memory.checkState(0);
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
     * Detaching may remove the memory and drop queued messages if no MemoryIn is attached.
     */
    public void unloadComponent() {
        attribute.deleteObserver(this);
        memory.setMemoryOut(null);
        MemoryFactory.getInstance().removeMemoryOut(this);
    }

    /**
     * Only the payload is queued. The message's context is dropped, and MemoryIn builds its own
     * context from the attribute name.
     */
    public boolean send(ContextMessage pCntMsg) {
        //Memory is not able to create context
        return send(pCntMsg.getPayload());
    }

    /*
     * (non-Javadoc)
     * @see org.ow2.odis.connection.context.IContextualConnectionOut#usedAsTwoWay()
     */
    public void usedAsTwoWay() {}

}
