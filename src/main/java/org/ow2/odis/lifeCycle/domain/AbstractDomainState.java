package org.ow2.odis.lifeCycle.domain;

import org.jdom.Element;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisDomainException;

/**
 * This class represents a state of the domain object.
 */
public abstract class AbstractDomainState {

    /**
     * Internal logger of Domain Component.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(AbstractDomainState.class.getName());

    /**
     * State of the domain.
     */
    protected int state;

    public final int getState() {
        return state;
    }

    public final String getStateName() {
        // Indexes IDomainLifeCycle.STATES_NAME by the state code, so state must be one of the
        // STATE_* constants from 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
        return IDomainLifeCycle.STATES_NAME[getState()];
    }

    /**
     * @param domain : domain object which represents the farm
     * @param wantedState : wantedState of domain object
     * @throws OdisDomainException : exception
     */
    public abstract void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException;

    /**
     * Default for every state except Initial: the three-argument form is refused. It logs at
     * FATAL, then invalidTreatment logs at ERROR and throws OdisDomainException, so the state
     * never changes.
     */
    public void setLifeState(IDomainLifeCycle domain, AbstractDomainState wantedState, Element attribute)
            throws OdisDomainException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("The domain state ");
        buffer.append(getStateName());
        buffer.append(" doesn't accept setLifeState with 3 parameters");
        LOGGER.log(BasicLevel.FATAL, buffer.toString());
        invalidTreatment(domain, wantedState);
    }

    /**
     * Log an error if a treatment was impossible.
     * 
     * @param domain :domain using the state pattern
     * @param wantedState :the wanted new state
     * @throws OdisDomainException : exception
     * 
     */
    public void invalidTreatment(IDomainLifeCycle domain, AbstractDomainState wantedState) throws OdisDomainException {
        StringBuffer buff = new StringBuffer(domain.getClass().getName());
        buff.append("  can not be set to ");
        buff.append(IDomainLifeCycle.STATES_NAME[wantedState.getState()]);
        buff.append(" from ");
        // The source state is read from the domain rather than from this object, so the message
        // names the state the domain currently holds.
        buff.append(IDomainLifeCycle.STATES_NAME[domain.getDomainState().getState()]);
        LOGGER.log(BasicLevel.ERROR, buff.toString());
        throw new OdisDomainException(buff.toString());
    }
}
