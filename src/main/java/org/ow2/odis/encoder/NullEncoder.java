/*
 * Debug encoder that ignores its argument and returns the bytes of the fixed string "test" on
 * every call. Its type is the java.lang.Object class name, the same as GenericEncoder's, so the
 * factory throws if both are registered.
 */
package org.ow2.odis.encoder;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * This encoder is only for debug purpose
 * 
 *  
 */
public class NullEncoder implements IEncoder {

    /**
     * the logger
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(NullEncoder.class.getName());

    /**
     * the Constructor
     */
    public NullEncoder() {
    	if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		LOGGER.log(BasicLevel.DEBUG,"create NullEncoder");
    	}
    }

    /**
     * encode this object
     * 
     * @param object
     *                the object
     */
    public byte[] encode(final Object object) {
    	 // The warnings appear only when WARN is enabled; the returned bytes are the same either
    	 // way.
    	 if (LOGGER.isLoggable(BasicLevel.WARN)){
    		 LOGGER.log(BasicLevel.WARN,"encoding \"text\" string to a byte array just for debug purpose !!!");
    		 LOGGER.log(BasicLevel.WARN,"YOU SOULDN't USE THIS ENCODER");
    	 }
        byte[] result = "test".getBytes();

        return result;
    }

    /**
     * The type
     */
    public String getType() {
        return Object.class.getName();
    }

}
