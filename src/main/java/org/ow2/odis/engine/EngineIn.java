package org.ow2.odis.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.bufferIn.BufferInManager;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.decoder.IDecoder;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.lifeCycle.Behavior;
import org.ow2.odis.lifeCycle.engine.IEngineLifeCycle;
import org.ow2.odis.lifeCycle.engine.StateEngineStopped;
import org.ow2.odis.model.EngineInAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.port.PortFactory;
import org.ow2.odis.port.PortIn;
import org.ow2.odis.util.Semaphore;
import org.ow2.odis.util.TraceException;

/**
 * Defines the Engine responsible of the reception of the data incoming from the
 * Links. Handles also the exceptions occurring during the decoding of the data;
 */
public final class EngineIn extends AbstractEngine implements IEngineIn {

    /**
     * Logger of this class.
     */
    static final Logger LOGGER = Monolog.initialize()
            .getLogger(EngineIn.class.getName());

    /**
     * Flag indicating if the engine has been awakened during its suspension.
     */
    private transient boolean wakeUpDuringSuspendState = false;

    /**
     * Count of the error during the decoding.
     */
    private transient long nbrErrorDecoding = 0;

    /**
     * Defines local attributes of the EngineIn
     */
    private EngineInAttribute attribut;

    /**
     * An encapsulation of the activeLinks to be used by this engine.
     */
    public final Behavior behavior;

    /**
     * Used by this engine. Instanciate link, element node and input selector.
     */
    public final PortFactory portFactory;

    /**
     * Case if message not yet present in BufferIn.
     */
    private final transient Semaphore sem = new Semaphore();

    /**
     * Constructor initializing node.
     * 
     * @param pNode
     *            Node instance to which the engineIn is attached.
     * @param attribute
     *            the related Engine attribute instance.
     */

    public EngineIn(final Node pNode, final EngineInAttribute attribute) {
        super("EngineIn_" + pNode.getName(), pNode);
        this.attribut = attribute;
        // Called while construction is still in progress: behavior and portFactory are still null
        // here, so setEngineIn must not rely on them.
        this.attribut.setEngineIn(this);
        this.behavior = new Behavior(this);
        this.portFactory = new PortFactory(this);
    }

    /**
     * Gets a string representation of the object.
     * 
     * @return The object's string representation.
     */
    public String toString() {
        // Falls back to "EngineIn_XX" when node is null.
        return (this.node == null) ? "EngineIn_XX" : "EngineIn_"
                + this.node.getName();
    }

    /**
     * Resynchronizes the BufferIn with the input policy, then starts the
     * thread.
     */
    public synchronized void start() {

        // Calls the resynchronization of the Engine In/BufferIn
        final BufferInManager manager = this.node.getSynchronizeManagerIn();
        // The BufferIn is resynchronized with the input policy before the reader thread exists, so
        // nothing is delivered until they agree. A second call still resynchronizes, but
        // Thread.start then throws IllegalThreadStateException.
        manager.resynchronizeData(this.attribut.getPolicyInstance());
        super.start();
    }

    /**
     * Getting new message
     */
    public void activeRead() {
        // One release can serve several messages, because run keeps draining links until the
        // policy returns no link.
        this.sem.release();
    }

