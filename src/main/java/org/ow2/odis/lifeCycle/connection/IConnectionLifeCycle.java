package org.ow2.odis.lifeCycle.connection;

import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * This interface sets connection states and specifies abstract methods to
 * manages them.
 * 
 * @see org.ow2.odis.lifeCycle
 * 
 */
public interface IConnectionLifeCycle {
	/** Loaded state. */
	static final int STATE_LOADED = 0;

	/** Initialized state. */
	static final int STATE_INITIALIZED = 1;

	/** Started state. */
	static final int STATE_STARTED = 2;
	
	/** Stopped state. */
	static final int STATE_STOPPED = 3;

	/** Unloaded state. */
	static final int STATE_UNLOADED = 4;

	/** Table of names of states. */
	static final String STATES_NAME[] = { "LOADED", // 0
			"INITIALIZED", // 1
			"STARTED", // 2
			"STOPPED",	//3
			"UNLOADED" // 4
	};

    /**
     * Gets the connection state.
     * 
     * @return the connection state.
     */
	AbstractConnectionState getConnectionState();

	/**
	 * Sets the connection state.
     * 
	 * @param state
	 *            the state of connection
	 */
	void setConnectionState(AbstractConnectionState state);

	/**
	 * Initializes the connection.
     * 
     * @throws OdisConnectionException
     *             if we could not change the state of the connection
	 */
	void initComponent() throws OdisConnectionException;

	/**
	 * Launch the connection.
     * 
     * @throws OdisConnectionException
     *             if we could not change the state of the connection
	 */
	void launchComponent() throws OdisConnectionException;

	/**
	 * Stops the connection.
	 */
	void stopComponent();

	/**
	 * Unloads the connection.
	 */
	void unloadComponent();

	/**
	 * Gets the attribute of the connection.
     * 
	 * @return the attribute of the connection.
	 */
	AbstractConnectionAttribute getAttribute();

}
