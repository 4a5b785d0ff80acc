/*
 * Converts Cmd objects to and from a flat byte array. encode writes eight Cmd fields in a fixed
 * order, then the parameter count, then one key and value string per parameter, and lets
 * CodingDecoding.getLinearByte join the pieces. decode reads the same sequence back through one
 * IntegerModif cursor that every CodingDecoding getter advances, and builds one Cmd per record
 * until the buffer is used up. Nothing in the bytes names a field, so the order in encode and
 * decode must stay identical.
 */
package org.ow2.odis.model.cmd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.decoder.IDecoder;
import org.ow2.odis.encoder.IEncoder;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

/**
 * Encoder/Decoder for command informations coming from GUI for exemple.
 */
public class CmdEncoderDecoder implements IEncoder, IDecoder {
    private static final Logger LOGGER = Monolog.initialize().getLogger(CmdEncoderDecoder.class.getName());

    /**
     * {@inheritDoc} 
     */
    public byte[] encode(final Object object) {
        // The cast sits outside the try, so an argument that is not a Cmd throws
        // ClassCastException to the caller instead of being logged.
        final Cmd cmd = (Cmd) object;
        // Allocate space for params (2 * size because there are key and value
        // for each params)
        // + 9 for other attribute to write.
        final int nbrParams = cmd.getMapParams().size();
        // With 2 params the array has 9 + 4 = 13 slots: indexes 0 to 8 hold the fixed fields and
        // the count, and the pairs go to 9,10 and 11,12.
        final byte[][] value = new byte[9 + 2 * (nbrParams)][];
        try {
            value[0] = CodingDecoding.longTo8Bytes(cmd.getTime());
            value[1] = CodingDecoding.stringToBytes(cmd.getDomaine());
            value[2] = CodingDecoding.intTo4Bytes(cmd.getIdLocalization());
            value[3] = CodingDecoding.stringToBytes(cmd.getIdSender());
            value[4] = CodingDecoding.stringToBytes(cmd.getIdReceiver());
            value[5] = CodingDecoding.intTo4Bytes(cmd.getIdCmd());
            value[6] = CodingDecoding.intTo4Bytes(cmd.getCmd());
            value[7] = CodingDecoding.bytesToBytes(cmd.getByteBuffer());
            value[8] = CodingDecoding.intTo4Bytes(nbrParams);
            final Set setKey = cmd.getMapParams().keySet();
            // The keys are copied to an array so that index i picks a key and then its own value.
            // Their order follows the map's iteration, which is harmless because decode stores
            // each pair under its key.
            final Object[] keys = setKey.toArray();
            for (int i = 0; i < nbrParams; i++) {
                value[9 + 2 * i] = CodingDecoding.stringToBytes(keys[i].toString());
                value[9 + 2 * i + 1] = CodingDecoding.stringToBytes(
                        cmd.getMapParams().get(keys[i]));
            }

        } catch (final UnsupportedEncodingException e) {
            LOGGER.log(BasicLevel.ERROR, "UnsupportedEncodingException", e);
            // Any failure returns null rather than a partly filled buffer, so callers must handle
            // a null result.
            return null;
        } catch (final Exception e) {
            LOGGER.log(BasicLevel.ERROR, "Exception", e);
            return null;
        }
        // getLinearByte allocates correctly the result and puts in it all the
        // informations given in value.
        return CodingDecoding.getLinearByte(value);
    }

    /**
     * {@inheritDoc}
     * @see java.io.UnsupportedEncodingException
     */
    public List decode(final byte[] msg) {
        // Several commands may be packed back to back in one message; an empty array gives an
        // empty list.
        final List result = new ArrayList();
        // A index object that will help us to read the buffer(msg)
        final IntegerModif index = new IntegerModif(0);

        try {
            // The loop ends only when the cursor reaches the end of msg, which requires each
            // getter below to move the cursor past what it read.
            while (index.intValue() < msg.length) {
                // At the beggining of each command
                final Cmd cmd = new Cmd();

                // Get the informations
                cmd.setTime(CodingDecoding.getLongFrom8bytes(msg, index));
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("time :").append(cmd.getTime())
                            .toString());
                }

                cmd.setDomaine(CodingDecoding.getString(msg, index));
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("domaine :")
                            .append(cmd.getDomaine()).toString());
                }

                cmd.setIdLocalization(CodingDecoding.getIntFrom4bytes(msg, index));
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("id localisation :").append(
                            cmd.getIdLocalization()).toString());
                }

                cmd.setIdSender(CodingDecoding.getString(msg, index));
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER
                            .log(BasicLevel.DEBUG, new StringBuffer().append("id sender :").append(
                                    cmd.getIdSender()).toString());
                }

                cmd.setIdReceiver(CodingDecoding.getString(msg, index));
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("id receiver :").append(
                            cmd.getIdReceiver()).toString());
                }

                cmd.setIdCmd(CodingDecoding.getIntFrom4bytes(msg, index));

                cmd.setCmd(CodingDecoding.getIntFrom4bytes(msg, index));

                cmd.setByteBuffer(CodingDecoding.getBytesSecure(msg, index));

                final int nbrParams = CodingDecoding.getIntFrom4bytes(msg, index);
                // each key and value takes at least one byte of the message
                if (nbrParams < 0 || nbrParams > msg.length - index.intValue()) {
                    LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("invalid number of params :")
                            .append(nbrParams).toString());
                    // Breaking here drops the command being built, but the commands already added
                    // to result are still returned. For example, a count of 50 with 10 bytes left
                    // is rejected.
                    break;
                }
                for (int i = 0; i < nbrParams; i++) {
                    final String key = CodingDecoding.getString(msg, index);
                    final String param = CodingDecoding.getString(msg, index);
                    cmd.getMapParams().put(key, param);
                }
                // A Cmd is added only after all of its parameters have been read.
                result.add(cmd);
            }
        } catch (final UnsupportedEncodingException e) {
            // On this error the commands decoded before the failure are still returned.
            LOGGER.log(BasicLevel.ERROR, "UnsupportedEncodingException", e);
        }

        return result;
    }

    /**
     * {@inheritDoc} 
     */
    public String getType() {
        // Matches the class that encode casts to and decode creates.
        return Cmd.class.getName();
    }
}
