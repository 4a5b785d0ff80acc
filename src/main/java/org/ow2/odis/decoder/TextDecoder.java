/*
 * Decodes a message into the strings CodingDecoding.getString reads one after another from a
 * shared index, returning them in order; getType reports java.lang.String.
 */
package org.ow2.odis.decoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

public class TextDecoder implements IDecoder {
    
    final static Logger LOGGER = Monolog.initialize().getLogger(TextDecoder.class.getName());
    
    public TextDecoder() {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "create TextDecoder");
    }
    
    public List decode(byte[] bytes) {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "decoding msg");
        ArrayList result = new ArrayList();
        IntegerModif index = new IntegerModif(0);
        try {
            // Ends only if each getString call advances index; an encoding failure stops decoding
            // and returns the strings read so far.
            while(index.intValue() <bytes.length) {
                result.add(CodingDecoding.getString(bytes, index));
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(BasicLevel.ERROR, "encoding exception");
        }
        return result;
    }
    
    public String getType() {
        return String.class.getName();
    }
}
