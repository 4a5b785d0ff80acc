/*
 * Runs one thread per socket that reads messages through the protocol and hands each non-empty
 * one, with the remote host's context, to the incoming connection buffer. setSocket and
 * setProtocol must be called before start(), because run() reads the socket, the context and the
 * protocol. While the thread runs, the connection count on the configuration is raised by one; it
 * is lowered again once the read loop has ended and the socket has been closed.
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;

public class MessageListener extends Thread {

    /**
     * TCP/IP socket used by the current client
     */
    Socket socket = null;

    private IProtocolIn inProtocol = null;

    // monolog
    final static Logger LOGGER = Monolog.initialize().getLogger(
      MessageListener.class.getName());

    /**
     * the listenning flag 
     */
    public boolean stopListening = false;

    /**
     * reference to the server implementation. 
     */
    private AbstractTCPConnectionIn server = null;

    /**
     * store information about the remote 
     * host using the socket.
     */
    Context context;

    MessageListener(AbstractTCPConnectionIn pServer) {
        super("TCPClientListener");
        server = pServer;
    }

    /**
     * reads the messages from the socket stream with the protocol
     * and hands them to the server, until the stream is closed.
     */
    public void run() {
        // Balanced by the decrement at the end of run(), which any Exception from the read loop or
        // from closing the socket still reaches.
        server.attribut.incNumberConnection(1);

        try {
            try {
                InputStream is = getSocket().getInputStream();
                OutputStream os = getSocket().getOutputStream();

                // With protocols whose isStreamStillOpen() always returns true, the loop only ends
                // through one of the exceptions caught below.
                while (inProtocol.isStreamStillOpen()) {

                    byte[] msg = inProtocol.read(is, os);
                    
                    if (msg.length != 0) {
                        // May block inside addMessage while the buffer is full, until a consumer
                        // acknowledges a message; an interrupt during that wait ends the loop.
                        server.addMessage(msg, context);

                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG,
                                    "Normal message read on socket //"
                                            + this.hashCode());
                        }
                    } else {
                        // An empty array means the protocol had no complete message yet; it is
                        // dropped and logged together with the socket read timeout.
                        LOGGER.log(BasicLevel.ERROR,
                                "Zero length message read on socket - ignoring //"
                                        + this.hashCode());
                        LOGGER.log(BasicLevel.ERROR, "Timeout was "
                                + socket.getSoTimeout());
                    }
                }
            } catch (IOException e) {
                // $$$ is this log necessary ???
                LOGGER.log(BasicLevel.ERROR, "IOException on read protocol", e);
            } catch (InterruptedException ie) {
                LOGGER.log(BasicLevel.INFO,
                        "interrupt exception during read protocol");
            } catch (RuntimeException e) {
                LOGGER.log(BasicLevel.ERROR, "Listen exception :", e);
            }

            try {
                // Reached after an IOException, an interrupt or a RuntimeException ends the read
                // loop.
                socket.close();
            } catch (IOException e) {
                // $$$ is this log necessary ???
                LOGGER.log(BasicLevel.ERROR,
                        "IOException during closing connection", e);
            }

        } catch (RuntimeException e) {
            LOGGER.log(BasicLevel.ERROR, "Listen exception :", e);
        }

        LOGGER.log(BasicLevel.ERROR, "END LISTENING //" +
                this.hashCode());

        stopListening = true;
        server.attribut.incNumberConnection(-1);
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket pSocket) {
        socket = pSocket;
        // Context holds the remote address as InetAddress.toString() gives it and the remote port
        // as a string, e.g. port 4321 becomes "4321".
        context = new Context(socket.getInetAddress().toString(), "" +
                socket.getPort());
    }
    
    public void setProtocol(IProtocolIn protocole) {
        inProtocol = protocole;
    }

}
