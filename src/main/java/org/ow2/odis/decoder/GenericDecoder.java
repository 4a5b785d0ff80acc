/*
 * Decodes a message made of chunks read one after another by CodingDecoding.getBytesSecure, each
 * holding one Java-serialized object, into the list of those objects in order. A shared
 * IntegerModif index carries the read position between calls.
 */
package org.ow2.odis.decoder;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

public class GenericDecoder implements IDecoder {
    
    final static Logger LOGGER = Monolog.initialize().getLogger(GenericDecoder.class.getName());
    
    public List decode(byte[] msg) {
        ArrayList result = new ArrayList();
        IntegerModif index = new IntegerModif(0);
        
        
        try {
            // The loop ends only if getBytesSecure moves index forward on each call.
            while(index.intValue() <msg.length) {
                byte[] temp = CodingDecoding.getBytesSecure(msg, index);
                // Empty chunks yield no object and are skipped.
                if(temp.length > 0) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(temp);
                    ObjectInputStream objectStream = null;
                    Object object = null;
                    try {
                        // A chunk that fails to deserialize is logged and dropped, and decoding
                        // goes on with the next chunk, so the list can be shorter than the chunk
                        // count.
                        objectStream = new ObjectInputStream(
                                byteStream);
                        object = objectStream.readObject();
                        objectStream.close();
                        result.add(object);
                        object = null;
                        objectStream = null;
                        byteStream = null;
                    } catch (EOFException e) {
                        LOGGER.log(BasicLevel.ERROR, "EOFException", e);
                    } catch (StreamCorruptedException e) {
                        LOGGER.log(BasicLevel.ERROR, "StreamCorruptedException", e);
                    } catch (IOException e) {
                        LOGGER.log(BasicLevel.ERROR, "IOException", e);
                    } catch (ClassNotFoundException e) {
                        LOGGER.log(BasicLevel.ERROR, "ClassNotFoundException", e);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure stops decoding; the objects read before it are still returned.
            LOGGER.log(BasicLevel.ERROR, "UnsupportedEncodingException", e);
        }
        return result;
    }
    
    /**
     * Declares the element type as java.lang.Object, since any serializable class may come out.
     */
    public String getType() {
        return Object.class.getName();
    }
    
    
}
