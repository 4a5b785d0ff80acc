/*
 * Represents the SUSPENDED state. From here a node resumes to STARTED through launchComponent or
 * goes to STOPPED through stopComponent, and staying SUSPENDED does nothing. INITIALIZED, LOADED
 * and UNLOADED are rejected, so a suspended node has to be stopped before it can be unloaded.
 */
package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeSuspended
 * </p>
 */
public final class StateNodeSuspended extends AbstractNodeState {

    public StateNodeSuspended() {
        state = INodeLifeCycle.STATE_SUSPENDED;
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
            case INodeLifeCycle.STATE_SUSPENDED:
                break;

            case INodeLifeCycle.STATE_STARTED:
                // Resuming reuses launchComponent, the same call used to start from INITIALIZED.
                // The new state is only recorded after that call returns without an exception.
                node.launchComponent();
                node.setNodeState(wantedState);
                break;

            case INodeLifeCycle.STATE_STOPPED:
                node.stopComponent();
                node.setNodeState(wantedState);
                break;

            default:
                invalidTreatment(node, wantedState);
                break;
        }

    }

}
