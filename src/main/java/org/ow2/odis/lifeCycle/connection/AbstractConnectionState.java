package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Abstract class defining the present state of the connection.
 * 
 */

public abstract class AbstractConnectionState {

    /** Internal state of the object **/
    protected int state;

    /**
     * Gets the connection state.
     * 
     * @return the connection state.
     */
    public final int getState() {
        return state;
    }

    /**
     * Gets the name of the connection state.
     * 
     * @return the name of the connection state.
     */
    public final String getStateName() {
        // state must be 0 to 4. Any other value throws ArrayIndexOutOfBoundsException here.
        return IConnectionLifeCycle.STATES_NAME[getState()];
    }

    /**
     * Sets LifeCycle state.
     * 
     * @param cnx
     *            Connection object
     * @param wantedState
     *            Asked state of the connection
     * @throws OdisConnectionException
     *             if we could not change the state of the connection
     */
    public abstract void setLifeState(IConnectionLifeCycle cnx,
            AbstractConnectionState wantedState) throws OdisConnectionException;

    /**
     * Sets LifeCycle state.
     * 
     * @param cnx
     *            Connection object
     * @param wantedState
     *            Asked state of the connection
     * @param attribute
     *            attribute to update
     * @throws OdisConnectionException
     *             if we could not change the state of the connection
     */
    public void setLifeState(IConnectionLifeCycle cnx,
            AbstractConnectionState wantedState,
            AbstractConnectionAttribute attribute)
            throws OdisConnectionException {
        // Test the status if we ever want to change it
        if (wantedState.state != this.state) {
            // By default only a request for the current state is accepted, and it does nothing.
            // The attribute argument is not used here.
            invalidTraitement(cnx, wantedState);
        }
    }

    /**
     * Message of invalid processing.
     * 
     * @param cnx
     *            Connection object
     * @param wantedState
     *            Connection state
     * @throws OdisConnectionException
     *             if we could not change the state of the connection
     */
    public void invalidTraitement(IConnectionLifeCycle cnx,
            AbstractConnectionState wantedState)
            throws OdisConnectionException {
        // Always logs and throws after building the message. Callers never continue past it.
        StringBuffer buff = new StringBuffer(cnx.getClass().getName());
        // The attribute name is added only when present, so a connection without an attribute
        // still gets a message.
        if (cnx.getAttribute() != null) {
            buff.append(" \"");
            buff.append(cnx.getAttribute().getName());
            buff.append("\"");
        }
        buff.append("  can not be set to ");
        buff.append(IConnectionLifeCycle.STATES_NAME[wantedState.getState()]);
        buff.append(" from ");
        // The current state is read from the connection, not from this object, so the message
        // reflects what cnx holds.
        buff.append(IConnectionLifeCycle.STATES_NAME[cnx.getConnectionState()
                .getState()]);
        LOGGER.log(BasicLevel.ERROR, buff.toString());
        throw new OdisConnectionException(buff.toString());
    }

    /**
     * Logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(
            AbstractConnectionState.class.getName());

}