    /**
     * Loops on the outpolicy until its state set to Destroying. Waits until a
     * new message arrive for incoming links, decodes it, and delivers the proxy
     * to the BufferIn. If any exception occurs, handles it and continue the
     * execution or get out of the method depending if the state of the engine
     * set to Destroying.
     */
    public void run() {

        byte[] msg = null;
        ContextMessage contextMessage = null;

        // No message must be read in state QUARANTINE, HALT or Dest.
        // State ids: 2 = running, 3 = suspended, 4 = stopped.

        mainLoop: while (this.wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
            try {

                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, this.node.getName()
                            + " waiting new message from link ");
                }
                // waiting a new semRead
                this.sem.waiting();

                // While suspended, a wake-up is only remembered, not served. reLaunchComponent
                // re-releases the semaphore from this flag so pending messages are still read, and
                // suspendComponent clears the flag. The lock keeps a relaunch from coming between
                // the check and the flag.
                synchronized (this.sem) {
                    if (this.engineState.getState() == IEngineLifeCycle.STATE_SUSPENDED) {
                        this.wakeUpDuringSuspendState = true;
                        continue;
                    }
                }
                // Re-checked after waking, because the stop may have been requested while this
                // thread was blocked.
                if (this.wantedState.getState() == IEngineLifeCycle.STATE_STOPPED) {
                    // Exit
                    break;
                }
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO, this.node.getName()
                            + " has new message");
                }
                // Selects first link having a message to read
                PortIn activeLink = (PortIn) this.attribut.getPolicyInstance()
                        .getPolicyElement();
                // Drains every link that has a message, but only while the engine is running and
                // no stop is requested. Links left unread when the engine is suspended meanwhile
                // are read after the relaunch (see below).
                while (activeLink != null
                        && this.engineState.getState() == IEngineLifeCycle.STATE_STARTED
                        && this.wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {

                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG,
                                "get Message from link " + activeLink.getId());
                    }
                    // Get the associated context
                    contextMessage = activeLink.getContextMessage();

                    // Null and empty payloads are logged and not decoded, but they still reach the
                    // acknowledgement below.
                    msg = contextMessage.getPayload();

                    if (msg == null) {
                        if (LOGGER.isLoggable(BasicLevel.WARN)) {
                            LOGGER.log(BasicLevel.WARN,
                                    "link has null msg or empty msg");
                        }
                    } else if (msg.length == 0) {

                        if (LOGGER.isLoggable(BasicLevel.WARN)) {
                            LOGGER.log(BasicLevel.WARN, "link has empty msg");
                        }
                    }

                    else {
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG,
                                    "decode Message from link");
                        }

                        // The message read is decoded

                        final IDecoder decoder = activeLink.getDecoder();

                        // Decode the message. If an exception occurs, it is
                        // log but continue to try to read message
                        List objects = null;

                        try {

                            // Only RuntimeException is caught. On failure, objects stays null, so
                            // nothing is delivered, yet the message is still acknowledged below.
                            objects = decoder.decode(msg);

                        } catch (RuntimeException e1) {
                            LOGGER.log(BasicLevel.ERROR, "Decode Msg failed ",
                                    e1);
                            this.nbrErrorDecoding++;
                            if (msg == null) {
                                LOGGER.log(BasicLevel.ERROR, "message was null");
                            } else {
                                LOGGER.log(BasicLevel.ERROR,
                                        "message size :" + msg.length);
                                final StringBuffer buffer = new StringBuffer(
                                        "message =");
                                // Each byte is appended as its signed decimal value with no
                                // separator. For example, bytes {1, -2} give "message =1-2".
                                for (int i = 0; i < msg.length; i++) {
                                    final Byte character = new Byte(msg[i]);
                                    buffer.append(character);
                                }
                                LOGGER.log(BasicLevel.ERROR, buffer.toString());
                            }
                        }
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER
                                    .log(BasicLevel.DEBUG, "ask to "
                                            + this.node.getName()
                                            + "'s manager to take care of message");
                        }
                        try {

                            // A null or empty decode result hands nothing to the BufferIn.
                            if (objects != null && objects.size() > 0) {
                                final BufferInManager sm = this.node
                                        .getSynchronizeManagerIn();
                                Context context = contextMessage.getContext();
                                // false means the BufferIn refused the data (full). The same data
                                // is retried after each pause until it is accepted or a stop is
                                // requested. If the stop wins, the data is never delivered and the
                                // acknowledgement below is skipped.
                                if (!sm.synchronizeData(msg, objects, activeLink
                                        .getId(), context)) {
                                    // The bufferIn is full, pauses before
                                    // synchronizing
                                    // again

                                    sm.pause();

                                    while (!sm.synchronizeData(msg, objects,
                                            activeLink.getId(), context)
                                            && this.wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
                                        sm.pause();
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt during the pause ends the thread at once, without
                            // acknowledging the current message.
                            break mainLoop;
                        }
                    }

                    // A message is acknowledged only if no stop was requested while handling it.
                    if (this.wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG, this.node.getName()
                                    + "'s manager ack message");
                        }
                        // Message read und delivered => Acknowledge it
                        activeLink.ackMessage(true);
                    }
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, this.node.getName()
                                + " new message from link");
                    }

                    // Find next link to read
                    activeLink = (PortIn) this.attribut.getPolicyInstance()
                            .getPolicyElement();
                }// end while
                // The wake-up is given back, so that it is recorded as one taken while suspended
                // (or served at once if the engine is started again already).
                final int state = this.engineState.getState();
                if (activeLink != null && (state == IEngineLifeCycle.STATE_SUSPENDED
                        || state == IEngineLifeCycle.STATE_STARTED)) {
                    this.sem.release();
                }
            } catch (InterruptedException e) {
                // User (or JVM) explicitely ask to thread to stop
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO,
                            "User interrupt engine In of " + this.node.getName());
                }
            }

        }// end while (runningState)

        if (LOGGER.isLoggable(BasicLevel.INFO)) {
            LOGGER.log(BasicLevel.INFO, "Engine In of " + this.node.getName()
                    + " is stopped");
        }

        // Set by the engine thread itself, whatever path ended the loop.
        this.engineState = new StateEngineStopped();
    }

    /**
     * Return the node's name which instance this engine.
     */
    public String getNodeName() {
        return getNode().getName();
    }

    /**
     * Acknowledge the message associated to <code>linkId</code>.
     */
    public void ackMessage(String linkId) {
        // The result is dereferenced unchecked, so linkId must name a link of the input policy.
        PortIn link = (PortIn) this.attribut.getPolicyInstance().getLinkById(
                linkId);

        link.ackMessage(true);
    }

    /**
     * Calls the method "initComponent" of each link contains in the InPolicy.
     * Acts as a BufferIn.initComponent().
     * 
     * @throws OdisEngineException
     *             Raised in some case, like if one of the properties link is
     *             not set.
     */
    public void initComponent() throws OdisEngineException {
        // Every port is initialised even if an earlier one fails, and all failures are reported in
        // one exception. A property check failure aborts before any port is touched.
        final List lsExceptions = new ArrayList();
        try {
            this.attribut.checkProperties();
        } catch (OdisAttributeException e1) {
            throw new OdisEngineException(e1);
        }
        final List lsElement = this.attribut.getPolicyInstance()
                .getLsPolicyElements();
        final Iterator itElement = lsElement.iterator();
        while (itElement.hasNext()) {
            final PortIn portIn = (PortIn) itElement.next();
            try {
                // Launching the selectorIn to create the specific link and
                // BufferIn
                // respectively
                portIn.initComponent();

                // The link is now ready to read the message, and bufferIn
                // ready
                // to transmit them
            } catch (OdisConnectionException e) {
                lsExceptions.add(e);
            }
        }
        // Report the errors
        if (!lsExceptions.isEmpty()) {
            // Format the exception list
            final String errors = TraceException.formatListException(lsExceptions);
            OdisEngineException exception = new OdisEngineException(errors);
            throw exception;
        }
    }

    /**
     * Resets the flag telling if the engine was awakened while suspended.
     */
    public void suspendComponent() {
        if ((this.engineState.getState() == IEngineLifeCycle.STATE_SUSPENDED)
                && LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Engine In of " + this.node.getName()
                    + " is already suspended");
        }
        // Only clears the flag; the state itself is not changed here.
        this.wakeUpDuringSuspendState = false;
    }

    /**
     * Stops the engine thread, then stops each link of the InPolicy.
     */
    public void stopComponent() {
        int result = 0;
        // Set first, so the run loop sees the stop request as soon as it wakes.
        this.wantedState = new StateEngineStopped();
        if (LOGGER.isLoggable(BasicLevel.INFO)) {

            LOGGER.log(BasicLevel.INFO, "Stopping for Node "
                    + getNodeName());
        }

        // A thread cannot join itself; that would wait forever. So from the engine thread the
        // state is marked stopped directly, and run exits at its next check.
        if (Thread.currentThread() == this) {
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO,
                        "Stopping from current Thread for Node "
                                + getNodeName());
            }

            this.engineState = new StateEngineStopped();
        } else {
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO,
                        "Stopping from another Thread for Node "
                                + getNodeName());
            }

            // Thread is alive
            while (isAlive()) {
                try {
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, "Interrupting Engine IN.");
                    }

                    // Interrupt
                    interrupt();

                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG,
                                "Engine IN interrupted. Waiting for join().");
                    }

                    // Join with 1 second.
                    join(1000);

                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, "Joined.");
                    }

                } catch (InterruptedException e) {
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER
                                .log(BasicLevel.DEBUG,
                                        "Interrupted while trying to interrupt/join");
                    }

                }
            }
        }

        // Close the links
        final List lsElement = this.attribut.getPolicyInstance()
                .getLsPolicyElements();
        final Iterator itElement = lsElement.iterator();

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Stopping the PortIns");
        }

        // When called from another thread, ports are stopped only after the engine thread has
        // ended, so the reader no longer touches them.
        while (itElement.hasNext()) {
            final PortIn portIn = (PortIn) itElement.next();
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO, "stop engineIn Link"
                        + getNodeName());
            }

            portIn.stopComponent();
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO, "stop engineIn Link"
                        + getNodeName() + " done " + result);
            }
        }

        if (LOGGER.isLoggable(BasicLevel.INFO)) {
            LOGGER.log(BasicLevel.INFO, "Stop engineIn done "
                    + getNodeName());
        }

    }

    /**
     * Release link.
     */
    public void unloadComponent() throws OdisEngineException {
        final List lsElement = this.attribut.getPolicyInstance()
                .getLsPolicyElements();
        final Iterator itElement = lsElement.iterator();
        while (itElement.hasNext()) {
            final PortIn portIn = (PortIn) itElement.next();
            // An exception from one port aborts the loop, and the later ports are not unloaded.
            portIn.unloadComponent();
        }
    }

    /**
     * Launches each link of the InPolicy and starts the engine thread.
     */
    public void launchComponent() throws OdisEngineException {

        // Port failures are collected as messages rather than aborting. The thread is started
        // anyway, so a caller catching the exception below still has a running engine.
        final List lsExceptions = new ArrayList();
        final List lsElement = this.attribut.getPolicyInstance()
                .getLsPolicyElements();
        final Iterator itElement = lsElement.iterator();
        while (itElement.hasNext()) {
            final PortIn portIn = (PortIn) itElement.next();
            try {
                // Launching the selectorIn to create the specific link and
                // BufferIn respectively
                portIn.launchComponent();
                // The link is now ready to read the message, and bufferIn ready
                // to transmit them
            } catch (OdisConnectionException e) {
                lsExceptions.add(e.getMessage());
            }
        }
        // Starting the thread
        start();

        // Report the errors
        if (!lsExceptions.isEmpty()) {
            // Format the exception list
            final String errors = TraceException.formatListException(lsExceptions);
            OdisEngineException exception = new OdisEngineException(errors);
            throw exception;
        }
    }

    /**
     * Wakes the engine up again if it was awakened while suspended.
     */
    public void reLaunchComponent() {
        // Releases only if a wake-up was swallowed during suspension, so no spurious read cycle is
        // triggered.
        synchronized (this.sem) {
            if (this.wakeUpDuringSuspendState) {
                this.sem.release();
            }
        }
    }

    /**
     * Return the numberObjectMax value.
     * 
     * @return Returns the numberObjectMax.
     */
    public int getNumberOfObjectMax() {
        return this.attribut.getNumberOfObjectMax();
    }

    /**
     * Return bufferSizeMax
     */
    public long getSizeByteMax() {
        return this.attribut.getSizeByteMax();
    }

    /**
     * Returns the number of errors that occurred while decoding messages.
     * 
     * @return the decoding error count
     */
    public long getNbrErrorDecoding() {
        return this.nbrErrorDecoding;
    }

    /**
     * Returns reference to itself.
     */
    public EngineIn getEngineIn() {
        return this;
    }

    /**
     * Returns the encapsulation of the links and bufferOuts.
     */
    public Behavior getBehavior() {
        return this.behavior;
    }
}
