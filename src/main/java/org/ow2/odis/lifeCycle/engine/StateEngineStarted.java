/*
 * Handles transitions out of the STARTED engine state. SUSPENDED calls suspendComponent and
 * records that state. STOPPED takes two steps: the engine is suspended first, and the suspended
 * state's own transition then calls stopComponent. A request for STARTED does nothing, and other
 * targets are rejected.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineStarted extends AbstractEngineState {

    public StateEngineStarted() {
        state = IEngineLifeCycle.STATE_STARTED;
    }

    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(engine.getClass().getName());
            buff.append(" setLifeState to ");
            buff.append(wantedState.getStateName());
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IEngineLifeCycle.STATE_STARTED : {
                break;
            }
            // suspendComponent declares no checked exception, so this branch records SUSPENDED
            // unless an unchecked exception escapes.
            case IEngineLifeCycle.STATE_SUSPENDED : {
                engine.suspendComponent();
                engine.setEngineState(wantedState);
                break;
            }
            case IEngineLifeCycle.STATE_STOPPED : {
                // Stopped through SUSPENDED, whose move to STOPPED calls stopComponent.
                engine.suspendComponent();
                engine.setEngineState(new StateEngineSuspended());
                // The state is read back through getEngineState rather than taken from the new
                // object, so this step depends on setEngineState having stored it. If
                // stopComponent then throws, the engine is left SUSPENDED, not STARTED.
                engine.getEngineState().setLifeState(engine, wantedState);
                break;
            }
            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }
}
