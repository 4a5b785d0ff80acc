/*
 * Handles transitions out of the LOADED engine state. INITIALIZED runs initComponent and records
 * the wanted state on success. STOPPED is recorded directly without calling the engine, and a
 * request for LOADED does nothing. All other targets are rejected by invalidTreatment.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineLoaded extends AbstractEngineState {

    public StateEngineLoaded() {
        state = IEngineLifeCycle.STATE_LOADED;
    }

    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(engine.getClass().getName());
            buff.append(" setLifeState to ");
            buff.append(wantedState.getStateName());
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }

        switch (wantedState.getState()) {
            case IEngineLifeCycle.STATE_LOADED : {
                break;
            }
            case IEngineLifeCycle.STATE_INITIALIZED : {
                // If initialization fails, the engine is moved to a new STOPPED state, from which
                // it can still be unloaded, and the original exception is rethrown. The log line
                // here does not carry the exception.
                try {
                    engine.initComponent();
                    engine.setEngineState(wantedState);
                } catch (OdisEngineException e) {
                    LOGGER.log(BasicLevel.ERROR, "Unable to initialize the engine");
                    engine.setEngineState(new StateEngineStopped());
                    throw e;
                }
                break;
            }
            case IEngineLifeCycle.STATE_STOPPED : {
                engine.setEngineState(wantedState);
                break;
            }
            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }
}
