package org.ow2.odis.bufferOut;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.model.BufferOutAttribute;
import org.ow2.odis.policy.IPolicyElement;
import org.ow2.odis.routing.Destination;

/** Component to save all incoming messages (binary data).<br>
 * Limits can be defined by attribute :<br>
 * <ul>
 * <li>Maximum object stored</li>
 * <li>Maximum data stored</li>
 * <li>Maximum data dequeued by transaction</li>
 * </ul>
 * Objects are stored by a BufferObjectFactory. Depending on the attribute's type,
 * BufferOut is persistant or not.<br>
 * BufferOut notify EngineOut for sending data.
 * EngineOut renews data thank to release().<br><br>
 */
public class BufferOut implements IPolicyElement {
	/**
	 * Newline in the right format.
	 */
	final static String EOL = System.getProperty("line.separator");
	
	/** Logger for this object */
	static final Logger LOGGER = Monolog.initialize().getLogger(BufferOut.class.getName());
	/** Timer which schedule timer for this object */
	private static Timer bufferOutTimer = null;
	
	/**
	 * Get the timer used by all BufferOut instances. If it is null
	 * then create one.
	 * @return the timer
	 */
	protected static synchronized Timer getTimer() {
		if (bufferOutTimer == null) {
			// A java.util.Timer runs all tasks on one background thread. A slow activeSend in one
			// buffer therefore delays the timers of every other buffer.
			bufferOutTimer = new Timer("BufferOutTimer", true);
		}
		return bufferOutTimer;
	}
	
	/** Configuration BufferOut */
	protected transient BufferOutAttribute attribute = null;
	
	/** EngineOut associated */
	protected transient EngineOut engineOut = null;
	
	/** Synchronized list */
	private transient List lsSynchronizedObject = Collections.synchronizedList(new ArrayList());
	
	/** Factory creating the buffer objects */
	private transient BufferObjectFactory factory = null;
	
	/** id transaction  */
	private transient long idTransaction = -1;
	
	/** Directory to write files. */
	protected transient String path = "";
	
	/** ActiveTimer timer */
	private ActiveTimer activeTimer = null;
	/** CyclicTimer timer */
	private CyclicTimer cyclicTimer = null;
	
	/** Default builder. */
	protected BufferOut() {
	}
	
