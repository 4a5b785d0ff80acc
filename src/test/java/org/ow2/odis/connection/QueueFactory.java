package org.ow2.odis.connection;

import org.ow2.odis.connection.memory.MemoryFactory;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.MemoryConnectionAttribute;

/**
 * A connection type for the tests, declared by CONNECTIONS_FACTORY: a QUEUE link is an in-process
 * link whose two ends are those of a MEMORY link.
 */
public class QueueFactory extends AbstractConnectionfactory {

    /** The attribute of a QUEUE element: MEMORY settings, type QUEUE. */
    public static class QueueAttribute extends MemoryConnectionAttribute {
        public QueueAttribute(AbstractAttribute parent) {
            super(parent);
        }

        public String getTypeConnection() {
            return "QUEUE";
        }
    }

    protected String getTypeName() {
        return "QUEUE";
    }

    public IConnectionIn newConnectionIn(AbstractConnectionAttribute attribut) {
        return MemoryFactory.getInstance().newConnectionIn(attribut);
    }

    public IConnectionOut newConnectionOut(AbstractConnectionAttribute attribut) {
        return MemoryFactory.getInstance().newConnectionOut(attribut);
    }

    public AbstractConnectionAttribute newAttribute(AbstractAttribute parent) {
        return new QueueAttribute(parent);
    }
}
