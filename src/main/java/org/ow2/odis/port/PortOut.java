/*
 * Wraps an output connection as a policy element whose waiting count is read from the engine's
 * output buffer with the same id rather than from the connection. Messages go straight to the
 * connection, and context messages only when the connection was set through the contextual setter.
 * initComponent, launchComponent and stopComponent need a connection already set; unloadComponent
 * skips the step when none is. Each lifecycle step moves the connection to a new state object
 * through its current state.
 */
package org.ow2.odis.port;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.bufferOut.BufferOut;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionInitialized;
import org.ow2.odis.lifeCycle.connection.StateConnectionStarted;
import org.ow2.odis.lifeCycle.connection.StateConnectionStopped;
import org.ow2.odis.lifeCycle.connection.StateConnectionUnloaded;
import org.ow2.odis.model.ToAttribute;
import org.ow2.odis.policy.IPolicyElement;

public class PortOut implements IPolicyElement {
	/** logger for this class and subclasses */
	static final Logger LOGGER = Monolog.initialize().getLogger(PortOut.class.getName());
	private IConnectionOut connectionOut = null;
	private final EngineOut engineOut;
	private final ToAttribute attribut;	
	/**
	 * Set only by the contextual setConnectionOut and read by sendMessage(ContextMessage); a later
	 * plain setter call does not reset it.
	 */
	boolean isContextual = false;
	public PortOut(final ToAttribute pAttribut, final EngineOut pEngineOut) {
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG,"create PortOut");
		}
		this.attribut	= pAttribut;
		this.engineOut    = pEngineOut;
	}

	/**
	 * Fails with NullPointerException until a connection is set; the result is whatever the
	 * connection's send returns.
	 */
	public boolean sendMessage(byte[] msg ) {
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG,toString() + " sendMessage to connection ");
		}

		return connectionOut.send( msg);
	}

	public boolean sendMessage(ContextMessage msg) {
		// A non-contextual port logs an error and returns false instead of sending.
		if (this.isContextual) {
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG,toString() + " sendMessage (with Context) to connection");
			}
			return ((IContextualConnectionOut)connectionOut).send(msg);
		} else {
			LOGGER.log(BasicLevel.ERROR,"Non contextual " + toString() + " can't send a ContextMessage");
		}
		return false;
	}

	public void launchComponent () throws OdisConnectionException {
		final AbstractConnectionState state 	= connectionOut.getConnectionState();
		state.setLifeState(connectionOut,new StateConnectionStarted());
	}

	public int getPendingMessage() {
	    BufferOut bufferOut = null;
	    int result = 0;

		// The buffer is looked up by attribute id on every call; no buffer yet counts as 0 waiting
		// messages.
		bufferOut = engineOut.getBufferOutManager().getBufferOut(attribut.getId());
		if (bufferOut != null) {
			int count = bufferOut.getPendingMessage();
			result += count;
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
			{
			LOGGER.log(BasicLevel.DEBUG, "" + bufferOut.toString() + " have " + count + " pending message");
			}
		}
		if (LOGGER.isLoggable(BasicLevel.DEBUG))
		{
		LOGGER.log(BasicLevel.DEBUG,"PortOut  have " + result + " pending message");
		}
		return result;
	}
	/**
	 * Constant, so under the priority policy all output ports fall in group 0.
	 */
	public int getPriority() {
		return 0; // default priority
	}


	public ToAttribute getAttribut() {
		return attribut;
	}



	public void initComponent () throws OdisConnectionException {
		if (this.connectionOut == null) {
			throw new OdisConnectionException("no connection available");
		} else {
			final AbstractConnectionState state = connectionOut.getConnectionState();
			state.setLifeState(connectionOut,new StateConnectionInitialized());
		}
	}


	public void stopComponent () {
		final AbstractConnectionState state = connectionOut.getConnectionState();
		try {
			state.setLifeState(connectionOut,new StateConnectionStopped());
		} catch (OdisConnectionException e) {
			LOGGER.log(BasicLevel.ERROR, "Unexpected exception on stop portOut",e);
		}
	}

	public void unloadComponent () {
		if (connectionOut != null) {
			final AbstractConnectionState state 	= connectionOut.getConnectionState();
			try {
				state.setLifeState(connectionOut,new StateConnectionUnloaded());
			} catch (OdisConnectionException e) {
				LOGGER.log(BasicLevel.ERROR, "Unexpected exception on unload portOut",e);
			}
		}
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The label uses the link while getId uses the attribute id, so the two can differ.
		StringBuffer buf = new StringBuffer ("PortOut_");
		buf.append(this.attribut.getLink());
		buf.append("(");
		buf.append(super.hashCode());
		buf.append(")");
		return 	buf.toString();
	}

	/* (non-Javadoc)
	 * @see org.ow2.odis.policy.IPolicyElement#getId()
	 */
	public String getId() {		
		return this.attribut.getId();
	}


	public void setConnectionOut(IConnectionOut pConnectionOut) {
		this.connectionOut = pConnectionOut;
	}
	/**
	 * Java picks the overload from the argument's declared type: a contextual connection passed as
	 * IConnectionOut goes to the other setter and leaves isContextual false.
	 */
	public void setConnectionOut(IContextualConnectionOut pConnectionOut) {
		this.connectionOut = pConnectionOut;
		this.isContextual = true;
	}
	public boolean isContextual() {
		return this.isContextual;
	}

}
