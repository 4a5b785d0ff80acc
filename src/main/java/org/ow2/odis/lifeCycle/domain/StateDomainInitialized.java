/*
 * Handles transitions out of the INITIALIZED domain state. STOPPED calls stopComponent before
 * recording the new state. STARTED launches the component, records STARTED and then calls
 * invokeLater on the Domain singleton. A request for INITIALIZED does nothing, and any other
 * target, such as LOADED or UNLOADED, is rejected through invalidTreatment.
 */
package org.ow2.odis.lifeCycle.domain;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainInitialized extends AbstractDomainState {

    public StateDomainInitialized() {
        state = IDomainLifeCycle.STATE_INITIALIZED;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IDomainLifeCycle.STATE_INITIALIZED : {
                break;
            }
            case IDomainLifeCycle.STATE_STARTED : {
                // If launchComponent, the state change or invokeLater throws, the component is
                // stopped and a new STOPPED state replaces whatever was recorded, even STARTED,
                // before the same exception is rethrown.
                try {
                    domain.launchComponent();
                    domain.setDomainState(wantedState);
                    // invokeLater runs only after STARTED has been recorded on the domain.
                    Domain.getInstance().invokeLater();
                } catch (OdisDomainException e) {
                    StringBuffer buff = new StringBuffer(domain.getClass().getName());
                    buff.append("Unable to launch component");
                    LOGGER.log(BasicLevel.ERROR, buff.toString());
                    // If stopComponent itself throws, its exception replaces the launch failure
                    // and the domain is not moved to STOPPED.
                    domain.stopComponent();
                    domain.setDomainState(new StateDomainStopped());
                    throw e;
                }
                break;
            }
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
