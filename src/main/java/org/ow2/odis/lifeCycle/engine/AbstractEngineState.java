package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.model.AbstractAttribute;

/**
 * Abstract state of the pattern. Each concrete state implements these operations.
 */
public abstract class AbstractEngineState {

    /**
     * Internal logger of Engine Component.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(AbstractEngineState.class.getName());

    /**
     * State of the engine.
     */
    protected int state;

    public final int getState() {
        return state;
    }

    public final String getStateName() {
        // Engine codes run from 0 to 5 with LOADED at 0, unlike the domain codes, so only
        // IEngineLifeCycle.STATE_NAMES matches them.
        return IEngineLifeCycle.STATE_NAMES[getState()];
    }

    /**
     * Apply a change of state to the engine.
     * 
     * @param engine :the wanted implementation
     * @param wantedState :the wanted new state for the implementation
     * @throws OdisEngineException : exception
     */
    public abstract void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException;

    /**
     * Apply a change of state to the engine.
     * 
     * @param engine :the wanted implementation
     * @param wantedState :the wanted new state for the implementation
     * @param attribute :Attribute for the Engine initialization
     * @throws OdisEngineException : exception
     */
    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState, AbstractAttribute attribute)
            throws OdisEngineException {
        // Rejects the three-argument form unless a state overrides it; the attribute is not used
        // and nothing is logged before invalidTreatment.
        invalidTreatment(engine, wantedState);
    }

    /**
     * Log an error if a treatment was impossible.
     * 
     * @param engine :engine using the state pattern
     * @param wantedState :the wanted new state
     * @throws OdisEngineException : exception
     */
    public void invalidTreatment(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        StringBuffer buff = new StringBuffer(engine.getClass().getName());
        buff.append(" cannot be set to ");
        buff.append(wantedState.getStateName());
        buff.append(" from ");
        // The source state is this object, not engine.getEngineState(), so the message is accurate
        // only when called on the engine's current state.
        buff.append(this.getStateName());
        LOGGER.log(BasicLevel.ERROR, buff.toString());
        throw new OdisEngineException(buff.toString());
    }
}
