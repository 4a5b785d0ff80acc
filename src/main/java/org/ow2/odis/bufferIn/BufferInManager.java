package org.ow2.odis.bufferIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.engine.IEngineIn;
import org.ow2.odis.engine.IEngineProceed;
import org.ow2.odis.policy.AbstractPolicy;

/**
 * This object manage the list of object Synchronized.
 * This allows to synchronize multiple objects on one call
 * of the method synchronizeData. 
 * Important objects that have been synchronized can be suppressed 
 * from an external policy. 
 * The external policy can be replaced by a new one during the execution.
 * 
 * @see AbstractPolicy
 */
public class BufferInManager {

    private static final String EOL = "\n";

    /** size in bytes of the messages stored into the list */
    private transient long sizeByte = 0;

    /** number Object stored into the list */
    private transient long numberObject = 0;

    /** engine proceed to activate */
    protected transient IEngineProceed proceed = null;

    /** link to the engine for configuration */
    protected transient IEngineIn engineIn = null ;

    /** the list of objects to be synchronized */
    protected transient List lsSynchObject = null;

    /** The last synchronized object to be proceed */
    protected transient BufferListObject lastSynchObject = null;

    /** The factory */
    protected transient BufferListObjectFactory factory = null;

    /** ready state of the buffer in */
    protected static final int READY = 0;
    /** not ready state of the buffer in */
    protected static final int NOT_READY = 1;
    /** internal state of the buffer */
    private transient int state = READY;

    static final Logger LOGGER = Monolog.initialize().getLogger(BufferInManager.class.getName());

    /**
     * Constructor
     * 
     */
    public BufferInManager(final IEngineProceed pProceed, final IEngineIn pEngineIn) {
        /** the list of objects to be synchronized */
        this.lsSynchObject = Collections.synchronizedList(new ArrayList(Math.max(0, pEngineIn.getNumberOfObjectMax())));
        /** engine proceed to activate */
        this.proceed = pProceed;
        /** link to the engine for configuration */
        this.engineIn = pEngineIn;
    }

    /**
     * after contruction init the component
     * 
     */
    public void init() {
        /** The factory */
        this.factory = new BufferListObjectFactory();
    }

