/*
 * Handles transition requests for a connection in the loaded state. Moving to initialized runs the
 * connection's initialization and counts it against its shared attribute. Moving to stopped or
 * unloaded only swaps the state object, and staying loaded does nothing.
 */
package org.ow2.odis.lifeCycle.connection;

import org.objectweb.util.monolog.api.BasicLevel;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Class defining the "loaded" state of the connection.
 * 
 */

public final class StateConnectionLoaded extends AbstractConnectionState {
    /**
     * Creates a connection defined by its loaded state.
     */
    public StateConnectionLoaded() {
        state = IConnectionLifeCycle.STATE_LOADED;
    }

    /**
     * {@inheritDoc}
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

        // State processing
        switch (wantedState.getState()) {
            // The state is swapped only after initComponent returns, so a failed initialization
            // never leaves the connection marked initialized.
            case IConnectionLifeCycle.STATE_INITIALIZED:

                try {
                    // Initialization of the connection
                    cnx.initComponent();
                    // Sets the new state
                    cnx.setConnectionState(wantedState);
                } catch (OdisConnectionException e) {
                    // Error during resolution of bindings
                    LOGGER
                            .log(BasicLevel.ERROR,
                                    "Unable to resolve dependency : ", e);
                    // Sets connection as stopped
                    cnx.setConnectionState(new StateConnectionStopped());
                    // The failure path sets stopped and rethrows before the registration below, so
                    // the attribute's count stays unchanged.
                    throw e;
                }

                // Connections sharing one attribute share its count. The first to initialize sees
                // 0, registers and makes it 1; a second sees 1, skips registration and makes it 2.
                AbstractConnectionAttribute attribute = cnx.getAttribute();
                // Registering MBean only for the first connection using this
                // attribute.
                if (attribute.getRegisterCount() == 0) {
                    JMX.getInstance().registerMBean(attribute.getName(),
                            attribute);
                }
                attribute.increaseRegisterCount();
                break;

            case IConnectionLifeCycle.STATE_LOADED:
                break;

            // No stopComponent call is made from this state, only the state swap.
            case IConnectionLifeCycle.STATE_STOPPED:
                cnx.setConnectionState(wantedState);
                break;

            // The attribute's register count is left as it is on this path.
            case IConnectionLifeCycle.STATE_UNLOADED:
                cnx.setConnectionState(wantedState);
                break;

            // STARTED and any other value land here; invalidTraitement logs an error and throws
            // OdisConnectionException.
            default:
                // Error
                invalidTraitement(cnx, wantedState);
                break;
        }
    }

}
