/*
 * Terminal engine state: no transition leaves it. A repeated request for UNLOADED is ignored, and
 * any other target, including a restart, is passed to invalidTreatment, which logs the error and
 * throws OdisEngineException.
 */
package org.ow2.odis.lifeCycle.engine;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisEngineException;

public final class StateEngineUnloaded extends AbstractEngineState {

    public StateEngineUnloaded() {
        state = IEngineLifeCycle.STATE_UNLOADED;
    }

    public void setLifeState(IEngineLifeCycle engine, AbstractEngineState wantedState) throws OdisEngineException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(engine.getClass().getName());
            buff.append(" setLifeState to ");
            buff.append(wantedState.getStateName());
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IEngineLifeCycle.STATE_UNLOADED : {
                break;
            }

            default : {
                invalidTreatment(engine, wantedState);
            }
        }
    }
}
