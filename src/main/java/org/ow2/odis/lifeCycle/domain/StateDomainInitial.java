/*
 * Handles requests to move a domain out of the INITIAL state. The two-argument setLifeState treats
 * a request for INITIAL as a no-op, records STOPPED without calling the domain, or unloads the
 * component before recording UNLOADED; any other target goes to invalidTreatment, which logs and
 * throws OdisDomainException. The three-argument overload is the only path to LOADED: it passes
 * the XML element to createAttribut first and records LOADED only if that call returns normally.
 */
package org.ow2.odis.lifeCycle.domain;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisDomainException;

public final class StateDomainInitial extends AbstractDomainState {

  
    /**
     * The default constructor.
     * 
     */
    
    public StateDomainInitial() {
        state = IDomainLifeCycle.STATE_INITIAL;
    }

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        switch (wantedState.getState()) {

            // Asking for the current state changes nothing and calls nothing on the domain.
            case IDomainLifeCycle.STATE_INITIAL : {
                break;
            }
            case IDomainLifeCycle.STATE_STOPPED : {
                domain.setDomainState(wantedState);
                break;
            }
            // unloadComponent runs before the state is recorded, so if it throws, the domain stays
            // INITIAL and the exception reaches the caller.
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

    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState, Element element)
            throws OdisDomainException {
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            StringBuffer buff = new StringBuffer(domain.getClass().getName());
            buff.append(" setState to ");
            buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
            LOGGER.log(BasicLevel.DEBUG, buff.toString());
        }
        // If createAttribut throws, the domain stays INITIAL; any target other than LOADED, even
        // INITIAL, is rejected by this overload.
        if (wantedState.getState() == IDomainLifeCycle.STATE_LOADED) {
            domain.createAttribut(element);
            domain.setDomainState(wantedState);
        } else {
            invalidTreatment(domain, wantedState);
        }
    }
}
