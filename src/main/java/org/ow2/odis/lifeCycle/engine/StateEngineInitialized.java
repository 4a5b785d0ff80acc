/*
 * Handles transitions out of the INITIALIZED engine state. STARTED calls launchComponent and
 * STOPPED calls stopComponent, and each records the wanted state only after its call returns, so
 * an OdisEngineException leaves the engine INITIALIZED. A request for INITIALIZED is a no-op.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineInitialized extends AbstractEngineState {

    public StateEngineInitialized() {
        state = IEngineLifeCycle.STATE_INITIALIZED;
    }

    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(engine.getClass().getName());
            buff.append(" setLifeState to ");
            buff.append(wantedState.getStateName());
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }

        switch (wantedState.getState()) {
            case IEngineLifeCycle.STATE_INITIALIZED : {
                break;
            }
            case IEngineLifeCycle.STATE_STARTED : {
                engine.launchComponent();
                engine.setEngineState(wantedState);
                break;
            }
            case IEngineLifeCycle.STATE_STOPPED : {
                engine.stopComponent();
                engine.setEngineState(wantedState);
                break;
            }
            // LOADED, SUSPENDED and UNLOADED end up here; invalidTreatment builds its message with
            // this state as the source and then throws.
            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }

}
