/*
 * Wraps an input connection as a policy element: its priority comes from the from-attribute, its
 * identity from the link, and its waiting count from the connection. onMessage hands control to
 * the engine to read, while getContextMessage and ackMessage pass straight to the connection.
 * setConnectionIn must be called before any connection method or lifecycle step, since only
 * initComponent checks for a missing connection. Each lifecycle method moves the connection to a
 * new state object through its current state.
 */
package org.ow2.odis.port;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.decoder.IDecoder;
import org.ow2.odis.engine.EngineIn;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionInitialized;
import org.ow2.odis.lifeCycle.connection.StateConnectionStarted;
import org.ow2.odis.lifeCycle.connection.StateConnectionStopped;
import org.ow2.odis.lifeCycle.connection.StateConnectionUnloaded;
import org.ow2.odis.model.FromAttribute;
import org.ow2.odis.policy.IPolicyElement;

public class PortIn implements IPolicyElement {
	private IConnectionIn connectionIn = null;
	private EngineIn engineIn = null;
	public final FromAttribute attribut;

	/** logger for this class and subclasses */
	static final Logger LOGGER = Monolog.initialize().getLogger(PortIn.class.getName());

	public PortIn(final FromAttribute pAttribut) {
		this.attribut = pAttribut;
	}

	/**
	 * Throws NullPointerException until setConnectionIn has been called.
	 */
	public int getPendingMessage() {
		return connectionIn.getPendingMessage();
	}

	public void onMessage () {
		this.engineIn.activeRead();
	}

	public ContextMessage getContextMessage() {
		return connectionIn.getContextMessage();
	}

	public void ackMessage(boolean pValue) {
		connectionIn.ackMessage(pValue);
	}

	/** compare PortIn, compare priority.
	 */
	public int compareTo (Object arg0) {
		// Orders by priority only: 3 against 1 gives 1, equal priorities give 0. The argument must
		// be a PortIn or a ClassCastException follows.
		int result = 0;
		PortIn link = (PortIn) arg0;
		int priority = this.getPriority();
		if (priority > link.getPriority()){
			result = 1;
		} else if (priority < link.getPriority()) {
			result = -1;
		}
		return result;
	}


	public void setEngine (final EngineIn pEngineIn) {
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG,"setEngine..In");
		}
		this.engineIn = pEngineIn;
	}

	public IDecoder getDecoder(){
		return attribut.getDecoderInstance();
	}
	public int getPriority() {
		return attribut.getPriority();
	}

	public String toString () {
		// The identity hash from Object tells apart ports that share a link.
		StringBuffer buf = new StringBuffer ("PortIn_");
		buf.append(this.attribut.getLink());
		buf.append("(");
		buf.append(super.hashCode());
		buf.append(")");
		return 	buf.toString();
	}

	public void initComponent () throws OdisConnectionException {
		if (connectionIn == null) {
			throw new OdisConnectionException("no connection available");
		} else {
			final AbstractConnectionState state = connectionIn.getConnectionState();
			// The move goes through the connection's current state, which may throw
			// OdisConnectionException to the caller.
			state.setLifeState(connectionIn,new StateConnectionInitialized());
		}
	}

	public void launchComponent () throws OdisConnectionException {
		final AbstractConnectionState state 	= connectionIn.getConnectionState();
		state.setLifeState(connectionIn,new StateConnectionStarted());
	}

	public void stopComponent () {
		final AbstractConnectionState state = connectionIn.getConnectionState();
		try {
			// Unlike init and launch, a failure here is logged rather than thrown, so callers
			// never see it.
			state.setLifeState(connectionIn,new StateConnectionStopped());
		} catch (OdisConnectionException e) {
			LOGGER.log(BasicLevel.ERROR, "Unexpected exception on stop portIn",e);

		}
	}

	public void unloadComponent () {
		final AbstractConnectionState state 	= connectionIn.getConnectionState();
		try {
			state.setLifeState(connectionIn,new StateConnectionUnloaded());
		} catch (OdisConnectionException e) {
			LOGGER.log(BasicLevel.ERROR, "Unexpected exception on unload portIn",e);
		}
	}


	/**
	 * Getter for the property ConnectionIn.
	 * @return Value of the property ConnectionIn.
	 */
	public IConnectionIn getConnectionIn() {
		return connectionIn;
	}

	/**
	 * Setter for the property ConnectionIn.
	 * @param connectionIn The new value of the property ConnectionIn.
	 */
	public void setConnectionIn(IConnectionIn connectionIn) {
		this.connectionIn = connectionIn;
	}

	/**
	 * Same value as the key PortFactory caches this port under.
	 */
	public String getId() {
		return attribut.getLink();
	}
}
