/*
 * Ties one configured node to its three engines (in, proceed, out) and to an input buffer manager,
 * and exposes the node as a JMX MBean. The constructor builds the engines from the NodeAttribute,
 * registers the MBean under the node name, and picks either a persistent buffer manager stored
 * under the domain path or an in-memory one. Each lifecycle method drives all three engines to the
 * matching engine state. Every engine is attempted even when an earlier one fails with
 * OdisEngineException. setState hands a requested target state to the current node state object,
 * and setNodeState is the one place where the node's state is recorded.
 */
package org.ow2.odis.node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.bufferIn.BufferInManager;
import org.ow2.odis.bufferIn.PersistenceBufferInManager;
import org.ow2.odis.bufferOut.IBufferOutWatcher;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.engine.EngineIn;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.engine.EngineProceed;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.exception.OdisNodeException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.lifeCycle.Cause;
import org.ow2.odis.lifeCycle.engine.AbstractEngineState;
import org.ow2.odis.lifeCycle.engine.StateEngineInitialized;
import org.ow2.odis.lifeCycle.engine.StateEngineStarted;
import org.ow2.odis.lifeCycle.engine.StateEngineStopped;
import org.ow2.odis.lifeCycle.engine.StateEngineSuspended;
import org.ow2.odis.lifeCycle.engine.StateEngineUnloaded;
import org.ow2.odis.lifeCycle.node.AbstractNodeState;
import org.ow2.odis.lifeCycle.node.INodeLifeCycle;
import org.ow2.odis.lifeCycle.node.StateNodeInitialized;
import org.ow2.odis.lifeCycle.node.StateNodeLoaded;
import org.ow2.odis.lifeCycle.node.StateNodeStarted;
import org.ow2.odis.lifeCycle.node.StateNodeStopped;
import org.ow2.odis.lifeCycle.node.StateNodeSuspended;
import org.ow2.odis.lifeCycle.node.StateNodeUnloaded;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.NodeAttribute;
import org.ow2.odis.util.TraceException;

public class Node implements INodeLifeCycle, NodeMBean {
	private static final Logger LOGGER = Monolog.initialize().getLogger(
			org.ow2.odis.node.Node.class.getName());

	private EngineIn engineIn = null;

	private EngineOut engineOut = null;

	private EngineProceed engineProceed = null;

	/**
	 * Chosen in the constructor, persistent when the configuration asks for it and in-memory
	 * otherwise; unloadComponent sets it back to null.
	 */
	private BufferInManager synchronizeManagerIn = null;

	/**
	 * The constructor links this attribute back to the node through setNode, so the attribute and
	 * the node refer to each other.
	 */
	public final NodeAttribute attribute;

	/**
	 * Every node starts in the loaded state, and only setNodeState replaces it.
	 */
	private AbstractNodeState lifeState = new StateNodeLoaded();

    public AbstractNodeState getNodeState() { return lifeState; }
    
	public String getName() { return attribute.getName();}
	
	public String getPName(){ return attribute.getPName();}
	
	public AbstractAttribute getParent() { return attribute.getParent();}
	
	public String toString() { return attribute.getName(); }
	
	public Node(NodeAttribute attribute) {
		super();
		this.attribute = attribute;
		this.attribute.setNode(this);
		if (LOGGER.isLoggable(BasicLevel.DEBUG))
			LOGGER.log(BasicLevel.DEBUG, "resolveComponent node " + attribute.getName());
		// The bean is registered under the node name, and unloadComponent unregisters it under
		// that same name.
		JMX.getInstance().registerMBean(attribute.getName(), this);
		engineIn = new EngineIn(this, attribute.getEngineInAttribute());
		engineOut = new EngineOut(this, attribute.getEngineOutAttribute());
		engineProceed = new EngineProceed(this, attribute.getEngineProceedAttribute());
		
	    boolean shouldBePersistent = false;
	    // The string form counts only when it equals YES in any letter case: "Yes" or "yes" turn
	    // persistence on, "true" does not.
	    if (attribute.getStrPersistant() != null && attribute.getStrPersistant().equalsIgnoreCase("YES"))
	       shouldBePersistent = true;
	        
		// Either the boolean flag or the string form is enough to select persistence.
		if (attribute.isPersistant() || shouldBePersistent) {
			// The persistent location is the domain path, a file separator and the node name; for
			// example, a domain path data and a node n1 give data/n1 on a Unix-like system.
			StringBuffer path= new StringBuffer(Domain.getInstance().getPath());
			path.append(File.separator);
			path.append( getName());
			synchronizeManagerIn = new PersistenceBufferInManager(engineProceed, engineIn, path.toString());
		}
		else {
			synchronizeManagerIn = new BufferInManager(engineProceed, engineIn);
		}
		// init is called on whichever manager was chosen, before the constructor returns.
		synchronizeManagerIn.init();
	}

