package org.ow2.odis.encoder;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.CodingDecoding;

/**
 * This class cast Object to String and appends a terminating zero byte to the Byte[]
 */
public class StringEncoder implements IEncoder {

    
    /**
     * the logger
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(StringEncoder.class.getName());

    /**
     * the constructor
     */
    public StringEncoder() {
    	if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		LOGGER.log(BasicLevel.DEBUG,"create StringEncoder");
    	}
    }

    /**
     * encode this object
     * 
     * @param object
     *                the object
     * @see org.ow2.odis.encoder.IEncoder#encode(java.lang.Object)
     */
    public byte[] encode(final Object object) {
    	 if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		 LOGGER.log(BasicLevel.DEBUG,"encoding msg");
    	 }
        byte[] result = null;
        // Two parts: the string's bytes, then a single zero byte, both passed to getLinearByte.
        // For "AB", the parts are {0x41, 0x42} and {0x00}.
        final byte[][] temp = new byte[2][];
        try {
            // A non-String input throws ClassCastException and a null input throws
            // NullPointerException. Both are logged, and the parts left unset stay null.
            // Characters outside ISO-8859-1 become '?'.
            temp[0] = ((String) object).getBytes("ISO-8859-1");
            temp[1] = new byte[1];
            temp[1][0] = 0;
        } catch (Exception e) {
        	LOGGER.log(BasicLevel.ERROR, new StringBuffer("Unable to encode ").append(object).toString());
            
        }
        result = CodingDecoding.getLinearByte(temp);
        return result;

    }

    /**
     * Return the type
     * 
     * @see org.ow2.odis.encoder.IEncoder#getType()
     */
    public String getType() {
        return String.class.getName();
    }

}
