package org.ow2.odis.connection.context;

import java.util.Date;

/**
 * Utilit classe to create Id.
 *
 */
public class DefaultUniqueIdGenerator implements IUniqueIdentifierGenerator {
    public static String idPrefix = new Date().toString();

    public static int idSuffix = 0;

    /**
     * Return an unique message Id.
     * @return an unique message Id.
     */
    public String getUniqueId() {
        // The counter is static, so every generator takes the class lock to move it.
        synchronized (DefaultUniqueIdGenerator.class) {
            idSuffix++;
            // The id is the class-load date text, then the current milliseconds, then the counter,
            // joined with no separator.
            return idPrefix + new Date().getTime() + idSuffix;
        }
    }
}
