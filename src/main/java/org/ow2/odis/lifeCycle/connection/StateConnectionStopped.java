package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Class which defines the "stopped" state of the connection.
 * A connection is stopped if the connection is not working.
 * 
 */
public final class StateConnectionStopped extends AbstractConnectionState {
	/**
	 * Creates a connection defined by its stopped state.
	 */
	public StateConnectionStopped() {
		// A stopped connection cannot be restarted. It may only stay STOPPED or become UNLOADED.
		state = IConnectionLifeCycle.STATE_STOPPED;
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
		case IConnectionLifeCycle.STATE_UNLOADED:

			// unload component
			cnx.unloadComponent();
			cnx.setConnectionState(wantedState);

			AbstractConnectionAttribute attribute = cnx.getAttribute();
			// Unregistering MBean only if it is the last connection on the
			// node.
			if (attribute.getRegisterCount() == 1) {
				// MBean unregistration happens only when this is the last connection using the
				// attribute. A count of 3 drops to 2 with no unregistration, and a count of 1
				// unregisters and drops to 0.
				JMX.getInstance().unregisterMBean(attribute.getName(),
						attribute);
			}
			// Decreasing the number of connection
			attribute.decreaseRegisterCount();
			break;

		case IConnectionLifeCycle.STATE_STOPPED:
			break;

		case IConnectionLifeCycle.STATE_LOADED:
		case IConnectionLifeCycle.STATE_INITIALIZED:
		case IConnectionLifeCycle.STATE_STARTED:
		default:
			// Error
			invalidTraitement(cnx, wantedState);
			break;
		}
	}

}
