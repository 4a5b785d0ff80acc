package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeStopped
 * </p>
 */
public final class StateNodeStopped extends AbstractNodeState {

    public StateNodeStopped() {
        state = INodeLifeCycle.STATE_STOPPED;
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

        // STOPPED can only move to UNLOADED. A stopped node cannot be started or suspended again.
        switch (wantedState.getState()) {
            case INodeLifeCycle.STATE_STOPPED:
                break;

            case INodeLifeCycle.STATE_UNLOADED:
                // The node becomes UNLOADED only if unloadComponent completes.
                node.unloadComponent();
                node.setNodeState(wantedState);
                break;

            default:
                invalidTreatment(node, wantedState);
                break;
        }
    }

}
