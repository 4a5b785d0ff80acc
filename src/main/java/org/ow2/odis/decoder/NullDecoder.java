/*
 * Decoder that discards every message: decode logs at debug level and returns a new empty list,
 * and getType reports java.lang.Object.
 */
package org.ow2.odis.decoder;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class NullDecoder implements IDecoder {
    
    final static Logger LOGGER = Monolog.initialize().getLogger(NullDecoder.class.getName());
    
    public NullDecoder() {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "create NullDecoder");
    }
    
    public List decode(byte[] bytes) {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "decoding msg");
        // A new list per call, so a caller adding to it affects no later result.
        ArrayList result = new ArrayList();
        return result;
    }
    
    public String getType() {
        return Object.class.getName();
    }
}
