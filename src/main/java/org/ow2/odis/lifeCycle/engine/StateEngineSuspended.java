/*
 * Handles transitions out of the SUSPENDED engine state. The engine can go back to STARTED or on
 * to STOPPED, and a request for SUSPENDED again does nothing. All other targets are rejected.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineSuspended extends AbstractEngineState {

   
    
    public StateEngineSuspended() {
        state = IEngineLifeCycle.STATE_SUSPENDED;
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
                // Unlike the other transitions, the state is recorded before the component call.
                // reLaunchComponent declares no checked exception.
                engine.setEngineState(wantedState);
                engine.reLaunchComponent();
                break;
            }
            case IEngineLifeCycle.STATE_SUSPENDED : {
                break;
            }
            // StateEngineStarted also reaches this branch when it is asked for STOPPED. If
            // stopComponent throws, the state remains SUSPENDED.
            case IEngineLifeCycle.STATE_STOPPED : {
                engine.stopComponent();
                engine.setEngineState(wantedState);
                break;
            }
            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }
}
