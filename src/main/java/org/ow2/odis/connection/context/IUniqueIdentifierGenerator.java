package org.ow2.odis.connection.context;

/**
 * This interface has to been provided by class that want to set its own Unique identifier.
 *
 */

public interface IUniqueIdentifierGenerator {
    /**
     * Return an unique identifer.
     * @return an unique identifer
     */
    public String getUniqueId();
}
