/*
 * Represents the LOADED state, where a node starts, and gates its moves. INITIALIZED runs
 * initComponent, STOPPED runs stopComponent and UNLOADED runs unloadComponent, each followed by
 * setNodeState. Staying LOADED is a no-op, and STARTED or SUSPENDED are rejected.
 */
package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeLoaded
 * </p>
 */
public final class StateNodeLoaded extends AbstractNodeState {

    public StateNodeLoaded() {
        state = INodeLifeCycle.STATE_LOADED;
    }

    /**
     * Set the new state of the node
     *
     * @param node        INodeLifeCycle which the new lifeCycle state
     * @param wantedState AbstractNodeStateS the new state wished
     */
    public void setLifeState(INodeLifeCycle node, AbstractNodeState wantedState) throws OdisNodeException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(node.getClass().getName());
            buff.append(" setState to ");
            buff.append(INodeLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }

        switch (wantedState.getState()) {
            // Asking for the current state does nothing: there is no component call and no state
            // change.
            case INodeLifeCycle.STATE_LOADED:
                break;

            case INodeLifeCycle.STATE_INITIALIZED:
                // Component work runs first, so a failing initComponent leaves the node recorded
                // as LOADED.
                node.initComponent();
                node.setNodeState(wantedState);
                break;

            case INodeLifeCycle.STATE_STOPPED:
                node.stopComponent();
                node.setNodeState(wantedState);
                break;

            case INodeLifeCycle.STATE_UNLOADED:
                node.unloadComponent();
                node.setNodeState(wantedState);
                break;

            default:
                // For example, wanting STARTED (2) ends here, because a loaded node must be
                // initialized before it can start.
                invalidTreatment(node, wantedState);
                break;
        }
    }

}
