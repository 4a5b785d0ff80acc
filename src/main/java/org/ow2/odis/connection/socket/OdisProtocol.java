/*
 * Frames each message as a 4-byte length followed by the payload, and acknowledges every received
 * frame with the single ANSWERS byte. write() sends a frame and blocks until that reply byte
 * arrives; read() on the peer consumes the frame and sends the reply. The configuration given
 * through setSocketCnxAttribut only serves to cap the length accepted by read().
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ow2.odis.model.SocketConnectionAttribute;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;
import org.ow2.odis.util.StreamReader;

public class OdisProtocol implements IProtocolIn, IProtocolOut {

    private final static byte ANSWERS = (byte) 64;

    private StreamReader reader = null;

    private SocketConnectionAttribute attribut = null;

    public OdisProtocol() {
        reader = new StreamReader();
    }

  
    /* (non-Javadoc)
     * @see org.ow2.odis.connection.socket.IProtocolIn#read(java.io.InputStream, java.io.OutputStream)
     */
    public byte[] read(InputStream is, OutputStream os)
            throws IOException {

        byte[] buffSize = reader.read(is, 4);
        IntegerModif offset = new IntegerModif(0);
        int size = CodingDecoding.getIntFrom4bytes(buffSize, offset);

        // A negative length or, when a byte capacity is set, a length above it throws before the
        // payload is read, which ends the listening thread; e.g. capacity 1000 and header 1500 are
        // refused.
        if (size < 0) {
            throw new IOException("invalid message length: " + size);
        }
        if (attribut != null && attribut.getSizeByteMax() > 0
                && attribut.getSizeByteMax() < size) {
            throw new IOException("message length " + size
                    + " exceeds the socket buffer capacity of "
                    + attribut.getSizeByteMax() + " bytes");
        }

        byte[] buff = reader.read(is, size);

        // The reply is written only after the whole payload has arrived.
        os.write(ANSWERS);

        return buff;
    }


    public boolean isStreamStillOpen() {
        return true;
    }

    public void setSocketCnxAttribut(SocketConnectionAttribute cnxAttribut) {
        attribut = cnxAttribut;
    }

  
    /* (non-Javadoc)
     * @see org.ow2.odis.connection.socket.IProtocolOut#write(java.io.InputStream, java.io.OutputStream, byte[])
     */
    public boolean write(InputStream is, OutputStream os,
            byte[] message) throws IOException {

        byte[] lengthbytes = CodingDecoding.intTo4Bytes(message.length);

        os.write(CodingDecoding.getLinearByte(new byte[][] { lengthbytes,
                message }));

        byte[] rep = reader.read(is, 1);
        // Any other reply byte makes the send count as failed, and MessageSender then closes its
        // socket.
        return rep[0] == ANSWERS;
    }

}
