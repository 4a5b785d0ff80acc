package org.ow2.odis.connection.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.model.MemoryConnectionAttribute;

/**
 * memory is a connection : the aim is to have the minimum latency when the connection is a buffer for message.
 * @ingroup connection.memory
 */
public class Memory {

    public final MemoryConnectionAttribute attribute;

    /**
     * These values must match READY and NOT_READY in MemoryOut, which compares
     * attribute.getState() with its own constants.
     */
    protected static final int READY = 0;

    protected static final int NOT_READY = 1;

    static final String EOL = System.getProperty("line.separator");

    final static Logger LOGGER = Monolog.initialize().getLogger(Memory.class.getName());

    /**
     * Holds Byte[] messages. MemoryOut appends to the tail and MemoryIn reads and removes the
     * head. The capacity of 1000 is not a limit.
     */
    transient List lsMsg = Collections.synchronizedList(new ArrayList(1000));

    /*
     * The memory is removed from the MemoryFactory once neither a MemoryIn
     * nor a MemoryOut is attached to it.
     */
    protected MemoryIn memoryIn = null;

    protected MemoryOut memoryOut = null;

    protected Memory(final MemoryConnectionAttribute attribut) {
        this.attribute = attribut;
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "create " + Memory.class.getName());
        }
    }

    /**
     * @param pMemoryIn
     */
    public void setMemoryIn(MemoryIn pMemoryIn) {
        this.memoryIn = pMemoryIn;
        // Messages queued while no MemoryIn was attached are announced to the new one at once.
        if (!lsMsg.isEmpty()) {
            activeMemoryIn();
        }
        check();// this can cause this Memory to be removed from the MemoryFactory
    }

    /**
     * @param pMemoryOut
     */
    public void setMemoryOut(MemoryOut pMemoryOut) {
        this.memoryOut = pMemoryOut;
        check(); // this can cause this Memory to be removed from the MemoryFactory
    }

    /**
     * Check if the two point exist (in and out).
     * If not so, remove the memory from the factory
     */
    public void check() {    
		// Once both ends are detached, this memory leaves the factory and its queued messages are
		// dropped. A later getMemory call for the same attribute builds a new, empty Memory.
		if (memoryOut == null && memoryIn == null) {
			MemoryFactory.getInstance().removeMemory(this);
			lsMsg.clear();
		}
    }
 
    /**
     * Warn the MemoryIn that there is a message to read.
     */
    protected void activeMemoryIn() {
        if (memoryIn != null) {
            memoryIn.onMessage();
        }
    }

    /**
     *  Return the attribut of the memory (each MemoryIn and MemoryOut have the same attribute).
     */
    public MemoryConnectionAttribute getAttribute() {
        return attribute;
    }

    /**
     * @return boolean true if the memory is ready again
     */
    protected boolean checkStateAgain() {
        // A limit of zero or less means no limit. Readiness returns only once usage drops below
        // half of each limit. For example, with a maximum of 1000 bytes, 499 bytes passes and 500
        // fails.
        boolean result = true;
        if (attribute.getSizeByteMax() > 0) {
            // The 2L makes the doubling run in long arithmetic.
            result = (attribute.getSizeByte() * 2L < attribute.getSizeByteMax());
        }

        if (attribute.getSizeObjectMax() > 0) {
            result = result && (lsMsg.size() * 2 < attribute.getSizeObjectMax());
        }

        // This method only ever sets READY. NOT_READY is set only by checkState.
        if (result)
            attribute.setState(READY);
        return result;
    }

    /**
     * Check if the memory is able to accept a message, log an error if not so.
     * @param xSend int size of send object
     */
    protected boolean checkState(int xSend) {
        // This rejects the message if one more would exceed the object maximum, or if xSend more
        // bytes would exceed the byte maximum. Reaching a maximum exactly is allowed. With a
        // maximum of 10 objects and 10 present, 10 < 11 rejects. With a maximum of 100 bytes, 90
        // present and xSend 20, it rejects. The object check runs first, so at most one error is
        // logged. This method never sets READY.
        boolean result = true;
        int nbMsgPresent = attribute.getNumberMessage();

        // check max object
        if ((attribute.getSizeObjectMax() > 0) && (attribute.getSizeObjectMax() < nbMsgPresent + 1)) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                final StringBuffer errMsg = new StringBuffer("MEMORY [");
                errMsg.append(getAttribute().getName());
                errMsg.append("] reject sendingMessage ");
                errMsg.append(" due to too many message present :");
                errMsg.append(nbMsgPresent);
                errMsg.append(EOL);
                errMsg.append("\t->the max object size has been set to  ");
                errMsg.append(attribute.getSizeObjectMax());
                errMsg.append(EOL);
                LOGGER.log(BasicLevel.ERROR, errMsg.toString());
            }
            attribute.setState(NOT_READY);
            result = false;
        }
        else if ((attribute.getSizeByteMax() > 0) && (attribute.getSizeByteMax() < (xSend + attribute.getSizeByte()))) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                final StringBuffer errMsg = new StringBuffer("MEMORY [");
                errMsg.append(getAttribute().getName());
                errMsg.append("] reject sendingMessage due to too many data present :");
                errMsg.append(EOL);
                errMsg.append("\t->max data authorized      :");
                errMsg.append(attribute.getSizeByteMax());
                errMsg.append(EOL);
                errMsg.append("\t->try to add               :");
                errMsg.append(xSend);
                errMsg.append(" bytes");
                errMsg.append(EOL);
                errMsg.append("\t->memory was already contain :");
                errMsg.append(attribute.getSizeByte());
                errMsg.append(" (on ");
                errMsg.append(nbMsgPresent);
                errMsg.append(" message(s))");
                errMsg.append(EOL);
                LOGGER.log(BasicLevel.ERROR, errMsg.toString());
            }
            attribute.setState(NOT_READY);
            result = false;
        }
        return result;
    }

}