    /**
    * exit from this method only when the engine
    * is ready to do operation.
    */
    public void pause() throws InterruptedException {
        // state is read without the lock as a fast path. Inside the lock the looser
        // checkStateAgain() limits are used, so a buffer that has already drained below half
        // resumes without waiting.
        if (this.state == BufferInManager.NOT_READY) {
            synchronized (this) {
                if (checkStateAgain()) {
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        StringBuffer msg = new StringBuffer("checkStateAgain");
                        msg.append(" returned true immediately ");
                        msg.append("- NOT pausing ");
                        msg.append(this.engineIn);
                        LOGGER.log(BasicLevel.INFO, msg.toString());
                    }
                    this.state = BufferInManager.READY;
                }
                else {
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        StringBuffer msg = new StringBuffer("checkStateAgain");
                        msg.append("pausing BufferInManager (NOT READY) for ");
                        msg.append(this.engineIn);
                        LOGGER.log(BasicLevel.INFO, msg.toString());
                    }
                    // Woken by notifyAll() in release(), which is called once usage has fallen
                    // below half of each limit.
                    while (this.state == BufferInManager.NOT_READY) {
                        this.wait();
                    }
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO, new StringBuffer().append("wait() exited for ").append(this.engineIn).append((this.state
                                == READY) ? " - READY" : " - NOT READY").toString());
                    }
                }
            }
        }
        else {
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                StringBuffer msg = new StringBuffer("checkStateAgain");
                msg.append(" state found READY immediately ");
                msg.append("- NOT pausing ");
                msg.append(this.engineIn);
                LOGGER.log(BasicLevel.INFO, msg.toString());
            }
        }
    }

    /**
     * check if the capacity of the buffer in is exceeded or not.
     * 
     * @param length
     *            size of the new messages to be add
     * @param number
     *            number of the new messages to be add (# of objects)
     * @return true if the size code and the number is inferior to the
     *         requested one
     */
    private boolean checkState(final int length, final int number) {
        // A maximum of 0 or less disables that limit. The limit counts as reached at equality:
        // with a maximum of 10 and 9 objects stored, adding 1 gives 10 <= 10 and is refused. The
        // byte limit is checked only when the object limit passed. Either failure sets NOT_READY,
        // which pause() and release() then act on. An empty buffer takes any message, so one
        // over a limit is not refused for ever.
        long nObject;
        /* get the globals values from the policy */
        nObject = getNumberObject();

        /* check for the global capacity */
        boolean result = true;
        /* check for the capacity of objects */
        if ((this.engineIn.getNumberOfObjectMax() > 0) && (this.engineIn.getNumberOfObjectMax() <= (nObject + number))
                && !this.lsSynchObject.isEmpty()) {
            if (LOGGER.isLoggable(BasicLevel.WARN)) {
                StringBuffer errMsg = new StringBuffer("Can't synchronize data :");
                errMsg.append(" too many objects in the list");
                errMsg.append(BufferInManager.EOL);
                errMsg.append("\tlist size     = ");
                errMsg.append(nObject);
                errMsg.append(BufferInManager.EOL);
                errMsg.append("\ttrying to add = ");
                errMsg.append(number);
                errMsg.append(BufferInManager.EOL);
                errMsg.append("\tmax size      = ");
                errMsg.append(this.engineIn.getNumberOfObjectMax());
                LOGGER.log(BasicLevel.WARN, errMsg.toString());
            }
            // The policy has not the capacity for adding a new data.
            this.state = BufferInManager.NOT_READY;
            result = false;
        }
        if (result) {
            /* check for the capacity of bytes */
            if ((this.engineIn.getSizeByteMax() > 0) && (this.engineIn.getSizeByteMax() <= (this.sizeByte + length))
                    && !this.lsSynchObject.isEmpty()) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer errMsg = new StringBuffer("Can't synchronize data :");
                    errMsg.append(" list global capacity exceeded ");
                    errMsg.append(BufferInManager.EOL);
                    errMsg.append("\tlist size (bytes) =");
                    errMsg.append(this.sizeByte);
                    errMsg.append(BufferInManager.EOL);
                    errMsg.append("\ttrying to add     =");
                    errMsg.append(length);
                    errMsg.append(BufferInManager.EOL);
                    errMsg.append("\tlist capacity     =");
                    errMsg.append(this.engineIn.getSizeByteMax());
                    LOGGER.log(BasicLevel.WARN, errMsg.toString());
                }
                // The policy has not the capacity for adding a new data.
                this.state = BufferInManager.NOT_READY;
                result = false;
            }
        }
        return result;
    }

    /**
     * Check for the state again but now remove all the
     * problem of concurrency.
     * This method is mainly called for detecting if
     * the engine can be recover from a blocking state.
     * This means the BufferListManager will be ready to
     * synchronize some data.
     * @return true if the engine can restart the execution
     */
    private boolean checkStateAgain() {
        // Resumption uses hysteresis at half of each limit, so the producer does not flip between
        // states on every release. With an object maximum of 100, 50 stored objects keep it
        // blocked (100 > 100 is false), while 49 let it resume (100 > 98). A maximum of 0 or less
        // means unlimited.
        boolean result = ((this.engineIn.getSizeByteMax() > (this.sizeByte * 2)) || (this.engineIn.getSizeByteMax() <= 0))
                && (this.engineIn.getNumberOfObjectMax() > (this.getNumberObject() * 2)
                        || (this.engineIn.getNumberOfObjectMax() <= 0));
        return result;
    }

    /**
     * synchronize the data with the policy. The data is block (the called) with
     * the policy if and only if: - too many data is store in the list, - before
     * trying to add the object, the method checks for the capacity of the list.
     * 
     * @param msg
     *            message (contain all the objects)
     * @param objects
     *            the list of objects extract from the message
     */
    public synchronized boolean synchronizeData(final byte[] msg, final List objects, final String linkId, final Context context) {
        /* check with the policy for adding the object */
        boolean result = checkState(msg.length, objects.size());
        // Do not add object if the state of the engine is not READY
        if (result) {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Add ").append(objects.size()).append(" objects to the buffer in.").toString());
            }
            // The counters count objects and message bytes, not buffer entries. One message adds
            // objects.size() to numberObject but only one entry to the list.
            this.numberObject += objects.size();
            this.sizeByte += msg.length;
            BufferListObject ob = this.factory.getObject(linkId, msg, objects, context);
            this.lsSynchObject.add(ob);
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Buffer in size: ").append(this.lsSynchObject.size()).toString());
            }
        }
        else {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("checkState() returned FALSE for ").append(this.engineIn).toString());
            }
        }
        // activate the proceed engine whatever the result
        this.proceed.activeProceed();
        return result;
    }

    /**
     * get the number of object currently stored into the bufferIn.
     * 
     * @return the number of objects currently stored
     */
    public long getNumberObject() {
        return this.numberObject;
    }

    /**
     * synchronize all the data with a policy; from a bufferIn to another
     * 
     * @param manager
     *            the bufferIn to check from
     * @return true
     */
    public synchronized boolean resynchronizeData(final BufferInManager manager) {
        /* move all the objects of the given bufferIn */
        while (!manager.lsSynchObject.isEmpty()) {
            // Taking from the head keeps the order of the other buffer.
            this.lsSynchObject.add(manager.lsSynchObject.remove(0));
        }
        // The counters follow the entries.
        this.numberObject += manager.numberObject;
        this.sizeByte += manager.sizeByte;
        manager.numberObject = 0;
        manager.sizeByte = 0;
        return true;
    }

    /**
     * synchronize all the data with a policy
     * 
     * @param policy
     *            the policy to check from
     * @return true
     */
    public boolean resynchronizeData(final AbstractPolicy policy) {
        return true;
    }

    /**
     * get the next object
     * 
     * @return null if no object are available
     */
    public synchronized Object getNextObject() {
        // The head entry is only peeked: the same object comes back on every call until release()
        // removes it. This method changes no counter, but the bytes of an entry without objects.
        Object result = null;
        if (!this.lsSynchObject.isEmpty()) {
            // the first one is always the one extracted
            this.lastSynchObject = (BufferListObject) this.lsSynchObject.get(0);
            Object objectUnitaire = this.lastSynchObject.getObject();
            // Entries already emptied are dropped here, and the search recurses to the next one.
            // An empty buffer yields null.
            if ((objectUnitaire == null) && this.lastSynchObject.objects.isEmpty()) {
                // remove the synchronize object from the list
                // must be passed to the following element in the buffer
                boolean remove = this.lsSynchObject.remove(this.lastSynchObject);
                if (!remove) {
                    BufferInManager.LOGGER.log(BasicLevel.ERROR, "try to remove unknown object");
                }
                this.sizeByte -= this.lastSynchObject.size;
                this.lastSynchObject.delete();
                objectUnitaire = this.getNextObject();
            }
            result = objectUnitaire;
        }
        return result;
    }

    /**
     * Get the current context associated to the message; may be null if the
     * context have been removed from this object.
     * 
     * @return the current context associated to the message
     */
    public Context getCurrentContext() {
        Context result = null;
        if (this.lastSynchObject != null) {
            result = this.lastSynchObject.getContext();
        }
        return result;
    }

    /**
     * release an object from the list: only an object exactly the same than the
     * previous one extract from getNextObject will be accepted for being
     * release.
     * 
     * @param object
     *            the object to be release
     * @return true
     */
    public synchronized boolean release(final Object object) {
        if (!this.lsSynchObject.isEmpty()) {
            // Release always works on the head entry, which is the one getNextObject() read from.
            this.lastSynchObject = (BufferListObject) this.lsSynchObject.get(0);
            this.lastSynchObject.releaseObject(object);
            // Decremented once per call, whether or not releaseObject() accepted the object.
            this.numberObject--;
            if (this.lastSynchObject.getRemaindingObjects() == 0) {
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "remove empty synchronizeObject from the list");
                }
                // Bytes are freed per message, not per object. With a 3-object, 300-byte message,
                // numberObject drops by 1 on each release, but sizeByte drops by 300 only on the
                // third.
                this.sizeByte -= this.lastSynchObject.size;
                this.lsSynchObject.remove(this.lastSynchObject);
                this.lastSynchObject.delete();
            }
            if (!this.lsSynchObject.isEmpty()) {
                // More entries are waiting, so the consumer is activated again.
                this.proceed.activeProceed();
            }
        }
        if (this.state == BufferInManager.NOT_READY) {
            if (checkStateAgain()) {
                // notifyAll() requires holding the monitor, and state is changed under the same
                // lock that pause() waits on.
                synchronized (this) {
                    this.state = BufferInManager.READY;
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO, new StringBuffer().append("notifying BufferInManager (READY) for ").append(this.engineIn).toString());
                    }
                    this.notifyAll();
                }
            }
        }
        return true;
    }

    /**
     * get the current size of the buffer in
     * 
     * @return the size in bytes of the stored messages
     */
    public long getSizeByte() {
        return this.sizeByte;
    }

}
