package org.ow2.odis.lifeCycle.node;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisNodeException;
import org.ow2.odis.model.NodeAttribute;

/**
 * <p/>
 * Title : AbstractNodeState
 * </p>
 * <p/>
 * Description : Abstract State of a INodeLifeCycle
 * </p>
 * <p/>
 * The nodes follows a life cycle. When created it is : <li/>LOADED then : <li/>INITIALIZED : the node component is
 * initialized, the engine are initialized <li/>STARTED : the node is used (communication engine active), <li/>SUSPENDED
 * : the node is suspended, <li/>STOPPED : the node is stopped, no more communication down engine active) <li/>UNLOADED :
 * the node is unloaded (consumes no more space memory)
 * </p>
 */
public abstract class AbstractNodeState {
    /**
     * Shared by every state subclass through package access, so all transitions log under this
     * class's name.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(AbstractNodeState.class.getName());

    // Basic definition of a state
    protected int state;

    /**
     * get the int value of the current state
     *
     * @return the INodeLifeCycle state
     */
    public final int getState() {
        return state;
    }

    /**
     * get the current State of the node
     *
     * @return The name of the current state
     */
    public final String getStateName() {
        // The state value is used as an index into STATES_NAME, so a value outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return INodeLifeCycle.STATES_NAME[getState()];
    }

    /**
     * Each concrete state decides which targets it accepts. Asking for the current state does
     * nothing, and a target it does not accept goes to invalidTreatment.
     */
    public abstract void setLifeState(INodeLifeCycle node, AbstractNodeState wantedState) throws OdisNodeException;

    /**
     * Set the new state of the node
     *
     * @param node        INodeLifeCycle which the new lifeCycle state
     * @param wantedState AbstractNodeStateS the new state wished
     * @param attribute   In the case of we have specify a activation node with the loading one
     */
    public void setLifeState(INodeLifeCycle node, AbstractNodeState wantedState, NodeAttribute attribute)
            throws OdisNodeException {
        // No state here overrides the form that takes an attribute, so every call to it is
        // rejected and the attribute is never read.
        invalidTreatment(node, wantedState);
    }

    /**
     * Log an error and raise an exception when the current state is not compatible with the wanted state.
     *
     * @param node        INodeLifeCycle which should state change
     * @param wantedState AbstractNodeState wished
     */
    public void invalidTreatment(INodeLifeCycle node, AbstractNodeState wantedState) throws OdisNodeException {
        StringBuffer buff = new StringBuffer(node.getClass().getName());
        buff.append('(');
        buff.append(node.toString());
        buff.append(')');

        buff.append(" can not be set to ");
        buff.append(INodeLifeCycle.STATES_NAME[wantedState.getState()]);
        buff.append(" from ");
        // The "from" name comes from the node's own current state, not from this object.
        buff.append(INodeLifeCycle.STATES_NAME[node.getNodeState().getState()]);

        LOGGER.log(BasicLevel.ERROR, buff.toString());
        // The same message is logged at ERROR and then thrown. setNodeState is never reached, so
        // the node keeps its state.
        throw new OdisNodeException(buff.toString());
    }
}
