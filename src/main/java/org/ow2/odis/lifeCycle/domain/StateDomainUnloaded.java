/*
 * Terminal domain state. Once UNLOADED, the domain accepts only a repeated request for UNLOADED,
 * which does nothing, and rejects every other target through invalidTreatment, which logs the
 * error and throws OdisDomainException.
 */
package org.ow2.odis.lifeCycle.domain;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainUnloaded extends AbstractDomainState {

    public StateDomainUnloaded() {
        state = IDomainLifeCycle.STATE_UNLOADED;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IDomainLifeCycle.STATE_UNLOADED : {
                break;
            }
            default : {
                invalidTreatment(domain, wantedState);
            }
        }
    }
}
