/*
 * Handles transitions out of the STOPPED domain state, which leads only to UNLOADED. Other states
 * reach STOPPED both through normal stop requests and through the failure paths of LOADED and
 * INITIALIZED.
 */
package org.ow2.odis.lifeCycle.domain;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainStopped extends AbstractDomainState {

  
    /**
     * The default constructor.
     * 
     */
    
    public StateDomainStopped() {
        state = IDomainLifeCycle.STATE_STOPPED;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {
            case IDomainLifeCycle.STATE_STOPPED : {
                break;
            }
            // The component is unloaded before UNLOADED is recorded, so a failing unload leaves
            // the domain STOPPED, and the same transition can be requested again.
            case IDomainLifeCycle.STATE_UNLOADED : {
                domain.unloadComponent();
                domain.setDomainState(wantedState);
                break;
            }
            default : {
                invalidTreatment(domain, wantedState);
            }
        }
    }
}
