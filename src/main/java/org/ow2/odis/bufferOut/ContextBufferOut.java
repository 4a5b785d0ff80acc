package org.ow2.odis.bufferOut;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextManager;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.model.BufferOutAttribute;
import org.ow2.odis.routing.Destination;

/**
 * This class manages one output buffer for
 * a given output channel and a given Destination.
 * 
 */
public class ContextBufferOut extends BufferOut {

    /**
     * Parent buffer
     */
    ContextualBufferOut parent = null;

    /**
     * Refers to self
     */
    ContextBufferOut thisBuffer = this;

    /**
     * Context of this object
     */
    Context context = null;

    /**
     * Reference timestamp used by a scheduled drop to decide whether it is still due
     * (0 when no drop is pending)
     */
    long dropTimestamp = 0;

    /**
     * Persistence key of the form attributeId + separator + identity + "!" + subIdentity + ".ctx",
     * built here and rebuilt by changeContext.
     */
    String id = null;


    /**
     * Constructor
     * 
     * @param pAttribut buffer attributes
     * @param pEngineOut Outgoing engine
     * @param ctx Context held by this buffer
     */
    public ContextBufferOut(BufferOutAttribute pAttribut, EngineOut pEngineOut, Context ctx) {

        if(LOGGER.isLoggable(BasicLevel.INFO)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Creating a new ContextBufferOut for ")
            .append(pEngineOut.getNode().getName())
            .append(" ctx:")
            .append(ctx)
            .append(" ")
            .append(pAttribut.getId());
            LOGGER.log(BasicLevel.INFO, buffer.toString());
        }

        attribute = pAttribut;
        engineOut = pEngineOut;
        // The attribute's buffer must be a ContextualBufferOut, or this cast throws; the parent is
        // used for transaction ids, watcher checks and removal from its map.
        parent = (ContextualBufferOut)pAttribut.getBufferOut();
        context = ctx;

        // Example with "/" as separator: attribute id "chan", identity "A", subIdentity "1" give
        // "chan/A!1.ctx". changeContext must keep this exact format.
        id = new StringBuffer()
            .append(attribute.getId())
            .append(File.separator)
            .append(ctx.getIdentity())
            .append("!")
            .append(ctx.getSubIdentity())
            .append(".ctx")
            .toString();

        // Only logs whether a session holds the context; the buffer is created either way.
        if (ContextManager.getInstance().getSessionForContext(ctx) == null) {
            if(LOGGER.isLoggable(BasicLevel.INFO)) {
                StringBuffer buffer = new StringBuffer()
                .append("No known session for context : ")
                .append(ctx);
                LOGGER.log(BasicLevel.INFO, buffer.toString());
            }
        } else {
            if(LOGGER.isLoggable(BasicLevel.INFO)) {
                StringBuffer buffer = new StringBuffer()
                .append("Context ").append(ctx)
                .append(" held by session ").append(ContextManager.getInstance().getSessionForContext(ctx));
                LOGGER.log(BasicLevel.INFO, buffer.toString());
            }
        }

    }

    /**
     * Stringifies
     */
    public String toString() {
        StringBuffer buff = new StringBuffer("Context");
        buff.append(super.toString());
        buff.append(context);
        return buff.toString();
    }

    /**
     * Used by the Persistence mechanism to get a String representation of 
     * this buffer. Returns the ID that describes the path : Destination/Context.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the destination for this buffer
     */
    public Destination getDestination() {
        // A new Destination is built on each call from the current context, so after changeContext
        // it carries the new one; bufferRemoved relies on this to find the map key.
        return new Destination(attribute.getId(), context);
    }

    /**
     * Gets an integer that represents the number of BufferObjects
     * waiting in this buffer.
     * 
     * @return The number of messages pending in this ContextBufferOut
     */
    public int getPendingMessage() {
        // Objects of the transaction in progress are not counted as pending, e.g. 10 objects with
        // 3 in the current transaction give 7.
        return getSizeObject() - attribute.sizeCurrentTransaction;
    }

    /**
     * This method is used by the persistence system to know the transaction to 
     * forward. However the transaction number cannot be defined at context/channel
     * level, so we just get the one defined by the parent buffer.
     */
    public long getIdTransaction() {
        // Transaction numbers exist only at channel level, so every context buffer reports its
        // parent's.
        return parent.getIdTransaction();
    }

