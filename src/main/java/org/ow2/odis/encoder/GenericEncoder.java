/*
 * Encodes any object by Java serialization into a byte array, then passes those bytes through
 * CodingDecoding.bytesToBytes before returning them. Its type is the java.lang.Object class name,
 * which EncoderFactory also uses as its fallback when no encoder is registered for a requested
 * type.
 */
package org.ow2.odis.encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.CodingDecoding;

/**
 * This encoder serializes the object and converts the resulting bytes.
 */
public class GenericEncoder implements IEncoder {

    /**
     * the logger
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(GenericEncoder.class.getName());

    /**
     * the constructor
     */
    public GenericEncoder() {
        // nothing to do
    }

    /**
     * encode this object
     * 
     * @param object
     *                the object
     */
    public byte[] encode(final Object object) {
        // Stays null if serialization fails, so callers get null rather than an exception; for
        // example, a non-Serializable object raises NotSerializableException, an IOException.
        byte[] result = null;
        try {
            byte[] temp = null;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectsStream = new ObjectOutputStream(
                    byteStream);
            objectsStream.writeObject(object);
            // Closing flushes the object stream's buffered data into byteStream, so the bytes must
            // be read only after this call.
            objectsStream.close();
            temp = byteStream.toByteArray();
            result = CodingDecoding.bytesToBytes(temp);
            temp = null;
            byteStream = null;
            objectsStream = null;
        } catch (final IOException e) {
            LOGGER.log(BasicLevel.ERROR, "unable to use GenericEncoder ", e);

        }
        catch (final RuntimeException e) {
        	  LOGGER.log(BasicLevel.ERROR, "unable to use GenericEncoder ", e);

        }
        return result;
    }

    /**
     * The type
     */
    public String getType() {
        return Object.class.getName();
    }

}
