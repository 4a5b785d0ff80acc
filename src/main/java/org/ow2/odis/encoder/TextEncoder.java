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
    static final Logger LOGGER = Monolog.initialize().getLogger((TextEncoder.textEncoderClass == null ? (TextEncoder.textEncoderClass = loadClass("org.ow2.odis.encoder.TextEncoder")) : TextEncoder.textEncoderClass).getName());

    static Class textEncoderClass;

    static Class loadClass(String x0)
    {
        try
        {
            return Class.forName(x0);
        }
        catch(ClassNotFoundException x1)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }
    }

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
            // Any object is accepted through toString(). A null object throws
            // NullPointerException, which is not caught here.
            result = CodingDecoding.stringToBytes(object.toString());
        } catch (final UnsupportedEncodingException e) {
        		// On an unsupported encoding, the method returns null after logging.
        		LOGGER.log(BasicLevel.ERROR, "encoding exception");
        }
        return result;
    }

    /**
     * The type
     */
    public String getType() {
        // Claims java.lang.String, the same type as StringEncoder, so only one of the two can be
        // registered in a factory.
        return (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName();
    }

    static Class stringClass;

}
