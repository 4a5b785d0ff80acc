package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ow2.odis.model.SocketConnectionAttribute;

/**
 * this interface is provided to enable developpers to manage
 * their own protocol on the socket. The methods provides an
 * access to the streams and the current socket configuration.
 * 
 * At each iteration of the read thread, the method read is called.
 * Until a complete message has been read, it returns an empty array.
 * If the stream has been closed (for any reason), it raises an 
 * exception, so that the thread exits.
 */
public interface IProtocolIn {

    /**
     * this method should return the content of the message read
     * on the stream. If no message has been received, or if the
     * message is still in progress, this method should return 
     * an array of length zero. If an exception is raised, then
     * the listening thread exits.
     * 
     * @param is
     *            corresponds to the input stream on the socket
     * @param os
     *            output stream of the socket (ack)
     * @throws IOException
     *             in case of error
     * @return the contents (byte array) of the message read
     */
    byte[] read(InputStream is, OutputStream os)
            throws IOException;

    /**
     * @return <code>true</code> while the listening thread should keep reading
     */
    boolean isStreamStillOpen();

    /**
     * the same copy of the attribute is given to the protocol class
     * in order to analyze and take decision about input stream.
     * 
     * @param cnxAttribut a copy of the socket configuration.
     */
    void setSocketCnxAttribut(SocketConnectionAttribute cnxAttribut);
}
