/*
 * Accepts inbound TCP connections on the configured port and gives each accepted socket its own
 * MessageListener with a new inbound protocol instance. launchComponent binds the server socket on
 * the caller's thread, then starts the accept loop on a separate thread. stopComponent clears the
 * shared running flag and closes the server socket, which ends the loop.
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.SocketConnectionAttribute;

public  class TCPServerConnectionIn extends  AbstractTCPConnectionIn {
    static final Logger  LOGGER = Monolog.initialize().getLogger(TCPServerConnectionIn.class.getName()) ;

    /**
     * Bound by TCPServerSocket.init and shared with stopComponent, which closes it to unblock
     * accept.
     */
    private ServerSocket srv  ;
    private  TCPServerSocket tcpServer ;

    boolean running = true ;
    
    public TCPServerConnectionIn(SocketConnectionAttribute attribute)
    {
        super(attribute) ;
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG,  "Create TCPServerConnection");
        }
    }

    /**
     * init binds before the thread starts. A bind failure is thrown, so the thread is not started.
     */
    public void launchComponent() throws OdisConnectionException {
        tcpServer= new TCPServerSocket() ;
        tcpServer.init();
        tcpServer.start();
    }



    public void stopComponent() {
        running = false ;
        // null when the connection was initialized but never launched
        if (tcpServer != null) {
            // Interrupting does not unblock ServerSocket.accept. Closing srv below is what makes
            // it throw and end the loop.
            tcpServer.interrupt();
        }
        try {
            // Only the server socket is closed here. Connections already accepted are not touched.
            if(srv != null){
                srv.close();
            }
        } catch (IOException e) {
        	LOGGER.log(BasicLevel.DEBUG, "Closing socket failed...");
        }
    }

    class TCPServerSocket extends Thread
    {
        public TCPServerSocket(){
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG,  "Create TCPServer");
            }
        }


        public void init() throws OdisConnectionException {
            try {
                // Binds on all local interfaces, and the attribute's address is not used on the
                // server side.
                srv = new ServerSocket(attribut.getPort());
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG,  "create ServerSocket on port "+attribut.getPort());
                }

            } catch (IOException e) {
                LOGGER.log(BasicLevel.ERROR,  "Unable to create ServerSocket on port "+attribut.getPort(), e);
                throw new OdisConnectionException("Unable to create ServerSocket on port " + attribut.getPort(), e);
            }
        }

        public void run() {
            try {
                // running is only tested between accepts. After stopComponent, the loop ends
                // through the exception from the closed socket rather than through this test.
                while (running) {
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO, "server wait new connection");
                    }

                    final Socket connection = srv.accept();
                    // Applies the attribute's timeout in milliseconds to reads on this connection
                    // only. A value of 0 means reads never time out.
                    connection.setSoTimeout(attribut.getTimeOut());
                    if (LOGGER.isLoggable(BasicLevel.INFO)) {
                        LOGGER.log(BasicLevel.INFO, "server accept new connection");
                    }

                    MessageListener listener = new MessageListener(connectionSocket);
                    listener.setSocket(connection);
                    try {
                        // create protocol instance
                        listener.setProtocol(attribut.createProtocolInInstance());
                    } catch (OdisAttributeException ex) {
                        // Wrapping the error as a RuntimeException lands it in the catch below, so
                        // one bad protocol setting stops the whole accept loop, not just this
                        // connection.
                        throw new RuntimeException(ex);
                    }

                    listener.start();
                }
            }catch (RuntimeException r) {
                LOGGER.log(BasicLevel.ERROR, "RuntimeException", r);
            }catch (IOException r) {
                LOGGER.log(BasicLevel.ERROR, "IOException", r);
            }

            // Reached on every exit from the loop, so the port is released even when the loop
            // ended by an error rather than by stopComponent.
            try {
                if (srv != null) {
                    srv.close();
                }
            } catch (IOException e) {
                LOGGER.log(BasicLevel.WARN, "Exception on socketServer close", e);
            }

        }
    }
}
