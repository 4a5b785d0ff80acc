package org.ow2.odis.lifeCycle.domain;

import org.jdom.Element;
import org.ow2.odis.exception.OdisDomainException;

/**
 * Contract driven by the domain state classes. Each state calls a *Component method first and
 * setDomainState after it, so a component method that throws leaves the state unchanged unless
 * that state rolls back itself.
 */
public interface IDomainLifeCycle {

    /** Domain is Initial. */
    int STATE_INITIAL = 0;

    /** Domain is Loaded. */
    int STATE_LOADED = 1;

    /** Domain is Initialized. */
    int STATE_INITIALIZED = 2;

    /** Domain is Started. */
    int STATE_STARTED = 3;

    /** Domain is Stopped. */
    int STATE_STOPPED = 4;

    /** Domain is Unloaded. */
    int STATE_UNLOADED = 5;

    /**
     * Indexed by the STATE_* codes, so the order must match them: STATES_NAME[3] is STARTED. A new
     * state needs both a constant and a name at the same index.
     */
    String[] STATES_NAME = { "INITIAL", "LOADED", "INITIALIZED", "STARTED", "STOPPED", "UNLOADED" };

    /**
     * Return the current state of the domain.
     *
     * @return DomainState : the current state of the domain
     **/
    AbstractDomainState getDomainState();

    /**
     * Change the domain current state.
     *
     * @param ds :
     *            the new domain state
     **/
    void setDomainState(AbstractDomainState ds);

    /**
     * Initialize a component.
     *
     * @throws OdisDomainException :
     *             exception
     **/
    void initComponent() throws OdisDomainException;

    /**
     * Launch a component.
     *
     * @throws OdisDomainException :
     *             exception
     **/
    void launchComponent() throws OdisDomainException;

    /**
     * Stop a component.
     *
     * @throws OdisDomainException :
     *             exception
     **/
    void stopComponent() throws OdisDomainException;

    /**
     * Unload a component.
     *
     * @throws OdisDomainException :
     *             exception
     **/
    void unloadComponent() throws OdisDomainException;

    /**
     * This method is called by the domain to create attribute.
     *
     * @param attribute :
     *            attribute for creation
     * @throws OdisDomainException :
     *             exception
     */
    void createAttribut(Element attribute) throws OdisDomainException;
}
