package org.ow2.odis.engine;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.lifeCycle.engine.AbstractEngineState;
import org.ow2.odis.lifeCycle.engine.IEngineLifeCycle;
import org.ow2.odis.lifeCycle.engine.StateEngineLoaded;
import org.ow2.odis.node.Node;

/**
 * Defines an abstract class for Engine In and Engine Out. Includes :
 * <UL>
 * <LI>Management of the State pattern.</LI>
 * </UL>
 */
public abstract class AbstractEngine extends Thread implements
        IEngineLifeCycle {

    /**
     * The logger of this class.
     */
    static final Logger LOGGER_ABSTRACT_ENGINE = Monolog
            .initialize().getLogger(AbstractEngine.class.getName());

    /**
     * Line Separator.
     */
    static final String EOL = System.getProperty("line.separator");

    /**
     * Related ODIS node instance.
     */
    protected final Node node;

    /**
     * The engine state
     */
    protected AbstractEngineState engineState = new StateEngineLoaded();

    /**
     * This is the state other threads ask for, kept apart from engineState, which is the state the
     * engine is actually in. EngineIn.run keeps looping until this reaches id 4 (stopped).
     */
    protected AbstractEngineState wantedState = new StateEngineLoaded();

    /**
     * Default constructor.
     * 
     * @param threadName
     *            Name of this thread.
     * @param pNode
     *            Related ODIS node instance.
     */
    public AbstractEngine(final String threadName, final Node pNode) {
        super(threadName);
        this.node = pNode;
    }

    /**
     * Return the engineState value.
     * 
     * @return Returns the engineState.
     */
    public AbstractEngineState getEngineState() {
        return this.engineState;
    }

    /**
     * Sets the engineState value.
     * 
     * @param state
     *            The engineState to set.
     */
    public void setEngineState(final AbstractEngineState state) {
        // The state is stored before logging, so the log line shows the new state. When INFO is
        // enabled, state must not be null, because getStateName() is called on it.
        this.engineState = state;
        if (LOGGER_ABSTRACT_ENGINE.isLoggable(BasicLevel.INFO)) {
            final StringBuffer buffer = new StringBuffer(toString());
            buffer.append(" set to ").append(state.getStateName());
            LOGGER_ABSTRACT_ENGINE.log(BasicLevel.INFO, buffer.toString());
        }
    }

    /**
     * Returns a reference on node.
     * 
     * @return The node.
     */
    public Node getNode() {
        return this.node;
    }
}
