package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisNodeException;

/**
 * <p/>
 * Title : StateNodeUnloaded
 * </p>
 */
public final class StateNodeUnloaded extends AbstractNodeState {

    public StateNodeUnloaded() {
        state = INodeLifeCycle.STATE_UNLOADED;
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

        // UNLOADED is terminal. Every target other than UNLOADED itself throws OdisNodeException,
        // and UNLOADED does nothing.
        switch (wantedState.getState()) {
            case INodeLifeCycle.STATE_UNLOADED:
                break;

            default:
                invalidTreatment(node, wantedState);
                break;
        }
    }

}
