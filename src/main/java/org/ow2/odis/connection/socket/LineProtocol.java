/*
 * Frames messages as text lines: read() returns one line of the incoming stream per call,
 * converted to bytes, and write() turns a byte message into one or more strings, each sent in the
 * encoding and ended by '\n'. The same instance serves both directions, and the readers built on
 * the first read() stay bound to that first input stream. The socket configuration handed in is
 * ignored.
 */
package org.ow2.odis.connection.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.model.SocketConnectionAttribute;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

public class LineProtocol implements IProtocolIn, IProtocolOut {

    private static final String CST_UTF_8 = "UTF-8";

    private String encoding = CST_UTF_8;

    private InputStreamReader streamReader = null;

    private BufferedReader bufferReader = null;


    /**
     * Always true, so a listening thread stops only when read() throws, for instance at end of
     * stream.
     */
    public boolean isStreamStillOpen(){
        return true;
    }

    public byte[] read(InputStream is, OutputStream os)
            throws IOException {

       
        // The readers are created once, on the first call, with a one-character buffer; a later
        // call with another stream still reads from the first one.
        if (streamReader == null) {
            streamReader = new InputStreamReader(is, encoding);
            bufferReader = new BufferedReader(streamReader, 1);
        }

        String buffer = bufferReader.readLine();
        // End of stream ends the listening thread, which then closes its socket; an empty line is
        // an empty-string message.
        if (buffer == null) {
            throw new IOException("end of stream");
        }

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "read message: " + buffer);
        }

        return CodingDecoding.stringToBytes(buffer);
    }


    public boolean write(InputStream is, OutputStream os,
            byte[] message) throws IOException {

        IntegerModif index = new IntegerModif(0);

        // The loop ends only once getString has moved index to or past the end of message; each
        // pass writes one line.
        while (index.intValue() < message.length) {
            String sbuffer = CodingDecoding.getString(message, index);

            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, "writing message:" + message);
            }

            os.write(sbuffer.getBytes(encoding));

            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, "writing \\n");
            }

            os.write('\n'); // each line ends with '\n'
        }
        return true;
    }


    /**
     * @param pCnxAttribut
     *            is never used
     */
    public void setSocketCnxAttribut(SocketConnectionAttribute pCnxAttribut) {
        // Nothing to do here
    }

    // Monolog
    final static Logger LOGGER = Monolog.initialize().getLogger(
      LineProtocol.class.getName());
}