	/** Simply builder for initialisation.
	 * @param pAttribut configuration for this buffer out
	 * @param pEngineOut Engine Output which manage this buffer
	 */
	public BufferOut(BufferOutAttribute pAttribut, EngineOut pEngineOut) {
		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			StringBuffer buffer = new StringBuffer("Creating a new BufferOut for ");
			buffer.append(pEngineOut.getNode().getName());
			buffer.append(" ");
			buffer.append(pAttribut.getId());
			LOGGER.log(BasicLevel.INFO, buffer.toString());
		}
		this.attribute = pAttribut;
		// The attribute is linked back to this buffer before the engine is stored.
		pAttribut.setBufferOut(this);
		this.engineOut = pEngineOut;
	}
	
	/**
	 * Display buffer out information.
	 * @return information about this buffer out
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("BufferOut_");
		buffer.append(attribute.getTypeObject());
		buffer.append("_").append(attribute.getRouting());
		return buffer.toString();
	}
	
	/**
	 * @see org.ow2.odis.policy.IPolicyElement#putData(long, org.ow2.odis.connection.context.Context, byte[])
	 */
	public boolean putData(long pIdTransaction, Context ctx, byte[] msg) {
		// This buffer is not contextual, so the context is logged and dropped, and only the bytes
		// are stored.
		if (ctx != null && LOGGER.isLoggable(BasicLevel.WARN)) {
			LOGGER.log(BasicLevel.WARN,
						new StringBuffer().append("Context data (")
						.append(ctx).append(") will be ignored by non contextual buffer ")
						.append(this).toString());
		}
		return putData(pIdTransaction, msg);
	}
	
	/**
	 * @see org.ow2.odis.policy.IPolicyElement#putData(long, byte[])
	 */
	public boolean putData(long pIdTransaction, byte[] msg) {
		// Every call, even with a null message, restarts the inactivity timer. ActiveTimer
		// therefore fires only after maxElapsTime with no puts at all.
		boolean result = true;
		//reset the active timer
		schedulerTask();
		//is there something to save?
		if (msg != null) {
			//test if output is enable (not in pause)
			if (attribute.getState() == 1) {
				result = false;
			} else if (result && !checkAutorizePutting(msg.length)) {
				//check limit
				attribute.setState(1);
				result = false;
			}
			//save data
			if (result) {
				BufferObject bufferObject = factory.createObject(pIdTransaction, msg);
				putData(bufferObject);
			}
		}
		return result;
	}
	
	/**
	 * Method to save the specified buffer object.
	 * @param bufferObject buffer object to save
	 */
	public void putData(BufferObject bufferObject) {
		//increase actual size and add object
		attribute.incSizeByte(bufferObject.getSize());
		lsSynchronizedObject.add(bufferObject);
		//increase transaction size
		attribute.sizeCurrentTransaction++;
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			StringBuffer buffer = new StringBuffer("After putData(), ");
			buffer.append(this).append(" holds ").append(lsSynchronizedObject.size()).append(" BufferObject");
			buffer.append("\n").append("  sizeCurrentTransaction is ").append(attribute.sizeCurrentTransaction);
			buffer.append(" with ").append(getPendingMessage()).append(" pending messages");
			buffer.append("\n").append("  attribute declares ").append(attribute.getSizeByte());
			buffer.append(" in ").append(attribute.getNbMsg());
			LOGGER.log(BasicLevel.DEBUG, buffer.toString());
		}
	}
	
	/**
	 * Test value declared in configuration file
	 * @param length new message length
	 * @return true if it is possible to put this object in the buffer
	 */
	private boolean checkAutorizePutting(int length) {
		boolean result = true;
		//too many object ?
		if (attribute.getSizeObjectMax() != 0 && attribute.getSizeObjectMax() <= attribute.getNbMsg()) {
			if (LOGGER.isLoggable(BasicLevel.WARN)) {
				StringBuffer warn = new StringBuffer("Can't synchronize data : too many object in the list");
				warn.append("\n\tactual list size =");
				warn.append(lsSynchronizedObject.size());
				warn.append("\n\tlimit is set to  ="); 
				warn.append(attribute.getSizeObjectMax());
				warn.append("\n\tnb pending msg   ="); 
				warn.append(getPendingMessage());
				LOGGER.log(BasicLevel.WARN, warn);
			}
			// A refused put pauses the buffer and asks the engine to send, so that release() can
			// free room and clear the pause.
			synchronized(this) {
				attribute.setState(1);
			}
			engineOut.activeSend();
			result = false;
		// too many bytes ? An empty buffer takes a message over the limit, else it is refused for ever.
		} else if (attribute.getSizeByteMax() != 0 && attribute.getSizeByteMax() <= attribute.getSizeByte() + length
				&& attribute.getNbMsg() > 0) {
			if (LOGGER.isLoggable(BasicLevel.WARN)) {
				StringBuffer warn = new StringBuffer("Can't synchronize data : too many bytes in the list");
				warn.append("\n\tactual list size in bytes =");
				warn.append(attribute.getSizeByte());
				warn.append("\n\ttry to add data (bytes)   =");
				warn.append(length);
				warn.append("\n\tlimit is set to           ="); 
				warn.append(attribute.getSizeByteMax());
				LOGGER.log(BasicLevel.WARN, warn);
			}
			synchronized(this) {
				attribute.setState(1);
			}
			engineOut.activeSend();
			result = false;
		}
		return result;
	}
	
	/**
	 * Get the object at position <b>index</b> in the list.<br>
	 * Objects belonging to the current transaction are not returned.
	 * @param index the position of the object
	 * @return the object at the specified index, or null if there is none
	 * or if it belongs to the current transaction
	 */
	private BufferObject getObject(int index){
		BufferObject result = null;
		if (lsSynchronizedObject.size() > index) {
			BufferObject bufferObject = (BufferObject) lsSynchronizedObject.get(index);
			// Objects tagged with the current transaction id are still being written and are
			// hidden from the engine.
			if (bufferObject.getIdTransaction() != idTransaction) {
				result = bufferObject;
			}
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				StringBuffer buffer = new StringBuffer("getObject returns ");
				buffer.append(result);
				LOGGER.log(BasicLevel.DEBUG, buffer.toString());
			}
		} else if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			StringBuffer buffer = new StringBuffer("getObject returns null because it holds ");
			buffer.append(lsSynchronizedObject.size()).append(" objects and getObject() was called for index ").append(index);
			LOGGER.log(BasicLevel.DEBUG, buffer.toString());
		}

		return result;
	}
	
	/**
	 * Return the number of pending messages.
	 * Pending messages have not been lock yet by EngineOut.
	 * @return the number of pending messages.
	 */
	public int getPendingMessage() {
		// Messages added since the last setCurrentIdTransaction call are not counted as pending.
		return attribute.getNbMsg() - attribute.sizeCurrentTransaction;
	}
		
	/**
	 * Return a maximum number of object in the list :<br>
	 * get objects in the list and not yet send.
	 * number of object is declared in the attribute
	 * @return a list of objects
	 */
	public List getObjects() {
		List result = new ArrayList();
		int size = attribute.getThresholdNumberOfObject();
		//warning, if the attribute is set to 0, we take the signalThreshold of the EngineOut
		//but if we want that all objects are returned, we have to use getAllObject
		if (size <= 0) {
			size = attribute.getSignalThresholdNumberOfObject();
		}
		if (size > lsSynchronizedObject.size()) {
			size = lsSynchronizedObject.size();
		}
		// Null entries of the current transaction are skipped, so the result may hold fewer than
		// size objects. Later objects are not searched to fill the gap.
		for (int i = 0; i < size; i++) {
			BufferObject bufferObject = getObject(i);
			if (bufferObject != null) {
				result.add(bufferObject);
			}
		}
		return result;
	}
	
	/**
	 * Get all objects present in the list without config limitation.
	 * @return all objects
	 */
	public List getAllObjects() {
		// This is a copy, so later puts and releases do not change it. It includes objects of the
		// current transaction.
		return new ArrayList(lsSynchronizedObject);
	}
	
	/**
	 * Finalize engine process after cleaning list : decrease size and reset number
	 * of pending message.<br>
	 * Objects are removed from the list and cleaned up.
	 * @param objects list of buffer objects to release
	 * @return true if successful
	 * @see #release(List, boolean)
	 */
	public final boolean release(List objects) {
		return release(objects, true);
	}
	
	/**
	 * Finalize engine process after cleaning list : decrease size and reset number
	 * of pending message.<br>
	 * Objects are removed from the list and cleaned up.
	 * @param objects list of buffer objects to release
	 * @param checkPuttingAgain if it is required to check if data can be saved
	 * @return true if successful
	 * @see #release(List)
	 */
	public final boolean release(List objects, boolean checkPuttingAgain) {
		Iterator itObject = objects.iterator();
		boolean result = true;
		while (itObject.hasNext()) {
			BufferObject bufferObject = (BufferObject) itObject.next();
			boolean isRemove = lsSynchronizedObject.remove(bufferObject);
			if (isRemove) {
				//free data bytes
				attribute.incSizeByte(-bufferObject.getSize());
				if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
					LOGGER.log(BasicLevel.DEBUG,
							new StringBuffer().append("Releasing an object of size ").append(bufferObject.getSize()).toString());
					LOGGER.log(BasicLevel.DEBUG,
							new StringBuffer().append("Attribute now declares ").append(attribute.getSizeByte()).append(" bytes in ").append(attribute.getNbMsg()).append(" messages").toString());	
				}
			} else {
				LOGGER.log(BasicLevel.ERROR, "try to release one or more unknown object(s)");
			}
			result = result && isRemove;
			// Each object's own release() runs even when it was not in the list. The call still
			// returns false in that case.
			bufferObject.release();
		}
		// This is the only place in this class that clears the pause. The notifyAll wakes threads
		// blocked in pause(). Pass false to leave the pause and the sleepers untouched.
		if (checkPuttingAgain && checkAutorizePuttingAgain()) {
			synchronized(this) {
				attribute.setState(0);
				notifyAll();
			}
		}
		if (! result) {
			LOGGER.log(BasicLevel.ERROR, "Tried to release one or more unknown object(s)");
		}
		
		return result;
	}
	
	/**
	 * Configuration priority.
	 * If any attribute priority is set, getPriority allow to
	 * sorting policies.
	 * @return the priority of this output
	 */
	public int getPriority() {
		return attribute.getPriority();
	}
	
	/**
	 * This method is designed to be called from another thread, in order to
	 * pause the writing of the BufferOut. It is up to the calling thread to
	 * detect the conditions under which writing can be enabled again, and
	 * when this happens to call notifyAll(). If the current thread is put to
	 * sleep and later awakened, restarting writing is its responsability.
	 */
	public void pause() throws InterruptedException {
		synchronized(this) {
			if (attribute.getState() == 1) {
				if (checkAutorizePuttingAgain()) {
					attribute.setState(0);
				} else {
					engineOut.activeSend();
					// This is a single wait with no re-check. After waking, the caller must verify
					// the state and restart writing itself.
					wait();
				}
			}
		}
	}
	
	/**
	 * Test values declared in configuration file.
	 * Two times the limit
	 * @return true if it is possible to put objects in the buffer
	 */
	private boolean checkAutorizePuttingAgain() {
		// Writing resumes only once usage falls below half of each limit, so the buffer does not
		// flip between paused and running on every message. With sizeObjectMax 100, it resumes at
		// 49 messages (100 > 98) but not at 50. A limit of 0 or less counts as unlimited.
		boolean respectNbrObject =
			attribute.getSizeObjectMax() <= 0 ||
			attribute.getSizeObjectMax() >  attribute.getNbMsg() * 2;
		boolean respectSizeOctet =
			attribute.getSizeByteMax() <= 0 ||
			attribute.getSizeByteMax() > attribute.getSizeByte() * 2;
		return respectNbrObject && respectSizeOctet;
	}
	
	/** Define the new id transaction.
	 * @param newIdTransaction the new id transaction
	 */
	public final void setCurrentIdTransaction(long newIdTransaction) {
		// A repeated id of 0 or less, such as the initial -1, is not reported.
		if (idTransaction == newIdTransaction && newIdTransaction > 0
				&& LOGGER.isLoggable(BasicLevel.WARN)) {
			LOGGER.log(BasicLevel.WARN,
					new StringBuffer().append("Current IdTransaction is the same as the new :")
					.append(newIdTransaction).append("for ").append(getId()).toString());
		}
		idTransaction = newIdTransaction;
		// A new transaction starts with no objects, so all held messages become pending again.
		attribute.sizeCurrentTransaction = 0;
		// A send is requested as soon as the held message count reaches the signal threshold.
		if (lsSynchronizedObject != null && attribute.getNbMsg() >= attribute.getSignalThresholdNumberOfObject()) {
			engineOut.activeSend();
		}
	}

	/**
	 * Return the type of object of this Buffer.
	 * @return type object
	 */
	public String getTypeObject() {
		return attribute.getTypeObject();
	}
	
	/**
	 * Return the id configured for this buffer.
	 * @return the id
	 */
	public String getId() {
		return attribute.getId();
	}
	
	/**
	 * Get the destination identifying this BufferOut
	 * @return the destination built from the id of this buffer
	 */
	public Destination getDestination() {
		return new Destination(this.getId());
	}
	
	/**
	 * Return the number of object inside this Buffer.
	 * @return number of object in this buffer
	 */
	protected int getSizeObject() {
		return lsSynchronizedObject.size();
	}
	
	/**
	 * Initialization
	 */
	public void initComponent() {
		//create path
		path = Domain.getInstance().getPath();
		// Example: domain path /data, node n1 and id b1 give /data/n1/OUT/b1.
		path = path + File.separator + engineOut.getNode().getName() + File.separator + "OUT";
		path = path + File.separator + getId();
		//initialize list
		int value = attribute.getSizeObjectMax() < 0 ? 5000 : attribute.getSizeObjectMax();
		// The list is replaced here, so anything added before initComponent is discarded.
		lsSynchronizedObject = Collections.synchronizedList(new ArrayList(value));
		//create object factory : persistant or not
		factory = new BufferObjectFactory(this);
		// Restoring runs after the new list and factory exist.
		if (attribute.isPersistant()) {
			factory.restoreBufferOut();
		}
	}
	
	/**
	 * Launch the buffer by starting cyclic timer.
	 * Escalate all data save during initialisation
	 */
	public int launchComponent() {
		schedulerTask();
		//check if data is present in the list
		if (lsSynchronizedObject.size() >= attribute.getSignalThresholdNumberOfObject()) {
			engineOut.activeSend();
		}
		return 0;
	}
	
	/**
	 * Synchronized the creation of the cyclicTimer and the activeTimer
	 */
	private synchronized void schedulerTask() {
		// The cyclic task is created once, the first time cyclicTime is positive. Its delay of 0
		// makes the first send immediate.
		if (attribute.getCyclicTime() > 0 && cyclicTimer == null) {
			synchronized(this) {
				cyclicTimer = new CyclicTimer();
				getTimer().schedule(cyclicTimer, 0, attribute.getCyclicTime());
				if (LOGGER.isLoggable(BasicLevel.DEBUG))
					LOGGER.log(BasicLevel.DEBUG,
							new StringBuffer().append("schedule new cyclicTimer = ")
							.append(cyclicTimer).toString());
			}
		}//endif
		// A cancelled TimerTask cannot be scheduled again, so a fresh ActiveTimer is built each
		// time.
		if (activeTimer != null) {
			boolean res = activeTimer.cancel();
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG,
						new StringBuffer().append("activeTimer canceled = ")
						.append(res).toString());
		}
		if (attribute.getMaxElapsTime() > 0) {
			synchronized(this) {
				activeTimer = new ActiveTimer();
				getTimer().schedule(activeTimer, attribute.getMaxElapsTime());
				if (LOGGER.isLoggable(BasicLevel.DEBUG))
					LOGGER.log(BasicLevel.DEBUG,
							new StringBuffer().append("schedule new activeTimer = ")
							.append(activeTimer).toString());
			}
		}//endif
	}
	
	/**
	 * Class that manage a Timer  for escalating data periodically.
	 */
	class CyclicTimer extends TimerTask {
		/**
		 * Create the task.
		 */
		public CyclicTimer() {
			super();
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG,
					"create CyclicTimer");
		}
		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			// The attribute is read again on each run. A cyclic time of 0 makes the run do nothing
			// while the task stays scheduled.
			if (attribute.getCyclicTime() > 0) {
				if (LOGGER.isLoggable(BasicLevel.INFO))
					LOGGER.log(BasicLevel.INFO,
						"CyclicTimer engineOut.activeSend().");
				engineOut.activeSend();
			}//endif
		}
	}
	
	/**
	 * Class that manage a Timer  for escalating data after an inactive time.
	 */
	class ActiveTimer extends TimerTask {
		/**
		 * Create the task.
		 */
		public ActiveTimer() {
			super();
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG,
					"create ActiveSend");
		}
		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			// A maxElapsTime of 0 makes the run do nothing.
			if (attribute.getMaxElapsTime() > 0) {
				if (LOGGER.isLoggable(BasicLevel.INFO))
					LOGGER.log(BasicLevel.INFO,
						"ActiveTimer engineOut.activeSend().");
				engineOut.activeSend();
			}//endif
		}
	}
	
	/**
	 * Get the attribute
	 * @return Returns the attribute.
	 */
	public BufferOutAttribute getAttribut() {
		return attribute;
	}
	
	/**
	 * Get the id of the transaction, aka the latest transaction id.
	 * @return the current transaction
	 */
	public long getIdTransaction() {
		return idTransaction;
	}
	
	/**
	 * Is this a contextual buffer ?
	 * @return true if this is a contextual buffer
	 */
	public boolean isContextual() {
		return false;
	}
}
