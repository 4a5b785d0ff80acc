package org.ow2.odis.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.bufferOut.BufferObject;
import org.ow2.odis.bufferOut.BufferOut;
import org.ow2.odis.bufferOut.BufferOutManager;
import org.ow2.odis.bufferOut.IBufferOutWatcher;
import org.ow2.odis.connection.context.ContextManager;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.lifeCycle.Behavior;
import org.ow2.odis.lifeCycle.Cause;
import org.ow2.odis.lifeCycle.engine.IEngineLifeCycle;
import org.ow2.odis.lifeCycle.engine.StateEngineStopped;
import org.ow2.odis.model.EngineOutAttribute;
import org.ow2.odis.model.ToAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.policy.AbstractPolicy;
import org.ow2.odis.port.PortFactory;
import org.ow2.odis.port.PortOut;
import org.ow2.odis.routing.Routing;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.Semaphore;
import org.ow2.odis.util.TraceException;

/**
 * Engine which sends the messages contained in buffers.
 */
public final class EngineOut extends AbstractEngine {

	static final Logger LOGGER = Monolog.initialize().getLogger(EngineOut.class.getName());
	/**
	 * instance of bufferOutManager in this node
	 */
	private BufferOutManager bufferOutManager = null;

	/**
	 * to be able to deliver message on the good port
	 */
	private final Routing routing;

	/**
	 * state of engine
	 */
	private Behavior behavior = null;
	
	/**
	 * semaphore used by engine to wait a new send
	 */
	private Semaphore sem = new Semaphore();
	
	/** Attribut of engine */
	private final EngineOutAttribute attribut;
	
	/** factory of port*/
	private final PortFactory portFactory;
	
	/** delay to sleep before to try again to send a message */
	private static final int SLEEP_DELAY_BEFORE_RETRY = 1000;
	
	/** indicate that the instance have been woke up during his suspended state */
	private boolean wakeUpDuringSuspendedState;
	
	/** indicates the error state of the engineOut */
	private boolean isOnError = false;

	/** number of errors on this part of the architecture */
	private long nbErrors = 0L;
	
	/**
	 * Constructor.
	 * @param pNode info  about node
	 * @param pAttribut attributs of engine
	 */
	public EngineOut(Node pNode, EngineOutAttribute pAttribut) {
		super("EngineOut_" + pNode.getName(), pNode);
		attribut = pAttribut;
		// The attribute gets its back-reference before behavior, the buffer manager, the port
		// factory and routing are created.
		attribut.setEngineOut(this);
		
		behavior = new Behavior(this);
		bufferOutManager = new BufferOutManager(this);
		
		portFactory = new PortFactory(this);
		
		routing = new Routing();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("EngineOut_");
		// Gives "EngineOut_XX" when there is no node.
		if (node == null) {
			buffer.append("XX");
		} else {
			buffer.append(node.getName());
		}
		return buffer.toString();
	}

