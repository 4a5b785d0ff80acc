package org.ow2.odis.lifeCycle.engine;

import org.ow2.odis.exception.OdisEngineException;

/**
 * Interface of the implementation for the Engine state patern.
 */
public interface IEngineLifeCycle {

    /** Engine is Loaded. */
    int STATE_LOADED = 0;

    /** Engine is Initialized. */
    int STATE_INITIALIZED = 1;

    /** Engine is Started. */
    int STATE_STARTED = 2;

    /** Engine is Suspended. */
    int STATE_SUSPENDED = 3;

    /** Engine is Stopped. */
    int STATE_STOPPED = 4;

    /** Engine is Unloaded. */
    int STATE_UNLOADED = 5;

    /** Name of the state for the Engine. */
    String[] STATE_NAMES = { "LOADED", "INITIALIZED", "STARTED", "SUSPENDED", "STOPPED", "UNLOADED" };

    /**
     * Return the current state of the engine.
     * 
     * @return EngineState : the current state of the engine
     **/
    AbstractEngineState getEngineState();

    /**
     * Change the engine current state.
     * 
     * @param es : the new engine state
     **/
    void setEngineState(AbstractEngineState es);

    /**
     * Initialize a component.
     * 
     * @throws OdisEngineException :
     *             exception
     **/

    void initComponent() throws OdisEngineException;

    /**
     * Launch a component.
     * 
     * @throws OdisEngineException :
     *             exception
     **/
    void launchComponent() throws OdisEngineException;

    /**
     * Relaunch a component.
     * 
     **/
    void reLaunchComponent();

    /**
     * Suspend a component.
     **/
    void suspendComponent();

    /**
     * Stop a component.
     * 
     * @throws OdisEngineException :
     *             exception
     **/
    void stopComponent() throws OdisEngineException;

    /**
     * Unload a component.
     * 
     * @throws OdisEngineException :
     *             exception
     **/
    void unloadComponent() throws OdisEngineException;
}
