/*
 * Represents the INITIALIZED life-cycle state and decides which moves out of it are allowed.
 * STARTED runs launchComponent and STOPPED runs stopComponent, staying INITIALIZED does nothing,
 * and every other target is rejected through invalidTreatment.
 */
package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeInitialized
 * </p>
 */
public final class StateNodeInitialized extends AbstractNodeState {

    public StateNodeInitialized() {
        state = INodeLifeCycle.STATE_INITIALIZED;
    }

    /**
     * Set the new state of the node
     *
     * @param node        INodeLifeCycle which the new lifeCycle state
     * @param wantedState AbstractNodeStateS the new state wished
     */
    public void setLifeState(INodeLifeCycle node, AbstractNodeState wantedState) throws OdisNodeException {
        // The debug message is only built when debug logging is on, so the string work is skipped
        // otherwise.
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(node.getClass().getName());
            buff.append(" setState to ");
            buff.append(INodeLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }

        switch (wantedState.getState()) {
            case INodeLifeCycle.STATE_INITIALIZED:
                break;

            case INodeLifeCycle.STATE_STARTED:
                // The component call comes before setNodeState, so if it throws OdisNodeException
                // the node keeps its INITIALIZED state.
                node.launchComponent();
                node.setNodeState(wantedState);
                break;

            case INodeLifeCycle.STATE_STOPPED:
                node.stopComponent();
                node.setNodeState(wantedState);
                break;

            default:
                // For example, asking for SUSPENDED (3) lands here; the inherited invalidTreatment
                // logs an error and throws OdisNodeException.
                invalidTreatment(node, wantedState);
                break;
        }
    }
}
