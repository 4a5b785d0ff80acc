/*
 * Encodes any object as text by taking its toString result and converting it through
 * CodingDecoding.stringToBytes. Its type is the java.lang.String class name, the same as
 * StringEncoder's, so only one of the two can be registered with the factory.
 */
package org.ow2.odis.encoder;

import java.io.UnsupportedEncodingException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.CodingDecoding;

/**
 * This class create the byte[] from the object the toString method
 * 
 *  
 */
public class TextEncoder implements IEncoder {

    /**
     * the logger
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(TextEncoder.class.getName());

    /**
     * the Constructor
     */
    public TextEncoder() {
    	if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		LOGGER.log(BasicLevel.DEBUG,"create TextEncoder");
    	}
    }

    /**
     * encode this object
     * 
     * @param object
     *                the object
     */
    public byte[] encode(final Object object) {
    	 if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		 LOGGER.log(BasicLevel.DEBUG,"encoding msg");
    	 }
        byte[] result = null;
        try {
            // A null object throws NullPointerException here, which is not caught; an
            // UnsupportedEncodingException from the conversion is logged and null is returned.
            result = CodingDecoding.stringToBytes(object.toString());
        } catch (final UnsupportedEncodingException e) {
        		LOGGER.log(BasicLevel.ERROR, "encoding exception");
        }
        return result;
    }

    /**
     * The type
     */
    public String getType() {
        return String.class.getName();
    }

}
