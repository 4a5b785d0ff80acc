package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeStarted
 * </p>
 */
public final class StateNodeStarted extends AbstractNodeState {

    public StateNodeStarted() {
        state = INodeLifeCycle.STATE_STARTED;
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

        // From STARTED only SUSPENDED is accepted. STOPPED is rejected, so a running node must be
        // suspended before it can be stopped.
        switch (wantedState.getState()) {
            case INodeLifeCycle.STATE_STARTED:
                break;

            case INodeLifeCycle.STATE_SUSPENDED:
                // The state changes to SUSPENDED only after suspendComponent returns without an
                // exception.
                node.suspendComponent();
                node.setNodeState(wantedState);
                break;

            default:
                invalidTreatment(node, wantedState);
                break;
        }
    }
}
