/*
 * Handles transitions out of the LOADED domain state. INITIALIZED calls initComponent and records
 * the wanted state only if that call succeeds. STOPPED is recorded directly without calling the
 * domain, and a request for LOADED does nothing. Other targets, such as STARTED or UNLOADED, are
 * rejected by invalidTreatment.
 */
package org.ow2.odis.lifeCycle.domain;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainLoaded extends AbstractDomainState {

    public StateDomainLoaded() {
        state = IDomainLifeCycle.STATE_LOADED;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IDomainLifeCycle.STATE_LOADED : {
                break;
            }
            case IDomainLifeCycle.STATE_INITIALIZED : {
                // If initialization fails, the domain is moved to a new STOPPED state rather than
                // left LOADED. The error is logged together with the exception, and the exception
                // is then rethrown. From STOPPED, only UNLOADED remains reachable.
                try {
                    domain.initComponent();
                    domain.setDomainState(wantedState);
                } catch (OdisDomainException e) {
                    LOGGER.log(BasicLevel.ERROR, "Unable to resolve dependency : ", e);
                    domain.setDomainState(new StateDomainStopped());
                    throw e;
                }
                break;
            }
            case IDomainLifeCycle.STATE_STOPPED : {
                domain.setDomainState(wantedState);
                break;
            }
            default : {
                invalidTreatment(domain, wantedState);
            }
        }
    }
}