    public List getObjects() {
        // A read counts as an IO action and can start or postpone an 'unused' drop before the
        // contents are returned.
        notifyIOAction();
        return super.getObjects();
    }

    /**
     * Drop this buffer, and delete all related objects.
     * If the buffer is configured as persistent, delete the
     * associated directory as well.
     */
    public void drop() {
        if(LOGGER.isLoggable(BasicLevel.INFO))
            LOGGER.log(BasicLevel.INFO, new StringBuffer()
                    .append("Dropping : ").append(this).toString());

        // Repeats until release reports nothing left, so objects added during a pass are released
        // by a later pass.
        boolean clean = false;
        //scan our buffers, in order not to miss objects
        //that might be added as we are reading the BufferObjects
        while (! clean) {
            List l = getAllObjects();
            clean = release(l);
        }

        // Only persistent buffers own a directory; File.delete removes a directory only when it is
        // empty.
        if (attribute.isPersistant()) {
            //removing our directory.
            File repertoire = new File(path + File.separator);
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                        .append("Persistence directory is ").append(repertoire).toString());

            if (! repertoire.isDirectory()) {
                if(LOGGER.isLoggable(BasicLevel.ERROR))
                    LOGGER.log(BasicLevel.ERROR, new StringBuffer()
                            .append("Path error for ").append(this.toString())
                            .append(" - cannot delete ")
                            .append(repertoire).toString());
                // Returns without error after logging; the caller still treats the buffer as
                // dropped.
                return;
            } else {
                if (repertoire.delete()) {
                    if(LOGGER.isLoggable(BasicLevel.INFO))
                        LOGGER.log(BasicLevel.INFO, new StringBuffer()
                                .append("Directory removed : ").append(repertoire).toString());
                } else if(LOGGER.isLoggable(BasicLevel.ERROR))
                    LOGGER.log(BasicLevel.ERROR, new StringBuffer()
                            .append("Failed to delete ").append(repertoire).toString());
            }

        }

    }

    /**
     * Drop this buffer in a given delay
     * @param onlyIfEmpty Specifies whether the buffer should only be dropped when it is empty
     * @param delay Delay before the drop. A value <= 0 means an immediate drop
     */
    public void scheduleDrop(boolean onlyIfEmpty, long delay) {
        // A delay <= 0 drops synchronously in the calling thread instead of using the timer.
        if (delay <= 0) {
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                        .append("Drop scheduled with 0 delay for ").append(this).toString());
            // A non-empty buffer with onlyIfEmpty is kept and nothing is rescheduled.
            if (getSizeObject() != 0 && onlyIfEmpty) {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG,
                            "Buffer not empty : won't drop.");
                return;
            } else {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG,
                            "Processing immediate drop.");
            }

            // Watchers get the last word; only after a successful drop is the buffer removed from
            // the parent's map.
            if (checkDrop()) {
                drop();
                parent.bufferRemoved(thisBuffer);
            } else if (attribute.getClearDelay() <= 0){
                //delay is 0 so we won't reset the timer as this could lead to
                //a useless incessant loop
                if(LOGGER.isLoggable(BasicLevel.WARN))
                    LOGGER.log(BasicLevel.WARN,
                            "Drop rejected by a watcher, delay is 0 - won't reset timer");
            } else {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG,
                            "Drop rejected by a watcher - resetting timer");
                // reset the timer if a watcher refuses the drop,
                // so this buffer won't be removed too early
                scheduleDrop(onlyIfEmpty, attribute.getClearDelay());
            }

        } else {
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                        .append("Scheduling drop with parameters : ")
                        .append(onlyIfEmpty).append("/").append(delay).toString());

            // Marks when the drop became pending. The DropTimer compares elapsed time to this
            // value, so notifyIOAction or notifyPeerReturn moving it forward postpones the drop.
            dropTimestamp = System.currentTimeMillis();

            // Earlier tasks are not cancelled; each one rechecks the shared dropTimestamp when it
            // fires.
            DropTimer task = new DropTimer(onlyIfEmpty, delay);
            getTimer().schedule(task, delay);
        }
    }

    /**
     * Check if this ContextBufferOut can be dropped by watchers
     * @return true if every watcher allows this buffer to be removed
     */
    private boolean checkDrop() {
        // Watchers receive the message payloads of every object held, plus the context and the
        // attribute's clear string.
        List contents = new ArrayList();
        Iterator it = getAllObjects().iterator();
        while (it.hasNext())
            contents.add(((BufferObject)it.next()).getMsg());

        return parent.bufferOutManager.isContextBufferOutRemovalAllowed(context, contents, attribute.getStrClear());
    }

    /**
     * Changes the context held by this buffer. To be used with persistence.
     * Rejects the change if the current context is not implicit !
     * 
     * @param newContext The new context held
     * @return true if the context has been changed.
     */
    public boolean changeContext(Context newContext) {

        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                    .append("Context change required from ")
                    .append(context).append(" to ").append(newContext).toString());

        // Only implicit contexts may be replaced; an explicit one keeps its context, id and path.
        if (! context.isImplicit()) {
            if(LOGGER.isLoggable(BasicLevel.ERROR))
                LOGGER.log(BasicLevel.ERROR, new StringBuffer()
                        .append("Cannot change explicit context ").append(context).toString());
            return false;
        }

        // Assigned before the id is rebuilt so the id and new path use the new context.
        context = newContext;

        id = new StringBuffer()
            .append(attribute.getId())
            .append(File.separator)
            .append(context.getIdentity())
            .append("!")
            .append(context.getSubIdentity())
            .append(".ctx")
            .toString();

        if (attribute.isPersistant()) {
            File repertoire = new File(path + File.separator);
            if (! repertoire.isDirectory()) {
                if(LOGGER.isLoggable(BasicLevel.ERROR))
                    LOGGER.log(BasicLevel.ERROR, new StringBuffer()
                            .append("Path error for ").append(this.toString())
                            .append(" - cannot rename - persistence may not be assured.").toString());
            } else {
                // New directory is <domain path>/<node name>/OUT/<new id>, matching the format of
                // getId.
                String newPath = Domain.getInstance().getPath() + File.separator + engineOut.getNode().getName() + File.separator +
                "OUT" + File.separator + getId();
                File newRepertoire = new File(newPath + File.separator);
                if (LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Persistent context change - new path : ").append(newPath).toString());
                if(repertoire.renameTo(newRepertoire)) {
                    if (LOGGER.isLoggable(BasicLevel.INFO))
                        LOGGER.log(BasicLevel.INFO, new StringBuffer()
                                .append("Directory ").append(repertoire)
                                .append(" renamed as ").append(newRepertoire).toString());
                    // path moves only if the rename succeeded; otherwise it still names the old
                    // directory while id already uses the new context.
                    path = newPath;
                } else {
                    if(LOGGER.isLoggable(BasicLevel.ERROR))
                        LOGGER.log(BasicLevel.ERROR, new StringBuffer()
                                .append("Rename error for ").append(repertoire)
                                .append(" - persistence may not be assured.").toString());
                }
            }

        } else if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Non persistent context change - new id : ").append(id).toString());

        // true means the context and id were changed; it does not report whether the directory
        // rename worked.
        return true;

    }

    /**
     * Called when the context we hold becomes available.
     * Every time this method is called, if the attributes we are based on
     * are configured with the clearWhenPeerLost attribute, this class 
     * resets the drop timestamp.
     */
    public void notifyPeerReturn() {

        if(LOGGER.isLoggable(BasicLevel.INFO))
            LOGGER.log(BasicLevel.INFO, new StringBuffer()
                    .append("Notifying peer return for context : ")
                    .append(context).toString());

        // Moving the timestamp forward makes a pending DropTimer see elapsed < delay; without
        // clearWhenUnused that task then gives up, so a peer return cancels a peer-lost drop.
        if (attribute.isClearWhenPeerLost())
            dropTimestamp = System.currentTimeMillis();
        else {
            if(LOGGER.isLoggable(BasicLevel.INFO))
                LOGGER.log(BasicLevel.INFO, " --- ignored");
        }

    }

    /**
     * Method called each time the content of this ContextBufferOut
     * is being read or written. Depending on the configuration of the
     * attributes we are linked to, this method can change the behavior
     * of this class, by resetting the dropTimestamp.
     */
    public void notifyIOAction() {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                    .append("Notifying IO action for context : ")
                    .append(context).toString());

        if (attribute.isClearWhenUnused()) {
            // Read before overwriting: 0 means no drop task is pending, which the check below
            // depends on.
            long previousTimestamp = dropTimestamp;
            dropTimestamp = System.currentTimeMillis();

            if (previousTimestamp == 0) {
                //No drop is pending for this buffer, so a new DropTimer
                //has to be scheduled.
                if(LOGGER.isLoggable(BasicLevel.INFO))
                    LOGGER.log(BasicLevel.INFO, " --- rescheduling 'unused' drop");
                // With a clear delay <= 0 this drops at once inside the current read or write.
                scheduleDrop(attribute.isClearWhenEmpty(), attribute.getClearDelay());
            }
        } else {
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, " --- ignored");
        }
    }

    /**
     * Sub-class used to manage the timer used for the dropping
     * of the ContextBufferOut.
     */
    class DropTimer extends TimerTask {

        /**
         * Passed on when rescheduling, so the rule survives resets.
         */
        boolean onlyIfEmpty;
        /**
         * The delay this task was scheduled with; the drop happens only if at least this long
         * passed since dropTimestamp.
         */
        long delay;

        /**
         * Constructor
         * @param onlyIfEmpty Indicates if the buffer should only be
         *                    dropped when it is empty.
         * @param delay The delay before dropping the buffer if it is unused.
         */
        public DropTimer(boolean onlyIfEmpty, long delay) {
            this.onlyIfEmpty = onlyIfEmpty;
            this.delay = delay;
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                        .append("DropTimer task ").append(this)
                        .append(" created for ").append(thisBuffer).toString());
        }

        /**
         * Execute the timer 
         */
        public void run() {
            if(LOGGER.isLoggable(BasicLevel.DEBUG))
                LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                        .append("DropTimer task executing for ").append(this).toString());

            // Resetting to 0 marks no drop as pending, so the next IO action schedules a fresh
            // one.
            if (getSizeObject() != 0 && onlyIfEmpty) {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG,
                            "DropTimer : ContextBufferOut not empty - "
                            + "won't drop, nor reschedule.");
                dropTimestamp = 0;
                return;
            }

            // Example: scheduled at t=1000 with delay 500, an IO action at t=1300 moves the
            // timestamp; at t=1500 elapsed is 200 < 500, so no drop and a reschedule for 500-200 =
            // 300.
            long elapsedSinceTimestamp = System.currentTimeMillis() - dropTimestamp;
            if (elapsedSinceTimestamp >= delay) {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG, "DropTimer : actually dropping");

                // A refusal restarts a full clear delay; a delay <= 0 takes the immediate path of
                // scheduleDrop.
                if (checkDrop()) {
                    drop();
                    parent.bufferRemoved(thisBuffer);
                } else {
                    if(LOGGER.isLoggable(BasicLevel.DEBUG))
                        LOGGER.log(BasicLevel.DEBUG,
                                "DropTimer : drop rejected by a watcher - resetting timer");
                    // reset the timer if a watcher refuses the drop,
                    // so this buffer won't be removed too early
                    scheduleDrop(onlyIfEmpty, attribute.getClearDelay());
                }

            } else {
                if(LOGGER.isLoggable(BasicLevel.DEBUG))
                    LOGGER.log(BasicLevel.DEBUG,
                            "DropTimer : Timer was reset - won't drop.");

                // Without clearWhenUnused the reset came from a peer return, and the drop is
                // abandoned rather than rescheduled.
                if (attribute.isClearWhenUnused()) {
                    //Launch a new DropTimer that will execute at the next timestamp
                    if(LOGGER.isLoggable(BasicLevel.DEBUG))
                        LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
                                .append("Rescheduling 'unused' drop with parameters : ")
                                .append(onlyIfEmpty).append("/").append(attribute.getClearDelay()-elapsedSinceTimestamp).toString());
                    // scheduleDrop sets dropTimestamp to now again, so in the example the new task
                    // fires at t=1800 with elapsed 300 >= 300 and drops, exactly one clear delay
                    // after the last IO action.
                    scheduleDrop(onlyIfEmpty, attribute.getClearDelay()-elapsedSinceTimestamp);
                }
            }
        }
    }

}
