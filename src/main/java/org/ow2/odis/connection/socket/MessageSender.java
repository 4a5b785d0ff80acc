package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageSender {
    /**
     * TCP/IP socket used by the current client
     */
    private Socket socket = null;

    private IProtocolOut protocol = null;

    // monolog
    final static Logger LOGGER = Monolog.initialize().getLogger(
      MessageSender.class.getName());

    /**
     * the sending flag 
     */
    public boolean stopSending = false;

    MessageSender(Socket pSocket) {
        socket = pSocket;
    }

    /**
     * This method is called by the connection out to send a message
     * on the socket stream with the protocol. On failure the socket
     * is closed.
     * @return <code>true</code> if the message has been written
     */
    public boolean send(byte[] msg) {
        // No socket or no protocol means the message is refused without any I/O; after a failed
        // send the socket is null, so later calls always return false here.
        if (socket == null || protocol == null) {
            return false;
        }

        try {
            try {
                // Streams are fetched again on each send; the protocol receives both, using the
                // input side for its ack.
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                // A protocol reporting its stream closed, or a write returning false, leads to the
                // socket being closed below.
                if (protocol.isStreamStillOpen()) {
                    if (protocol.write(is, os, msg)) {
                        // all went fine
                        return true;
                    }
                } else {
                    if (LOGGER.isLoggable(BasicLevel.WARN))
                        LOGGER.log(BasicLevel.WARN, "Stream is not still open ");
                }

            } catch (IOException e) {
                // $$$ is this log necessary ???
                LOGGER.log(BasicLevel.ERROR, "IOException on read protocol", e);
            }

            try {
                socket.close();
                // the closed socket is not used again
                socket = null;
            } catch (IOException e) {
                // $$$ is this log necessary ???
                LOGGER.log(BasicLevel.ERROR,
                        "IOException during closing connection", e);
                // the closed socket is not used again
                socket = null;
            }

        } catch (Exception e) {
            LOGGER.log(BasicLevel.ERROR, "Listen exception :", e);
        }

        LOGGER.log(BasicLevel.ERROR, "END LISTENING ");

        // Set on every failed send and never reset in this class.
        stopSending = true;
        return false;
    }

    public IProtocolOut getProtocol() {
        return protocol;
    }

    public void setProtocol(IProtocolOut protocol) {
        this.protocol = protocol;
    }

}
