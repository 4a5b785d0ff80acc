package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisConnectionException;

/**
 * Class defining the "unloaded" state of the connection.
 * An unloaded connection cannot move to any other state.
 *  
 */

public final class StateConnectionUnloaded extends AbstractConnectionState {
	/**
	 * Creates a connection defined by its unloaded state.
	 */
	public StateConnectionUnloaded() {
		// UNLOADED is terminal. Only a request for UNLOADED itself is accepted, and it does
		// nothing.
		state = IConnectionLifeCycle.STATE_UNLOADED;
	}

	/**
	 * Every target other than UNLOADED goes to invalidTraitement, which logs and throws
	 * OdisConnectionException.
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
		case IConnectionLifeCycle.STATE_UNLOADED:
			break;

		default:
			// Error
			invalidTraitement(cnx, wantedState);
			break;
		}
	}

}
