/*
 * Builds the BufferListObject entries that BufferInManager creates in init() and then uses in
 * synchronizeData, one per accepted message with the objects extracted from it.
 */
package org.ow2.odis.bufferIn;

import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;

/**
 * factory for generating BufferListObject
 * 
 */
public class BufferListObjectFactory {

    static final Logger LOGGER = Monolog.initialize().getLogger(BufferListObjectFactory.class.getName());

    /**
     * constructor
     * 
     */
    public BufferListObjectFactory() {
        // The constructor only logs, since the factory keeps no state.
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "create a Synchronized ObjectFactory");
        }
    }

    /**
     * get a new synchronized object
     * 
     * @return the new BufferListObject
     */
    public BufferListObject getObject(final String identity, final byte[] msg, final List objects, final Context context) {
        // Each call returns a new entry, whose synchronized view still writes through to the
        // caller's list when objects are released.
        return new BufferListObject(identity, msg, objects, context);
    }

}
