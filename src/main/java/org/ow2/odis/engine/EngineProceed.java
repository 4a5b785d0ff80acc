/*
 * Runs a node's proceed logic on the engine's own thread. The run loop blocks on a semaphore,
 * takes inputs from the node's input buffer manager and passes each one to the proceed instance.
 * It encodes every object of the returned list and hands it to the output buffer manager. Wake-ups
 * come from activeProceed() and from a java.util.Timer task that initComponent schedules when the
 * attribute's interval is positive; a timer tick also sets runOnce, so that wake-up handles one
 * input, with retries. Lifecycle calls coordinate with the loop through shared state: wantedState
 * and engineState, the flag for a wake-up absorbed while suspended, and the transaction id stamped
 * on outgoing messages. initComponent initialises the proceed instance and schedules the timer,
 * launchComponent starts the thread, and stopComponent ends the thread before closing and
 * unregistering the proceed instance.
 */
package org.ow2.odis.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.bufferIn.BufferInManager;
import org.ow2.odis.bufferOut.BufferOutManager;
import org.ow2.odis.encoder.EncoderFactory;
import org.ow2.odis.encoder.IEncoder;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisContextException;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.exception.OdisException;
import org.ow2.odis.exception.OdisNoBufferException;
import org.ow2.odis.lifeCycle.Behavior;
import org.ow2.odis.lifeCycle.engine.IEngineLifeCycle;
import org.ow2.odis.lifeCycle.engine.StateEngineStopped;
import org.ow2.odis.model.EngineProceedAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.proceed.ProceedManager;
import org.ow2.odis.routing.Destination;
import org.ow2.odis.routing.IRouting;
import org.ow2.odis.routing.RoutingObject;
import org.ow2.odis.stat.StatProvider;
import org.ow2.odis.util.Semaphore;

