/*
 * Handles transitions out of the STARTED domain state, where the only move allowed is to STOPPED.
 * A request for STARTED again does nothing, and any other target is rejected via invalidTreatment.
 */
package org.ow2.odis.lifeCycle.domain;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainStarted extends AbstractDomainState {

    public StateDomainStarted() {
        state = IDomainLifeCycle.STATE_STARTED;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IDomainLifeCycle.STATE_STARTED : {
                break;
            }
            // stopComponent runs first; if it throws, the domain stays STARTED and the exception
            // propagates to the caller.
            case IDomainLifeCycle.STATE_STOPPED : {
                domain.stopComponent();
                domain.setDomainState(wantedState);
                break;
            }
            default : {
                invalidTreatment(domain, wantedState);
            }
        }
    }
}