	/**
	 * call by bufferOutManager when the method "push" of bufferOut has been called
	 */
	public void activeSend() {
		// One release per push; the run loop takes one per pass and drains every buffer the policy
		// returns.
		sem.release();
		if(LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, node.getName() + " active send");
		}
	}

	/**
	 * main method of Thread which is waiting msgs which must be sent.
	 * State 4 is the stopped state, state 3 the suspended state.
	 */
	public void run() {
		try {
			while (wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
				if(LOGGER.isLoggable(BasicLevel.DEBUG)) {
					LOGGER.log(BasicLevel.DEBUG, node.getName() + " waiting new message from link ");
				}
				try {
					sem.waiting();
				} catch (InterruptedException e) {
				  	// An interrupt while waiting ends the engine the same way as a stop.
				  	break;
				  
				}
				// A wake-up taken while suspended is only recorded, not acted on, so
				// reLaunchComponent can release the semaphore again and the pending send is not
				// lost. The lock keeps a relaunch from coming between the check and the flag.
				synchronized (sem) {
					if (engineState.getState() == IEngineLifeCycle.STATE_SUSPENDED) {
						wakeUpDuringSuspendedState = true;
						continue;
					}
				}
				if (wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
					if(LOGGER.isLoggable(BasicLevel.DEBUG)) {
						LOGGER.log(BasicLevel.DEBUG, node.getName() + " has new message to send");
					}
					BufferOut bufferOut = 
						(BufferOut) attribut.getPolicyInstance().
									getPolicyElement();
					if( (bufferOut == null) && LOGGER.isLoggable(BasicLevel.DEBUG)) {
							LOGGER.log(BasicLevel.DEBUG, node.getName() + " policy has nothing to send");
					}
					/*
					 * big loop for the all msgs contained in buffers of each
					 * policies
					 */
					while ((null != bufferOut)
						&& wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
						/*
						 * taking a list of objects from the buffer
						 */
						List lsObjects = bufferOut.getObjects();
						if(LOGGER.isLoggable(BasicLevel.DEBUG)) {
							LOGGER.log(
							    BasicLevel.DEBUG,
								   "get "+ lsObjects.size() +" objects from "+bufferOut.toString());
						}
						/*
						 * creating byte array which will be sent on receiver
						 */
						byte[] msg = createMessage(lsObjects);
						if (routing.sendContextualMessage(bufferOut.getDestination(), msg)) {
							Collection failures = null;
							if (routing.sendMessage(bufferOut.getDestination(), msg, failures)) {
								if(LOGGER.isLoggable(BasicLevel.INFO)) {
									LOGGER.log(BasicLevel.INFO, "SEND MESSAGE OK -> "+bufferOut.toString());
								}
								/*
								 * removing objects from the buffer
								 */
								bufferOut.release(lsObjects);
							} else { // Couldn't send message
							
								// Both the counter and the cause start at the first failure only;
								// the retries below add nothing to nbErrors.
								nbErrors++;
								isOnError = true;
								Cause cause = new Cause(Cause.SENDING_OVERFLOW, "unable to send message");
								node.getEngineProceed().getBehavior().addCause(cause);
								node.getEngineIn().getBehavior().addCause(cause);
								
								if(LOGGER.isLoggable(BasicLevel.ERROR)) {
									StringBuffer errMsg = new StringBuffer("Message cannot be sent on ");
									errMsg.append(bufferOut.getId());
									errMsg.append(" -> engineIn and proceed will be suspended for node ");
									errMsg.append(node.getName());
									LOGGER.log(BasicLevel.ERROR, errMsg.toString());
								}

								// Counts the failed send above, so it ends equal to the number of
								// failed attempts: one failure here plus two in the loop gives 3.
								int countRetry = 1;        
								/* Looping on send -> if an error occurs due to application or connectivity issue, should be retried */
								while (!routing.sendMessage(bufferOut.getDestination(), msg, failures) && wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
									// An interrupt from stopComponent ends this sleep with
									// InterruptedException, which leaves run through the outer
									// catch once the cause is ended and the behaviours rechecked.
									try {
										Thread.sleep(SLEEP_DELAY_BEFORE_RETRY);
									} catch (InterruptedException e) {
										cause.setEnd();
										node.getEngineProceed().getBehavior().checkBehaviours();
										node.getEngineIn().behavior.checkBehaviours();
										throw e;
									}
									countRetry++;
								}
								
								// Skips the end-of-error log when the retry loop ended because of
								// a stop rather than a successful send.
								if (wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
									if((LOGGER.isLoggable(BasicLevel.ERROR))) {
										StringBuffer errMsg = new StringBuffer("End of error. Messages have been sent for node ");
										errMsg.append(node.getName());
										errMsg.append(EOL);
										errMsg.append("\t-> number of retries done before success : ");
										errMsg.append(countRetry);
										LOGGER.log(BasicLevel.ERROR, errMsg.toString());
									}// </if>
								}// </if>
								// The cause is ended and the behaviours rechecked even when
								// stopping, so proceed and in are not left suspended by this send
								// failure.
								cause.setEnd();
								node.getEngineProceed().getBehavior().checkBehaviours();
								node.getEngineIn().behavior.checkBehaviours();
								// Objects are released only after a successful send; when stopping
								// they stay in the buffer.
								if (wantedState.getState() != IEngineLifeCycle.STATE_STOPPED) {
									bufferOut.release(lsObjects);
								}// </if>
							}// </if> else
						} else { // Couldn't send message to a disconnected recipient
							// The objects are not released, so they stay in the buffer and are
							// sent when the recipient is available.
							ContextManager.getInstance().notifyContextChange(bufferOut.getDestination().getContext(), true);
							if(LOGGER.isLoggable(BasicLevel.WARN)) {
								StringBuffer errMsg = new StringBuffer(this.toString());
								errMsg.append(" could not send a message contextually on ");
								errMsg.append(bufferOut.getDestination());
								errMsg.append(" -> the message will be sent when the recipient is available");
								LOGGER.log(BasicLevel.ERROR, errMsg.toString());
							}// </if>
							// The message will be sent when the recipient is available.
						}// </if> else
						// The error flag is cleared after every buffer, whatever the outcome, so
						// it is true only while the retry loop above is running.
						isOnError=false;
						// The policy chooses the next buffer; the inner loop ends when it returns
						// null.
						bufferOut = (BufferOut) attribut.getPolicyInstance().getPolicyElement();

						if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
							if (bufferOut == null) {
								LOGGER.log(BasicLevel.DEBUG,"there is no more msg to send");
							}// </if>
							else {
								LOGGER.log(BasicLevel.DEBUG,"the buffer ["+bufferOut.getId()+"] has still "+bufferOut.getPendingMessage()+" pending msg");
							}// </else-if>
						}// </if>
					} // </while>
				}// </if>
			}// </while>
		} catch (InterruptedException e) {
			if(LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, "Engine Out of " + node.getName() + " is interrupted");
			}
		}
		if(LOGGER.isLoggable(BasicLevel.INFO)) {
			LOGGER.log(BasicLevel.INFO, "Engine Out of " + node.getName() + " is stopped");
		}// </if>
	}

	/**
	 * create a byte array with objects given as argument
	 * @param lsObject list of msg
	 * @return byte array
	 */
	private byte[] createMessage(List lsObject) {
		// The array has one entry per list element; a null BufferObject gives a null entry at the
		// same index.
		byte[][] vector = new byte[lsObject.size()][];
		for (int i = 0; i < lsObject.size(); i++) {
		    BufferObject bo = (BufferObject) lsObject.get(i);
		    if(bo!=null){
				vector[i] = bo.getMsg();
		    }else{
		    	vector[i]=null;
		    }
		}
		return CodingDecoding.getLinearByte(vector);
	}

	/**
	 * get the name of the node
	 * @return the name of the node
	 */
	public String getNodeName() {
		return getNode().getName();
	}

	/**
	 * initialize all parameters to launch the component
	 * @throws OdisEngineException Exception raised during the initialisation
	 */
	public void initComponent() throws OdisEngineException {
		
		// check attributes
		List lsExceptions = new ArrayList(); // List of exception raised during the initialisation
		try {
			attribut.checkProperties();
		} catch (OdisAttributeException e1) {
			// Invalid properties stop initialisation before any port is touched.
			throw new OdisEngineException(e1);
		}
		
		// Recover each port out and initiates their connection
		Collection colToAttributs = attribut.getLsTo();
		// Every port is initialised even if an earlier one fails; all failures are reported
		// together in one exception.
		for (Iterator itTo = colToAttributs.iterator(); itTo.hasNext();) {
			ToAttribute toAttribut = (ToAttribute) itTo.next();
			PortOut portOut = toAttribut.getPortOut();
			// A later TO on the same link shares the first TO's port, which holds it.
			if (portOut == null) {
				continue;
			}
			try {
				portOut.initComponent();
			} catch (OdisConnectionException e) {
				lsExceptions.add(e.getMessage());
			}
		}
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			OdisEngineException exception = new OdisEngineException(errors);
			throw exception;
		}
	}

	/**
	 * suspend the component
	 */
	public void suspendComponent() {
		// Clears the flag so only wake-ups during this suspension cause a release on relaunch.
		wakeUpDuringSuspendedState = false;
	}

	/**
	 * stop the component
	 */
	public void stopComponent() {
		// State behavior must be set to "on stop"
		wantedState = new StateEngineStopped();

		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			LOGGER.log(BasicLevel.INFO, "stop engineOut of" + getNodeName());
		}
		// A thread cannot join itself, so when called from the engine thread the state is only
		// marked stopped and the loop exits on its next check.
		if (Thread.currentThread() == this) {
			if (LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, "stop engineOut from current Thread of" + getNodeName());
			}
			engineState = new StateEngineStopped();
		} else {
			// Interrupts and waits up to 1000 ms at a time until the thread is dead; an interrupt
			// of the caller is ignored and the loop keeps going.
			while (isAlive()) {
				try {
					this.interrupt();
					this.join(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		// stop all ports out contained in this engineOut
		Collection colToAttributs = attribut.getLsTo();
		// Ports are stopped only after the sending thread has ended, or from the engine thread
		// itself.
		for (Iterator itTo = colToAttributs.iterator(); itTo.hasNext();) {
			ToAttribute toAttribut = (ToAttribute) itTo.next();
			PortOut portOut = toAttribut.getPortOut();
			if (portOut != null) {
				portOut.stopComponent();
			}
		}
	}

	/**
	 * launch the component.
	 * @throws OdisEngineException	Exception raised during the launching
	 */
	public void launchComponent() throws OdisEngineException {
		List lsExceptions = new ArrayList(); // Exception list that will be rethrown

		// the launching of the bufferOutManager
		bufferOutManager.launchComponent();

		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG,"Engine Out of " + node.getName() + " is starting");
		}
		// Ports are launched from the routing list, while initComponent and stopComponent use the
		// attribute's To list.
		Collection list = routing.getListPortOut();
		for (Iterator it = list.iterator(); it.hasNext(); ) {
		    PortOut route = (PortOut) it.next();
		    try {
		        route.launchComponent();
		    } catch (OdisConnectionException e) {
		        lsExceptions.add(e.getMessage());
		    }
		}
		// creation of the thread
		this.start();
		// The thread is already started when port launch failures are reported, so the engine runs
		// even if this throws.
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			throw new OdisEngineException(errors);
		}
	}
	
	/**
	 * Wake up the engine out if it is waiting for the semaphore.
	 *
	 */
	public void reLaunchComponent() {
		// wakeUp the loop
		synchronized (sem) {
			if (wakeUpDuringSuspendedState) {
				// Releases only if a send request arrived while suspended, so a resume with nothing
				// pending does not start a pass.
				sem.release();
			}// </if>
		}
	}

	/**
	 * unload the component.
	 */
	public void unloadComponent() {
		// After unload getBufferOutManager returns null.
		bufferOutManager = null;
		Collection colToAttributs = attribut.getLsTo();
		for (Iterator itTo = colToAttributs.iterator(); itTo.hasNext();) {
			ToAttribute toAttribut = (ToAttribute) itTo.next();
			PortOut portOut = toAttribut.getPortOut();
			if (portOut != null) {
				portOut.unloadComponent();
			}
		}
	}
	
	/**
	 * get bufferOutManager of engine.
	 * @return	bufferOutManager bufferOutManager in this node
	 */
	public BufferOutManager getBufferOutManager() {
		return bufferOutManager;
	}

	/**
	 * set bufferOutManager of engine
	 * @param pBufferOutManager bufferOutManager in this node
	 */
	public void setBufferOutManager(BufferOutManager pBufferOutManager) {
		bufferOutManager = pBufferOutManager;
	}

	/**
	 * get engine out
	 * @return engineOut this
	 */
	public EngineOut getEngineOut() {
		return this;
	}
	
	/**
	 * get routing
	 * @return Routing associated to this engine
	 */
	public Routing getRouting() {
		return routing;
	}
	
	/**
	 * return true if this engine is on error, false otherwise
	 * @return isOnError true if this engine is on error
	 */
	public boolean isOnError() {
		return isOnError;
	}
	
	/**
	 * get behavior of engine
	 * @return	behavior behavior of engine
	 */
	public Behavior getBehavior() {
		return behavior;
	}

	/**
	 * get the number of errors reported
	 * @return 	The number of sending errors
	 */
	public long getNbrError() {
		return nbErrors;
	}
	
	public PortFactory getPortFactory() {
		return portFactory;
	}

	/**
	 * get the policy instance
	 * @see AbstractPolicy
	 * @return	The policy instance
	 */
	public AbstractPolicy getPolicyInstance() {
		return attribut.getPolicyInstance();
	}

	/**
	 * add a BufferOut watcher
	 * @param bow BufferOut watcher
	 */
	public void addBufferOutWatcher(IBufferOutWatcher bow) {
		bufferOutManager.addBufferOutWatcher(bow);
	}

}
