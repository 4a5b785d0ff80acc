package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisConnectionException;

/**
 * Class defining the "initialized" state of the connection.
 * A connection is initialized if it has resolved its binding, and it is ready to start
 * the channel. 
 * 
 */

public final class StateConnectionInitialized extends AbstractConnectionState {

	/**
	 * Creates a connection defined by its initialized state.
	 */
	public StateConnectionInitialized() {
		// From INITIALIZED the allowed targets are STARTED, STOPPED, or staying INITIALIZED.
		// LOADED and UNLOADED are rejected.
		state = IConnectionLifeCycle.STATE_INITIALIZED;
	}

	/*
	 * @see
	 * org.ow2.odis.lifeCycle.connection.AbstractConnectionState#setLifeState(org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle
	 * , org.ow2.odis.lifeCycle.connection.AbstractConnectionState) Initialized state.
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
			try {
				cnx.launchComponent();
				// The state changes only after launchComponent succeeds.
				cnx.setConnectionState(wantedState);
			} catch (OdisConnectionException e) {
				StringBuffer buff = new StringBuffer(cnx.getClass().getName());
				buff.append("Unable to launch component");
				LOGGER.log(BasicLevel.ERROR, buff.toString());
				// On launch failure the component is stopped and marked STOPPED before the
				// exception is rethrown, so the connection is never left INITIALIZED with a
				// half-started component.
				cnx.stopComponent();
				cnx.setConnectionState(new StateConnectionStopped());
				throw e;
			}
			break;

		case IConnectionLifeCycle.STATE_INITIALIZED:
			break;

		case IConnectionLifeCycle.STATE_STOPPED:
			// The component is stopped before the state is recorded.
			cnx.stopComponent();
			cnx.setConnectionState(wantedState);
			break;

		default:
			// Error
			invalidTraitement(cnx, wantedState);
			break;
		}
	}

}