	/**
	 * Requests the started state on each engine in the order in, out, proceed. Each attempt has
	 * its own try block, so a failure is recorded and the next engine is still tried. The
	 * collected failures are formatted into one message and thrown as OdisNodeException only after
	 * all three attempts.
	 */
	public void launchComponent() throws OdisNodeException {
		if (LOGGER.isLoggable(BasicLevel.DEBUG))
			LOGGER.log(BasicLevel.DEBUG, "launch node \"" + attribute.getName()
					+ "\"");
		List lsExceptions = new ArrayList();
		AbstractEngineState state;
		try {
			state = engineIn.getEngineState();
			// The transition is asked of the engine's current state object, which is given the
			// engine and the target state.
			state.setLifeState(engineIn, new StateEngineStarted());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineOut.getEngineState();
			state.setLifeState(engineOut, new StateEngineStarted());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineProceed.getEngineState();
			state.setLifeState(engineProceed, new StateEngineStarted());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		if (! lsExceptions.isEmpty()){
			String errors = TraceException.formatListException(lsExceptions);
			throw new OdisNodeException(errors);
		}
	}

	public EngineIn getEngineIn() {
		return engineIn;
	}

	public EngineOut getEngineOut() {
		return engineOut;
	}

	public EngineProceed getEngineProceed() {
		return engineProceed;
	}

	public BufferInManager getSynchronizeManagerIn() {
		return synchronizeManagerIn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getDescription()
	 */
	public String getDescription() {
		return attribute.getDescription();
	}

	/**
	 * Follows the same pattern as launchComponent with the initialized state. Unlike launch, the
	 * thrown message is prefixed with the node name in brackets, for example [n1] followed by the
	 * formatted errors.
	 */
	public void initComponent() throws OdisNodeException {
		List lsExceptions = new ArrayList();
		AbstractEngineState state;
		try {
			state = engineIn.getEngineState();
			state.setLifeState(engineIn, new StateEngineInitialized());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineOut.getEngineState();
			state.setLifeState(engineOut, new StateEngineInitialized());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineProceed.getEngineState();
			state.setLifeState(engineProceed, new StateEngineInitialized());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		if (! lsExceptions.isEmpty()){
		    String errors=TraceException.formatListException(lsExceptions);
		    throw new OdisNodeException("["+getName()+"]"+errors);
			
		}
	}

	/**
	 * Suspends the engines in the order in, out, proceed. OdisEngineException failures are not
	 * thrown to the caller; they are formatted and logged at FATAL.
	 */
	public void suspendComponent() {
		List lsExceptions = new ArrayList();
		AbstractEngineState state;
		try {
			state = engineIn.getEngineState();
			state.setLifeState(engineIn, new StateEngineSuspended());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineOut.getEngineState();
			state.setLifeState(engineOut, new StateEngineSuspended());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineProceed.getEngineState();
			state.setLifeState(engineProceed, new StateEngineSuspended());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		if (! lsExceptions.isEmpty()){
			String errors = TraceException.formatListException(lsExceptions);
			LOGGER.log(BasicLevel.FATAL, "unexpected exception !! "+errors);
		}
	}

	/**
	 * Stops the engines in the order in, proceed, out, which differs from the in, out, proceed
	 * order used elsewhere. As in suspendComponent, failures are only logged.
	 */
	public void stopComponent() {
		if (LOGGER.isLoggable(BasicLevel.INFO))
		  LOGGER.log(BasicLevel.INFO, "Stopping node "+getName());
		List lsExceptions = new ArrayList();
		AbstractEngineState state;
		try {
			if (LOGGER.isLoggable(BasicLevel.INFO))
			  LOGGER.log(BasicLevel.INFO, "Stopping EngineIn for node "+getName());
			state = engineIn.getEngineState();
			state.setLifeState(engineIn, new StateEngineStopped());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			if (LOGGER.isLoggable(BasicLevel.INFO))
			  LOGGER.log(BasicLevel.INFO, "Stopping EngineProceed for node "+getName());
			state = engineProceed.getEngineState();
			state.setLifeState(engineProceed, new StateEngineStopped());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			if (LOGGER.isLoggable(BasicLevel.INFO))
			  LOGGER.log(BasicLevel.INFO, "Stopping EngineOut for node "+getName());
			state = engineOut.getEngineState();
			state.setLifeState(engineOut, new StateEngineStopped());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		if (!lsExceptions.isEmpty()){
			String errors = TraceException.formatListException(lsExceptions);
			LOGGER.log(BasicLevel.FATAL, "unexpected exception !! "+errors);
		}
	}

	/**
	 * Unloads the engines in the order in, out, proceed and logs failures instead of throwing
	 * them. Afterwards the node drops its buffer manager and removes itself from JMX, from
	 * NodeManager's name map and from ConnectionManager. Each of those removals is keyed by
	 * getName.
	 */
	public void unloadComponent() {
		List lsExceptions = new ArrayList();
		AbstractEngineState state;
		try {
			state = engineIn.getEngineState();
			state.setLifeState(engineIn, new StateEngineUnloaded());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		} catch (RuntimeException e) {
			// an ENGINE_IN whose POLICY could not be created has no policy to unload
			lsExceptions.add(e);
		}
		try {
			state = engineOut.getEngineState();
			state.setLifeState(engineOut, new StateEngineUnloaded());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		try {
			state = engineProceed.getEngineState();
			state.setLifeState(engineProceed, new StateEngineUnloaded());
		} catch (OdisEngineException e) {
			lsExceptions.add(e);
		}
		if (! lsExceptions.isEmpty()){
			String errors = TraceException.formatListException(lsExceptions);
			LOGGER.log(BasicLevel.FATAL, "unexpected exception !! "+errors);
		}
		// After this, getNumberOfPendingObject and getSizeOfPendingObject give 0.
		synchronizeManagerIn = null;
		JMX.getInstance().unregisterMBean(getName(), this);
		NodeManager.unregister(this);
		ConnectionManager.unregister(getName());
	}

	/**
	 * Change the state of the Node to the specified one.
	 * 
	 * 
	 * @param state
	 * @return false for an unknown <code>state</code>, else true.
	 * @see org.ow2.odis.node.NodeMBean#setState(int)
     * @throw runtime exception, if the new state can't be reached. 
	 */
	public boolean setState(int state) {
		boolean result = true;
		AbstractNodeState wantedState = null;
		Cause cause = new Cause(Cause.USER_REQUEST);
		// Maps the MBean integer code to a new node state object. An unknown code logs an error
		// and returns false without attempting any transition.
		switch (state) {
		case STATE_LOADED:
			wantedState = new StateNodeLoaded();
			break;
		case STATE_INITIALIZED:
			wantedState = new StateNodeInitialized();
			break;
		case STATE_STARTED:
			wantedState = new StateNodeStarted();
			// For started, a node-level user-request cause is removed from each engine's
			// behaviour. This undoes what the suspended branch adds, and it happens before the
			// node transition is attempted.
			cause.setUserLevelRequest(Cause.NODE_REQUEST);
			getEngineIn().behavior.removeUserCause(cause);
            getEngineOut().getBehavior().removeUserCause(cause);
            getEngineProceed().getBehavior().removeUserCause(cause);
			break;
		case STATE_SUSPENDED:
			wantedState = new StateNodeSuspended();
			cause.setUserLevelRequest(Cause.NODE_REQUEST);
			// For suspended, the same kind of cause is added to all three engine behaviours before
			// the node transition is attempted.
			getEngineIn().behavior.addCause(cause);
            getEngineOut().getBehavior().addCause(cause);
            getEngineProceed().getBehavior().addCause(cause);
			break;
		case STATE_STOPPED:
			wantedState = new StateNodeStopped();
			break;
		case STATE_UNLOADED:
			wantedState = new StateNodeUnloaded();
			break;
		default:
			LOGGER.log(BasicLevel.ERROR, "Unknown state " + state);
			result = false;
		}
		// Only a known code leaves wantedState non-null, so only a known code reaches the
		// transition.
		if (wantedState != null) {
			try {
				lifeState.setLifeState(this, wantedState);
			} catch (OdisNodeException e) {
				result = false;
				// NodeMBean.setState declares no checked exception, so a refused transition is
				// rethrown as RuntimeException carrying only the original message. The false
				// assigned just above is therefore never returned on this path.
				throw new RuntimeException(e.getMessage());
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getNumberOfPendingObject()
	 */
	public long getNumberOfPendingObject() {
		// The field is read once into a local variable. A concurrent unloadComponent that nulls it
		// between the check and the call then cannot cause a NullPointerException.
		BufferInManager manager = synchronizeManagerIn;
		return manager == null ? 0 : manager.getNumberObject();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getSizeOfPendingObject()
	 */
	public long getSizeOfPendingObject() {
		// Uses the same single read of the field as getNumberOfPendingObject.
		BufferInManager manager = synchronizeManagerIn;
		return manager == null ? 0 : manager.getSizeByte();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getProceedInvocation()
	 */
	public long getProceedInvocation() {
		return engineProceed.getAttribute().getInvocation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getSendingError()
	 */
	public long getSendingError() {
		return this.engineOut.getNbrError();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ow2.odis.node.NodeMBean#getProceedError()
	 */
	public long getProceedError() {
		return this.engineProceed.getAttribute().getNbrProceedError();
	}

	/**
	 * Gets the name of the <tt>Node</tt> state.
	 * 
	 * @return the name of the <tt>Node</tt> state.
	 */
	public String getState() {
		return lifeState.getStateName();
	}

	/**
	 * Gets the name of <tt>EngineIn</tt> state.
	 * 
	 * @return the name of <tt>EngineIn</tt> state.
	 */
	public String getStateEngineIn() {
		return engineIn.getEngineState().getStateName();
	}

	/**
	 * Gets the name of <tt>EngineOut</tt> state.
	 * 
	 * @return the name of <tt>EngineOut</tt> state.
	 */
	public String getStateEngineOut() {
		return engineOut.getEngineState().getStateName();
	}

	/**
	 * Gets the name of <tt>EngineProceed</tt> state.
	 * 
	 * @return the name of <tt>EngineProceed</tt> state.
	 */
	public String getStateEngineProceed() {
		return engineProceed.getEngineState().getStateName();
	}

	/**
	 * @return Number of decoding errors counted by the <tt>EngineIn</tt>.
	 */
	public long getDecodingError() {
		return engineIn.getNbrErrorDecoding();
	}

	/**
	 * @return The Name of avaible <tt>BufferOut</tt>
	 */
	public String[] getBufferOutType() {
		return engineOut.getBufferOutManager().getBufferOutList();
	}

	/**
	 * @return <tt>true</tt> if EngineOut is not on error, else <tt>false</tt>
	 */
	public boolean isAbleToSendMessage() {
		return !engineOut.isOnError();
	}

	/**
	 * Stores the state without checking the transition. The INFO log reads as the node name, " set
	 * to ", and the state name, for example "n1 set to " followed by the name.
	 */
	public void setNodeState(AbstractNodeState state) {
		this.lifeState = state;
		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			StringBuffer buffer = new StringBuffer(this.toString());
			buffer.append(" set to ");
			buffer.append(state.getStateName());
			LOGGER.log(BasicLevel.INFO, buffer.toString());
		}
	}

	/**
	 * @return Value stored in the node configuration.
	 */
	public long getInterval() {
		return attribute.getEngineProceedAttribute().getInterval();
	}

	/**
	 * @param c
	 *            the High level cause which stops node's processing.
	 */
	public void addCause(Cause c) {
		// Only BUFFER_OUT_OVERFLOW causes are acted on, and they go to the in and proceed engines'
		// behaviours but not to the out engine. Any other cause value is ignored.
		if (c.getValue() == Cause.BUFFER_OUT_OVERFLOW) {
			engineIn.getBehavior().addCause(c);
			engineProceed.getBehavior().addCause(c);
		}
	}

	/**
	 * @param c
	 *            the High level end cause which allow node processing.
	 */
	public void causeEnds(Cause c) {
		// The cause is marked as ended whatever its value. Only for a buffer-out overflow do the
		// in and proceed behaviours then re-check their causes.
		c.setEnd();
		if (c.getValue() == Cause.BUFFER_OUT_OVERFLOW) {
			engineIn.getBehavior().checkBehaviours();
			engineProceed.getBehavior().checkBehaviours();
		}
	}

	public void addBufferOutWatcher(IBufferOutWatcher bow) {
		// The watcher is forwarded to the out engine.
		engineOut.addBufferOutWatcher(bow);
	}
}
