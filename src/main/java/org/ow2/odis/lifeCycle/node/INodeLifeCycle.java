package org.ow2.odis.lifeCycle.node;

import org.ow2.odis.engine.EngineIn;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.engine.EngineProceed;
import org.ow2.odis.exception.OdisNodeException;

public interface INodeLifeCycle {
    // Constants for state values
    public static final int STATE_LOADED = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_SUSPENDED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_UNLOADED = 5;
    /**
     * Indexed by the STATE_* values, so the order must match 0 to 5. A new state needs its name at
     * the same index.
     */
    public static final String[] STATES_NAME = {"LOADED", "INITIALIZED", "STARTED", "SUSPENDED", "STOPPED",
            "UNLOADED"};

    /**
     * get the Node's State
     *
     * @return AbstractNodeState
     */
    public AbstractNodeState getNodeState();

    /**
     * set a new State to the Node
     *
     * @param newState AbstractNodeState the new State to affect to the node
     */
    public void setNodeState(AbstractNodeState newState);

    /**
     * States call these before setNodeState. If one throws, the node keeps its previous state.
     */
    public void initComponent() throws OdisNodeException;

    public void launchComponent() throws OdisNodeException;

    /**
     * suspendComponent and unloadComponent declare no checked exception, so their transitions can
     * fail only with unchecked ones.
     */
    public void suspendComponent();

    public void stopComponent() throws OdisNodeException;

    public void unloadComponent();

    /**
     * Access the Engine associated with the INodeLifeCycle
     *
     * @return EngineIn the Engine In-coming
     */
    public EngineIn getEngineIn();

    /**
     * Access the Engine associated with the INodeLifeCycle
     *
     * @return EngineOut the Engine Out-going
     */
    public EngineOut getEngineOut();

    /**
     * Access the Engine associated with the INodeLifeCycle
     *
     * @return EngineProceed the Engine
     */
    public EngineProceed getEngineProceed();

}
