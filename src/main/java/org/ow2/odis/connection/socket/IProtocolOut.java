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
 * When a message is to send to the receiver, the method write is called.
 */
public interface IProtocolOut {

    /**
     * this method should send the message to the stream. 
     * @param is the input stream of the socket (ack).
     * @param os the output stream of the socket.
     * @param message the bytes to send.
     * @return <code>true</code> if the write operation complete
     * 			<code>false</code> otherwise.
     * @throws IOException in case of error
     */
    boolean write(InputStream is, OutputStream os,
            byte[] message) throws IOException;

    /**
     * @return <code>true</code> while messages can be written on the stream
     */
    boolean isStreamStillOpen();

    /**
     * the same copy of the attribute is given to the protocol class
     * in order to analyze and take decision about output stream.
     * 
     * @param cnxAttribut a copy of the socket configuration.
     */
    void setSocketCnxAttribut(SocketConnectionAttribute cnxAttribut);
}
