package org.ow2.odis.encoder;

/**
 * This interface is the one which is used to encode an object.
 * 
 *  
 */
public interface IEncoder {

    /**
     * encode this object
     * 
     * @param object
     *                the object
     */
    byte[] encode(Object object);
    
    /**
     * return the type encoded
     * 
     * @return
     * 		the type encoded     
     */
    String getType();
}
