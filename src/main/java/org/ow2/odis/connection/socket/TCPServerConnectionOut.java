/*
 * Publishes outgoing messages to every client that connects to a local TCP port. launchComponent
 * binds the server socket and starts the TCPServer thread, which accepts clients in a loop, wraps
 * each in a MessageSender and appends it to lsSenders; send broadcasts a message over that list
 * and drops clients whose send fails. Both threads lock this object around lsSenders, and
 * attribut's connection count rises on each accept and falls on each drop. stopComponent ends the
 * loop by clearing running and closing the server socket.
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.SocketConnectionAttribute;

public class TCPServerConnectionOut extends AbstractTCPConnectionOut {

    boolean end = false;

    final static Logger LOGGER = Monolog.initialize().getLogger(TCPServerConnectionOut.class.getName());

    private TCPServer tcpServer;

    /**
     * Checked by the accept loop before each accept; cleared by stopComponent or setRunning to
     * stop it.
     */
    boolean running = true;

    /**
     * MessageSender instances for connected clients, touched only while holding this object's
     * lock.
     */
    List lsSenders = new ArrayList();

    public TCPServerConnectionOut(SocketConnectionAttribute pAttribut) {
        super(pAttribut);

        if (LOGGER.isLoggable(BasicLevel.DEBUG)) LOGGER.log(BasicLevel.DEBUG, "Create " + TCPServerConnectionOut.class.getName());
    }

    public synchronized void start() {

    }

    public void setRunning(boolean pRunning) {
        running = pRunning;
    }

    public void launchComponent() throws OdisConnectionException {
        tcpServer = new TCPServer();
        tcpServer.init();
        tcpServer.start();
    }

    /**
     * Sends only when at least getMinClient clients are connected, and returns whether that many
     * remain afterwards. With a minimum of 2 and three clients of which one fails, the failed one
     * is removed and the call returns true; with one client, nothing is sent and it returns false.
     */
    public synchronized boolean send(byte[] pMsg) {
        List clientDeconnected = new ArrayList();
        Iterator itClient = lsSenders.iterator();
        boolean resultSending = true;
        if (lsSenders.size() >= attribut.getMinClient()) {
            while (itClient.hasNext()) {
                MessageSender client = (MessageSender) itClient.next();
                // Clients flagged stopSending stay in the list but receive nothing.
                if (!client.stopSending) {
                    boolean result = client.send(pMsg);
                    if (!result) {
                        clientDeconnected.add(client);
                    }
                }
            }
            // Failed clients are removed after the loop, since removing from the list while
            // itClient walks it would make the next call to next throw
            // ConcurrentModificationException.
            Iterator itClientDeconnected = clientDeconnected.iterator();
            while (itClientDeconnected.hasNext()) {
                lsSenders.remove(itClientDeconnected.next());
                attribut.incNumberConnection(-1);
            }
        }
        resultSending = lsSenders.size() >= attribut.getMinClient();

        return resultSending;
    }

    public void stopComponent() {
        running = false;
        // null when the connection was initialized but never launched
        if (tcpServer == null) {
            return;
        }
        // Closing the socket makes a blocked accept throw, which ends the loop in run.
        tcpServer.interrupt();
        try {
            ServerSocket server = tcpServer.socketServer;
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            LOGGER.log(BasicLevel.DEBUG, "Closing socket failed...");
        }
    }

    class TCPServer extends Thread {

        private ServerSocket socketServer;

        public TCPServer() {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) LOGGER.log(BasicLevel.DEBUG, "Create TCPServer (TCPServerConnectionOut");
        }

        public void init() throws OdisConnectionException {
            try {
                // Binds here, before the thread starts, so a port already in use surfaces as
                // OdisConnectionException from launchComponent.
                socketServer = new ServerSocket(attribut.getPort());
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) LOGGER.log(BasicLevel.DEBUG, "create ServerSocket on port " + attribut.getPort());
            } catch (IOException e) {
                LOGGER.log(BasicLevel.ERROR, "Unable to create ServerSocket on port " + attribut.getPort(), e);
                throw new OdisConnectionException("Unable to create ServerSocket on port " + attribut.getPort(), e);
            }
        }

        public void run() {
            try {
                while (running) {
                    // wait new connection
                    if (LOGGER.isLoggable(BasicLevel.INFO)) LOGGER.log(BasicLevel.INFO, "server wait new connection");
                    Socket socket;
                    socket = socketServer.accept();
                    // Reads on the client socket time out after getTimeOut milliseconds; zero
                    // means no timeout.
                    socket.setSoTimeout(attribut.getTimeOut());
                    attribut.incNumberConnection(1);
                    if (LOGGER.isLoggable(BasicLevel.INFO)) LOGGER.log(BasicLevel.INFO, "server accept new connection");
                    MessageSender sender = new MessageSender(socket);
                    try {
                        sender.setProtocol(attribut.createProtocolOutInstance());
                    } catch (OdisAttributeException e) {
                        // Wrapping ends the accept loop: the catch below logs it and the server
                        // socket is closed.
                        throw new RuntimeException(e);
                    }
                    // under the lock of send, which iterates the list
                    synchronized (TCPServerConnectionOut.this) {
                        lsSenders.add(sender);
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.log(BasicLevel.ERROR, "RuntimeException", e);
            } catch (IOException e) {
                LOGGER.log(BasicLevel.ERROR, "IOException", e);
            }

            // Runs however the loop ends, so the port is released.
            try {
                socketServer.close();
            } catch (IOException e) {
                LOGGER.log(BasicLevel.WARN, "Exception on socketServer close", e);
            }
        }
    }

}