public class EngineProceed extends AbstractEngine implements
        IEngineLifeCycle, IEngineProceed {

    static final Logger LOGGER = Monolog.initialize().getLogger(
            EngineProceed.class.getName());

    private static final long MAX_TRANSACTION_ID = Long.MAX_VALUE;

    private static final long MIN_TRANSACTION_ID = 1;

    /**
     * Counts pending wake-ups for the run loop. It is released by activeProceed(), by each timer
     * tick, by launch and relaunch when a wake-up was absorbed during suspension, and by the loop
     * itself when input is left over.
     */
    private Semaphore sem = new Semaphore();

    /**
     * Set by a timer tick and cleared by the run loop before it proceeds. While it is true, the
     * next wake-up makes a single proceed call, even with no input available, instead of draining
     * the input buffer.
     */
    private boolean runOnce = false;

    /**
     * Id stamped on every message of the current proceed result. It advances once a result has
     * been handed to the output buffers, or is set from outside through setCurrentIdTransaction.
     */
    private long transactionId = MIN_TRANSACTION_ID;

    private Timer timer = null;

    private EncoderFactory encoderFactory = null;

    /**
     * Records that the run loop consumed a wake-up while suspended, so launch or relaunch can give
     * it back. Each suspendComponent call resets it.
     */
    private boolean wakeUpDuringSuspendState = false;

    private Behavior behavior = null;

    static final String WAITING_PROCEED = "waiting proceed";
    static final String RUNNING_PROCEED = "running proceed";

    /**
     * True when the proceed instance implements IRouting. Its results are then RoutingObjects
     * carrying their own payload and destinations, instead of plain objects routed by class name.
     */
    private boolean isRoutingProcess = false;

    private EngineProceedAttribute attribute = null;

    /**
     * Current loaded active Proceed
     */
    private ActiveProceed activeProceed = null;

    /**
     * Links the attribute back to this engine and creates the behaviour and the encoder factory;
     * unloadComponent later drops the factory and the attribute.
     */
    public EngineProceed(Node pNode, EngineProceedAttribute pAttribute) {
        super("EngineProceed_" + pNode.getName(), pNode);
        attribute = pAttribute;
        pAttribute.setEngineProceed(this);
        behavior = new Behavior(this);
        encoderFactory = new EncoderFactory();
    }

    public String toString() {
        if (node == null) {
            return "EngineProceed_XX";
        } else
            return "EngineProceed_" + node.getName();
    }

    /**
     * Requests a processing pass. Each call adds one wake-up, after which the run loop drains the
     * input buffer until it is empty, the engine is suspended or a stop is wanted.
     */
    public void activeProceed() {
        LOGGER.log(BasicLevel.DEBUG, "activeProceed");
        sem.release();
    }

    /**
     * Hands each object of a proceed result to the output buffers. Nulls are skipped; the class
     * name picks the encoder and, when not routing, also the single destination, so a plain String
     * result goes to a destination named java.lang.String. An OdisException for one object is
     * logged and the loop moves on, so one bad object does not drop the rest; an
     * InterruptedException from the buffers ends the whole list.
     */
    private void toBufferOut(List ls, BufferOutManager bufferOutManager,
            boolean isRouting) throws InterruptedException {
        if (ls != null) {
            Iterator it = ls.iterator();
            Collection destinations = null;
            IEncoder encoder = null;
            byte[] msg = null;
            while (it.hasNext()) {
                try {
                    Object ob = it.next();
                    msg = null;
                    // If proceed return a null object => ignore it.
                    if (ob == null) {
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            StringBuffer buffer = new StringBuffer("Proceed of ");
                            buffer.append(getNodeName());
                            buffer.append(" has return some null object into his result list");
                            LOGGER.log(BasicLevel.DEBUG, buffer.toString());
                        }
                        continue;
                    }
                    // get the object class
                    String className = findClassName(ob, isRouting);
                    // get all the destinations
                    destinations = findDestinations(ob, isRouting, className);
                    encoder = getEncoder(className);
                    // getEncoder has already logged the missing name; throwing here sends the
                    // object to the catch below, which skips it.
                    if (encoder == null) {
                        throw new OdisException("Encoder == null");
                    }
                    // encode the object
                    msg = encodeMsg(ob, encoder, isRouting);
                    // A null byte array is only warned about; it is still passed on to the output
                    // buffers.
                    if (msg == null && LOGGER.isLoggable(BasicLevel.WARN)) {
                        StringBuffer errMsg = new StringBuffer(toString());
                        errMsg.append("Encoding ");
                        errMsg.append(ob);
                        errMsg.append(" produce a null byte array.");
                        LOGGER.log(BasicLevel.WARN, errMsg.toString());
                    }
                    // send the object to the buffers
                    putMessageIntoBuffersOut(msg, destinations, bufferOutManager);
                } catch (OdisException e) {
                    StringBuffer errMsg = new StringBuffer(
                            "This exception occured for engine Proceed");
                    errMsg.append(getNodeName());
                    errMsg.append(": ");
                    errMsg.append(EOL);
                    LOGGER.log(BasicLevel.ERROR, errMsg.toString(), e);
                }
            }
        } else if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buffer = new StringBuffer("Proceed of ");
            buffer.append(getNodeName());
            buffer.append(" has return null object");
            LOGGER.log(BasicLevel.DEBUG, buffer.toString());
        }
    }

    /**
     * Puts one encoded message into the buffer of each destination, all under the same current
     * transaction id. With id 5 and three destinations, three puts carry 5. A destination with no
     * buffer, or a non-contextual destination pointing at a contextual buffer, is logged and
     * skipped without stopping the others.
     */
    void putMessageIntoBuffersOut(byte msg[], Collection destinations,
            BufferOutManager bufferOutManager) throws InterruptedException {
        long idTransaction = getCurrentIdTransaction();
        // for each destination put the data into the buffer out.
        Iterator itDestination = destinations.iterator();
        while (itDestination.hasNext()) {
            Destination destination = (Destination) (itDestination.next());
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                StringBuffer errMsg = new StringBuffer(toString());
                errMsg.append("send msg to buffer ");
                errMsg.append(destination);
                LOGGER.log(BasicLevel.DEBUG, errMsg.toString());
            }
            try {
                bufferOutManager.putData(idTransaction, destination, msg);
            } catch (OdisNoBufferException e) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer errMsg = new StringBuffer(toString());
                    errMsg.append(" found no buffer for destination ");
                    errMsg.append(destination);
                    LOGGER.log(BasicLevel.WARN, errMsg.toString());
                }
            } catch (OdisContextException e) {
                LOGGER.log(BasicLevel.FATAL,
                        "Non contextual destination " + destination.getName()
                                + " points to a contextual buffer ("
                                + e.getMessage() + ")");
            }
        }
    }

    /**
     * Returns null when there is no payload, such as a RoutingObject with an empty payload, or no
     * encoder; otherwise it returns the encoder's result.
     */
    static byte[] encodeMsg(Object ob, IEncoder encoder, boolean isRouting)
            throws OdisException {
        byte[] msg = null;
        // get the object to encode
        Object payload = findPayload(ob, isRouting);
        if (encoder != null && payload != null) {
            msg = encoder.encode(payload);
        }
        return msg;
    }

    /**
     * In routing mode the object must be a RoutingObject, and its payload is returned (null with a
     * warning when empty); a wrong type becomes an OdisException. Otherwise the object itself is
     * the payload, null included.
     */
    static Object findPayload(Object ob, boolean isRouting) throws OdisException {
        Object payload = null;
        RoutingObject rob;
        if (isRouting && ob != null) {
            LOGGER.log(BasicLevel.DEBUG, "Do routing process");
            try {
                rob = (RoutingObject) ob;
                if (rob.getPayload() != null) {
                    payload = rob.getPayload();
                } else {
                    LOGGER.log(BasicLevel.WARN,
                            Const.ROUTING_OBJECT_WITH_EMPTY_PAYLOAD);
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        StringBuffer debMsg = new StringBuffer();
                        debMsg.append("Routing Object :");
                        debMsg.append(rob.toString());
                        LOGGER.log(BasicLevel.DEBUG, debMsg);
                    }
                }
            } catch (ClassCastException e) {
                throw new OdisException(Const.INVALID_ROUTING_OBJECT, e);
            }
        } else {
            // no routing: the object itself is the payload
            LOGGER.log(BasicLevel.DEBUG, "Do no routing process");
            payload = ob;
        }
        return payload;
    }

    /**
     * Gives the name used to pick the encoder: the payload's runtime class when routing, otherwise
     * the object's own class. It is null for a null object or an empty routing payload.
     */
    static String findClassName(Object ob, boolean isRouting)
            throws OdisException {
        String className = null;
        if (ob != null) {
            if (isRouting) {
                Object payload = findPayload(ob, isRouting);
                if (payload != null) {
                    className = payload.getClass().getName();
                }
            } else {
                className = ob.getClass().getName();
            }
        }
        return className;
    }

    /**
     * Routing mode returns the RoutingObject's own destination list, or null for a null result.
     * Otherwise a null className is an error, and a non-null result gets a one-element list
     * holding a Destination named after its class, e.g. java.lang.Integer.
     */
    static Collection findDestinations(Object resultOfProceed,
            boolean isRouting, String className) throws OdisException {
        Collection destinations = null;
        if (isRouting) {
            LOGGER.log(BasicLevel.DEBUG, "Do routing process");
            if (resultOfProceed != null) {
                try {
                    destinations = ((RoutingObject) resultOfProceed)
                            .getLsDestinations();
                } catch (ClassCastException e) {
                    throw new OdisException(Const.INVALID_ROUTING_OBJECT, e);
                }
            } else {
                LOGGER.log(BasicLevel.DEBUG,
                        Const.ERR_PARAM_IS_NULL + "resultOfProceed");
            }
        } else {
            LOGGER.log(BasicLevel.DEBUG, "do no routing process");
            if (className == null) {
                throw new OdisException(
                        Const.ERR_PARAM_IS_NULL + "className");
            }
            if (resultOfProceed != null) {
                destinations = new ArrayList(1);
                destinations.add(new Destination(className));
            }
        }
        return destinations;
    }

    /**
     * Thread body that loops until a stop is wanted, blocking on sem for each wake-up. A wake-up
     * while suspended is only recorded; a timer-driven one makes one proceed call on the next
     * input, and any other drains the input buffer item by item. Each successful proceed call is
     * timed in nanoseconds and probed into the statistics engine.
     */
    public void run() {
        IProceed process = attribute.getProceedInstance();
        // Decided once at thread start from the instance held then.
        isRoutingProcess = (process instanceof IRouting);
        BufferInManager bufferIn = node.getSynchronizeManagerIn();
        BufferOutManager bufferOutManager = node.getEngineOut()
                .getBufferOutManager();
        List ls = null;
        boolean error;
        // state 4 = stopped, 3 = suspended, 2 = running
        while (wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
            try {
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, WAITING_PROCEED);
                }
                // wait for proceed action

                sem.waiting();
                // got wake up from sem.release
                if (engineState.getState() == IEngineLifeCycle.STATE_SUSPENDED) {
                    // ignore wake up, unless a relaunch came before the flag was set
                    synchronized (sem) {
                        // Locking sem keeps this update and state check from interleaving with
                        // reLaunchComponent, which reads the flag under the same lock.
                        wakeUpDuringSuspendState = true;
                        if (engineState.getState() != IEngineLifeCycle.STATE_SUSPENDED) {
                            sem.release();
                        }
                    }
                } else {
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, RUNNING_PROCEED);
                    }
                    // May be null when the buffer is empty; the timer branch still calls proceed
                    // with it, while the drain loop below does not start.
                    Object source = bufferIn.getNextObject();
                    // A timer tick handles at most one input per wake-up; anything still buffered
                    // waits for the next tick or activeProceed().
                    if (runOnce == true) {
                        runOnce = false;
                        error = false;
                        //BEGIN FW
                        process.notifyFWEvent(new FWEvent(FWEvent.ENGINE_PROCEED, FWEvent.BEFORE_PROCEED));
                        //END FW
                        try {
                            attribute.incInvocation();
                            //syst measure
                            long start = StatProvider.getNanoTime();
                            ls = process.proceed(source);
                            long delay = StatProvider.getNanoTime() - start;
                            StatProvider.getStatEngine().probe(attribute, delay);
                        } catch (RuntimeException e) {
                            LOGGER.log(BasicLevel.ERROR, "Node exception during proceed on node" + node.getName(), e);
                            error = true;
                            // Counted once here; the retries below add invocations but no further
                            // proceed errors.
                            attribute.incNbrProceedError();
                            // Retries the same input as long as it keeps failing and the retry
                            // policy keeps saying yes. A success clears error and ends the loop; a
                            // refusal leaves error set so the result is not sent. Retries use the
                            // instance the attribute holds at that moment.
                            while (error && retryInCaseOfException(source)) {
                                error = false;
                                try {
                                    attribute.incInvocation();
                                    //syst measure
                                    long start = StatProvider.getNanoTime();
                                    ls = attribute.getProceedInstance().proceed(source);
                                    long delay =  StatProvider.getNanoTime() - start;
                                    StatProvider.getStatEngine().probe(attribute, delay);
                                } catch (RuntimeException e2) {
                                    LOGGER.log(BasicLevel.ERROR, "Node exception during proceed on node" + node.getName(), e2);
                                    error = true;
                                }
                            }
                        }
                        process.notifyFWEvent(new FWEvent(FWEvent.ENGINE_PROCEED, FWEvent.AFTER_PROCEED));
                        if (ls == null && LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            StringBuffer buffer = new StringBuffer("Proceed of ");
                            buffer.append(getNodeName());
                            buffer.append(" has return null object");
                            LOGGER.log(BasicLevel.DEBUG, buffer.toString());
                        }
                        // Results are written, and the transaction id advanced, only after a clean
                        // call that returned a list.
                        if (!error && ls != null) {
                            toBufferOut(ls, bufferOutManager, isRoutingProcess);
                            bufferOutManager.setIdCurrentTransaction(nextIdTransaction());
                        }
                        // The input taken, proceeded or evicted, is released as in the loop below.
                        if (source != null) {
                            bufferIn.release(source);
                        }
                    } else {
                        // loop  to treat data, unless suspended: inputs restored before the
                        // launch are taken even while the state is not yet set to started
                        while ((source != null)
                                && (engineState.getState() != IEngineLifeCycle.STATE_SUSPENDED)
                                && wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
                            error = false;
                            // The proceed instance is read from the attribute on each pass, so the
                            // loop uses whichever instance it holds at that moment.
                            process = attribute.getProceedInstance();
                            process.notifyFWEvent(new FWEvent(FWEvent.ENGINE_PROCEED, FWEvent.BEFORE_PROCEED));
                            try {
                                attribute.incInvocation();
                                //syst measure
                                long start = StatProvider.getNanoTime();
                                ls = process.proceed(source);
                                long delay = StatProvider.getNanoTime() - start;
                                StatProvider.getStatEngine().probe(attribute, delay);
                            } catch (RuntimeException e) {
                                LOGGER.log(BasicLevel.ERROR,"Node exception during proceed on node" + node.getName(), e);
                                error = true;
                                attribute.incNbrProceedError();
                            }
                            // On success the input is released and the id advanced even when
                            // proceed returned null, then the next input is taken.
                            if (!error) {
                                if (ls != null) {
                                    toBufferOut(ls, bufferOutManager,
                                            isRoutingProcess);
                                } else if (ls == null && LOGGER.isLoggable(BasicLevel.DEBUG)) {
                                    StringBuffer buffer = new StringBuffer(
                                            "Proceed of ");
                                    buffer.append(getNodeName());
                                    buffer.append(" has return null object");
                                    LOGGER.log(BasicLevel.DEBUG,
                                            buffer.toString());
                                }
                                bufferIn.release(source);
                                bufferOutManager
                                        .setIdCurrentTransaction(nextIdTransaction());
                                source = bufferIn.getNextObject();
                            } else {
                                // remove the data if policy said so
                                if (!retryInCaseOfException(source)) {
                                    bufferIn.release(source);
                                    source = bufferIn.getNextObject();
                                }
                            }
                            process = attribute.getProceedInstance();
                            process
                                    .notifyFWEvent(
                                            new FWEvent(
                                                    FWEvent.ENGINE_PROCEED,
                                                    FWEvent.AFTER_PROCEED));
                        }
                        // An input left because the engine was suspended meanwhile gives the
                        // wake-up back, so that it is served at the relaunch.
                        if (source != null) {
                            sem.release();
                        }
                    }
                }
            } catch (InterruptedException e) {
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO, "User interrupt proceed");
                }
            }
        }
    }

    /**
     * Asks the retry policy whether the object must be retried. Without a
     * policy, or when the policy fails, the object is evicted.
     */
    private boolean retryInCaseOfException(Object object) {
        boolean result = false;
        if (attribute.getOnException() != null) {
            try {
                // A true answer makes the caller call proceed again on the same object; false
                // makes it release the object.
                if (attribute.getOnException().retry(object)) {
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO,
                                "Retry policy has decided to retry object "
                                        + object);
                    }
                    result = true;
                } else {
                    if (LOGGER.isLoggable(BasicLevel.WARN)) {
                        LOGGER.log(BasicLevel.WARN,
                                "Retry policy has decided to evict object "
                                        + object);
                    }
                    result = false;
                }
            } catch (RuntimeException e) {
                LOGGER.log(BasicLevel.ERROR,
                        "Retry policy has generated an exeption on "
                                + object);
                LOGGER.log(BasicLevel.ERROR, "=> object automatically evicted");
                result = false;
            }
        } else {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG,
                        "No retry policy is defined => object "
                                + object + " automatically evicted");
            }
        }
        return result;
    }

    /**
     * Looks the encoder up by class name in the factory. A miss is logged as an error and returned
     * as null, which toBufferOut turns into a skipped object.
     */
    IEncoder getEncoder(String name) {
        IEncoder encoder = null;
        encoder = encoderFactory.getEncoder(name);
        if (encoder == null) {
            StringBuffer errMsg = new StringBuffer(
                    "Unable to find encoder for ");
            errMsg.append(name);
            errMsg.append(" of ");
            errMsg.append(getNodeName());
            errMsg.append("'s node.");
            LOGGER.log(BasicLevel.ERROR, errMsg.toString());
        } else if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buffer = new StringBuffer("use encoder ");
            buffer.append(encoder.getClass().getName());
            buffer.append(name);
            LOGGER.log(BasicLevel.DEBUG, buffer.toString());
        }
        return encoder;
    }

    /**
     * Moves to the next id once all messages of a result have been stamped with the current one;
     * the new value is handed to the output buffer manager.
     */
    private long nextIdTransaction() {
        transactionId++;
        if (transactionId > MAX_TRANSACTION_ID) {
            transactionId = MIN_TRANSACTION_ID;
        }
        return transactionId;
    }

    /**
     * Sets the id the next result's messages will carry, which is also the base that
     * nextIdTransaction increments.
     */
    public void setCurrentIdTransaction(long pTransactionId) {
        transactionId = pTransactionId;
    }

    private long getCurrentIdTransaction() {
        return transactionId;
    }

    /**
     * Starts the engine thread, then gives back a wake-up the loop recorded as absorbed while
     * suspended, if any.
     */
    public void launchComponent() {
        start();
        if (wakeUpDuringSuspendState) {
            sem.release();
        }
    }

    /**
     * Gives back a wake-up absorbed while suspended, under the same lock the run loop holds when
     * recording one, then sends RELAUNCH to the proceed instance.
     */
    public void reLaunchComponent() {
        synchronized (sem) {
            if (wakeUpDuringSuspendState) {
                sem.release();
            }
        }
        IProceed process = attribute.getProceedInstance();
        if (process != null) {
            process
                    .notifyFWEvent(new FWEvent(FWEvent.ENGINE_PROCEED,
                            FWEvent.RELAUNCH));
        }
    }

    /**
     * Validates the attribute properties, wrapping failures as OdisEngineException, then calls the
     * proceed instance's init with them. A false return or a RuntimeException aborts with a
     * message naming the proceed class and the cause. Only a successful init schedules the timer.
     */
    public void initComponent() throws OdisEngineException {
        boolean init = false;
        final StringBuffer cause;
        // check if the proceed initialisation attributes are valid
        try {
            attribute.checkProperties();
            cause = new StringBuffer();
        } catch (OdisAttributeException e1) {
            throw new OdisEngineException(e1);
        }
        try {
            init = attribute.getProceedInstance().init(
                    attribute.getProperties());
            if (!init) {
                cause.append(" has returned false");
            }
        } catch (RuntimeException e) {
            cause.append(" has throwed a ");
            cause.append(e.getClass().getSimpleName());
            cause.append(EOL);
            cause.append("see stacktrace :");
            cause.append(EOL);
            // Copies the exception's frames up to the first one belonging to this engine's class,
            // so the message shows only the frames below the engine's own call.
            StackTraceElement[] stack = e.getStackTrace();
            String thisClass = this.getClass().getName();
            for (int i = 0; i < stack.length; i++) {
                String stackClassName = stack[i].getClassName();
                if (stackClassName.equals(thisClass)) {
                    break;
                } else {
                    cause.append("  ");
                    cause.append(stack[i].toString());
                    cause.append(EOL);
                }
            }
        }
        if (!init) {
            StringBuffer buff = new StringBuffer(
                    "Init of the engine Proceed of node <");
            buff.append(node.getName());
            buff.append("> has failed");
            buff.append(EOL);
            buff.append("cause :");
            buff.append(attribute.getProceedClassName());
            buff.append(".init(String)");
            buff.append(cause.toString());
            throw new OdisEngineException(buff.toString());
        }
        schedulerTask();
    }

    /**
     * Cancels any previous tick task. For a positive interval it then schedules a new one on the
     * node's timer, created once, with no initial delay and the interval as period: an interval of
     * 5000 ticks at once, then every 5000 ms. With an interval of zero or less no task runs, and
     * only activeProceed() wakes the loop.
     */
    private void schedulerTask() {
        if (activeProceed != null) {
            boolean res = activeProceed.cancel();
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, "activeProceed canceled = " + res);
            }
        }
        if (attribute.getInterval() > 0) {
            // Locking the engine makes the timer's check-and-create a single step for callers
            // synchronized on it.
            synchronized (this) {
                if (timer == null) {
                    timer = new Timer("TIMER_" + node.getName());
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, "new timer = " + timer);
                    }
                }
                activeProceed = new ActiveProceed();
                timer.schedule(activeProceed, 0, attribute.getInterval());
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "schedule new activeProceed = " + activeProceed);
                }
            }
        }
    }

    /**
     * Timer task behind periodic processing: each tick sets runOnce and adds a wake-up. Once
     * stopComponent has set the interval to zero, a tick cancels the whole timer instead. The
     * attribute null checks cover a tick arriving after unloadComponent cleared it.
     */
    class ActiveProceed extends TimerTask {

        static final String CREATE_ACTIVE_PROCEED = "create ActiveProceed";

        static final String LAUNCH_TIMER = "launch timer";

        public ActiveProceed() {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, CREATE_ACTIVE_PROCEED);
            }
        }

        public void run() {
            if ((attribute != null) && (attribute.getInterval() != 0)) {
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, LAUNCH_TIMER);
                }
                runOnce = true;
                if (sem != null) {
                    sem.release();
                }
            }
            if ((attribute != null) && (attribute.getInterval() == 0)) {
                timer.cancel();
            }
        }

    }

    /**
     * Clears the absorbed wake-up flag so only wake-ups arriving during this suspension are given
     * back, then sends SUSPEND to the proceed instance.
     */
    public void suspendComponent() {
        wakeUpDuringSuspendState = false;
        IProceed process = attribute.getProceedInstance();
        if (process != null) {
            process.notifyFWEvent(new FWEvent(FWEvent.ENGINE_PROCEED,
                 FWEvent.SUSPEND));
        }
    }

    /**
     * Marks a stop as wanted and zeroes the interval, so pending ticks cancel the timer instead of
     * setting runOnce. Called from the engine thread itself it cannot join, so it sets the stopped
     * state directly. From another thread it interrupts and waits up to a second at a time until
     * the thread has ended. Only then is the proceed instance closed and unregistered.
     */
    public void stopComponent() {
        wantedState = new StateEngineStopped();
        if (LOGGER.isLoggable(BasicLevel.INFO)) {
            LOGGER.log(BasicLevel.INFO, "stop proceed of" + getNodeName());
        }
        // Avoid re-schedule events
        attribute.setInterval(0);
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (RuntimeException e1) {
            e1.printStackTrace();
        }
        if (Thread.currentThread() == this) {
            if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO, "Stopping proceed from current Thread of " +getNodeName());
            }
            engineState = new StateEngineStopped();
        } else {
            while (this.isAlive()) {
                try {
                    interrupt();
                    this.join(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        //call proceed.close()
        attribute.getProceedInstance().close();
        ProceedManager.getInstance().unregisterProceed(
                attribute.getProceedInstance());
        if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO, "Stop proceed complete for " +getNodeName());
        }
    }

    /**
     * Drops references once the engine is done; after this the attribute is null, which
     * ActiveProceed.run checks for.
     */
    public void unloadComponent() {
        // clean engine reference
        attribute = null;
        encoderFactory = null;
        timer = null;
    }

    public Node getNode() {
        return node;
    }

    public EngineProceedAttribute getAttribute() {
        return attribute;
    }

    public String getNodeName() {
        return getNode().getName();
    }

    public EncoderFactory getEncoderFactory() {
        return encoderFactory;
    }

    public Behavior getBehavior() {
        return behavior;
    }

    public boolean isRunOnce() {
        return runOnce;
    }

    /**
     * Lets callers request or cancel a single timer-style pass; the run loop reads and clears the
     * flag on its next wake-up.
     */
    public void setRunOnce(boolean pRunOnce) {
        runOnce = pRunOnce;
    }
}
