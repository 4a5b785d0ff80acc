/*
 * Splits a message into ISO-8859-1 strings, each ended by a zero byte, and returns them in order;
 * getType reports java.lang.String.
 */
package org.ow2.odis.decoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.util.IntegerModif;

public class StringDecoder implements IDecoder {
    
    final static Logger LOGGER = Monolog.initialize().getLogger(StringDecoder.class.getName());
    
    public StringDecoder() {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "create StringDecoder");
    }
    
    public List decode(byte[] bytes) {
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, "decoding msg");
        ArrayList result = new ArrayList();
        IntegerModif index = new IntegerModif(0);
        try {
            // split the message on zero bytes, each chunk being one string
            int iIndexChaine = 0;
            // Sized to the whole message so no single chunk can overflow it; a fresh buffer is
            // allocated after each string.
            byte[] temp = new byte[bytes.length];
            while(index.intValue() <bytes.length) {
                
                temp[iIndexChaine] = bytes[index.intValue()];
                if(temp[iIndexChaine] == 0) {
                    // ISO-8859-1 maps one byte to one char, so cutting at iIndexChaine drops the
                    // terminator and the unused buffer tail.
                    String chaine = new String(temp,  "ISO-8859-1").substring(0, iIndexChaine);
                    
                    System.out.println("read :"+chaine);
                    result.add(chaine);
                    // Set to -1 so the increment below makes the next chunk start at slot 0. For
                    // bytes a,b,0,c,0 the result is [ab, c]; bytes after the last zero, as in
                    // a,0,b, are dropped.
                    iIndexChaine = -1;
                    temp = new byte[bytes.length];
                }
                index.setValue(index.intValue() + 1);
                iIndexChaine ++;
            }
            
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(BasicLevel.ERROR, "encoding exception: "+e.getMessage());
        }
        if(LOGGER.isLoggable(BasicLevel.DEBUG))
            LOGGER.log(BasicLevel.DEBUG, result.toString());
        return result;
    }
    
    public String getType() {
        return String.class.getName();
    }
}
