/*
 * Handles transition requests for a started connection. Only stopping is allowed, and it calls
 * stopComponent before swapping in the stopped state. A request to stay started is a no-op, and
 * every other target is rejected.
 */
package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisConnectionException;

/**
 * Class defining the "started" state of the connection.
 * 
 */
public final class StateConnectionStarted extends AbstractConnectionState {
	/**
	 * Creates a connection defined by its started state.
	 */
	public StateConnectionStarted() {
		state = IConnectionLifeCycle.STATE_STARTED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.ow2.odis.lifeCycle.connection.AbstractConnectionState#setLifeState(org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle
	 * , org.ow2.odis.lifeCycle.connection.AbstractConnectionState)
	 */
	public void setLifeState(IConnectionLifeCycle cnx,
			AbstractConnectionState wantedState) throws OdisConnectionException {
		// TRACE
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			StringBuffer buff = new StringBuffer(cnx.getClass().getName());
			buff.append(" setState to ");
			buff
					.append(IConnectionLifeCycle.STATES_NAME[wantedState
							.getState()]);
			LOGGER.log(BasicLevel.DEBUG, buff.toString());
		}

		switch (wantedState.getState()) {
		case IConnectionLifeCycle.STATE_STARTED:
			break;

		// The stopped state is recorded only after stopComponent returns.
		case IConnectionLifeCycle.STATE_STOPPED:
			cnx.stopComponent();
			cnx.setConnectionState(wantedState);
			break;

		// Unloading is reached only through the stopped state, and loaded or initialized cannot be
		// re-entered; invalidTraitement logs and throws OdisConnectionException.
		case IConnectionLifeCycle.STATE_LOADED:
		case IConnectionLifeCycle.STATE_INITIALIZED:
		case IConnectionLifeCycle.STATE_UNLOADED:
		default:
			// Error
			invalidTraitement(cnx, wantedState);
			break;
		}
	}

}
