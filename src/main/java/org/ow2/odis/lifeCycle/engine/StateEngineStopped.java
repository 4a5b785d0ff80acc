/*
 * Handles transitions out of the STOPPED engine state, which leads only to UNLOADED.
 * unloadComponent runs before UNLOADED is recorded, so if it throws, the engine stays STOPPED. A
 * request for STOPPED does nothing, and every other target goes to invalidTreatment, which logs
 * and throws OdisEngineException.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineStopped extends AbstractEngineState {

    public StateEngineStopped() {
        state = IEngineLifeCycle.STATE_STOPPED;
    }

    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(engine.getClass().getName());
            buff.append(" setLifeState to ");
            buff.append(wantedState.getStateName());
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IEngineLifeCycle.STATE_STOPPED : {
                break;
            }
            case IEngineLifeCycle.STATE_UNLOADED : {
                engine.unloadComponent();
                engine.setEngineState(wantedState);
                break;
            }
            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }
}
