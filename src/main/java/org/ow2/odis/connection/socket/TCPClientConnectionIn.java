/*
 * Keeps an inbound TCP client connection alive on its own thread. The thread connects to the
 * configured address and port, hands the socket to a MessageListener with a freshly loaded inbound
 * protocol, then polls until that listener stops and connects again. A refused connection is
 * retried every 5 seconds, while an unknown host, any other I/O error or an interrupt ends the
 * thread. stopComponent and the thread share the running flag and the socket field, and the thread
 * calls stopComponent itself on exit.
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.SocketConnectionAttribute;

public class TCPClientConnectionIn extends  AbstractTCPConnectionIn
{
    boolean end =false ;
    static final Logger  LOGGER = Monolog.initialize().getLogger(TCPClientConnectionIn.class.getName()) ;
    private Socket socket = null ;
    private Thread  keepConnectionThread ;
    boolean running = true ;

    public TCPClientConnectionIn(SocketConnectionAttribute attribute) {
        super(attribute) ;
        // The listeners created by the keep-alive thread receive this object as their connection.
        connectionSocket = this ;
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG,  "Create TCPClientConnection");
        }
    }

    public   void setRunning(boolean running){
        this.running = running ;
    }

    public void launchComponent() throws OdisConnectionException {
        // Each call starts a new thread and overwrites this reference, so stopComponent can only
        // interrupt the latest one.
        keepConnectionThread = new Thread( new TCPKeepConnection()) ;
        keepConnectionThread.start();
    }

    /**
     * The interrupt breaks the 5-second sleeps, and closing the socket makes blocked I/O on it fail.
     */
    public void stopComponent() {
        // Cleared first so the keep-alive loop does not start another connection once its sleep or
        // I/O is broken.
        running = false ;
        // null when the connection was initialized but never launched
        if (keepConnectionThread != null) {
            keepConnectionThread.interrupt();
        }
        try {
            if(socket != null)
            {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.log(BasicLevel.ERROR, "ERROR :: stopComponent "+e.getMessage());
        }
    }

    class TCPKeepConnection implements Runnable{
        public TCPKeepConnection()
        {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG,  "Create TCPServer");
            }
        }

        public void run() {
            try{
                while (running) {
                    try {
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG,  "Try to get a socket on "+attribut.getAddress()+":"+attribut.getPort());
                        }

                        // Blocks until connected. A refusal throws ConnectException, handled
                        // below, while other failures leave the loop entirely.
                        socket= new Socket(attribut.getAddress(), attribut.getPort());
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG, "new socket");
                        }
                        MessageListener listener = new MessageListener(connectionSocket);
                        // create protocol instance
                        listener.setProtocol(getProtocol()) ;
                        listener.setSocket(socket);
                        listener.start();
                        // Checked every 5000 ms, so a dropped connection can be noticed up to 5
                        // seconds late before the next connect attempt. The running flag is not
                        // tested here, so stopping relies on the interrupt breaking this sleep.
                        while(listener.stopListening == false)
                        {
                            Thread.sleep(5000);
                        }
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG, "the client socket is closed");
                        }

                    }catch(ConnectException e){
                        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                            LOGGER.log(BasicLevel.DEBUG,  "Retry to get a socket"+attribut.getAddress()+":"+attribut.getPort());
                        }
                        Thread.sleep(5000);
                    }
                }
            } catch (InterruptedException ex) {
                running= false ;
            }
            catch (UnknownHostException e) {
                LOGGER.log(BasicLevel.ERROR,  "create socket failed", e	);
            } catch (IOException e) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer msgDbg = new StringBuffer("create socket failed on") ;
                    msgDbg.append(attribut.getAddress() );
                    msgDbg.append(":" );
                    msgDbg.append(attribut.getPort() );
                    msgDbg.append( " exception :");
                    msgDbg.append(e.getMessage());
                    LOGGER.log(BasicLevel.WARN, msgDbg.toString() );
                }

            }
            // closes a socket that connected while stopComponent was running
            stopComponent();
        }

        /**
         * Loads the class named by getProtocolIn through its no-argument constructor and gives it
         * the connection attribute. Each call returns a new instance, or null after logging at
         * INFO when loading or instantiation fails.
         */
        IProtocolIn getProtocol() {
            // create ProtocolInstance
            IProtocolIn result =null ;
            try {
                Class classe= Class.forName(attribut.getProtocolIn()) ;
                result= (IProtocolIn)classe.newInstance();
                result.setSocketCnxAttribut(attribut) ;
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG,  "create Protocol "+attribut.getProtocolIn());
                }

            } catch (ClassNotFoundException e) {
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO,  "protocol class "+attribut.getProtocolIn()+" is unknown", e);
                }

            } catch (InstantiationException e) {
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO,  "protocol class "+attribut.getProtocolIn()+" unable to instantiate", e);
                }
            } catch (IllegalAccessException e) {
                if (LOGGER.isLoggable(BasicLevel.INFO)) {
                    LOGGER.log(BasicLevel.INFO,  "protocol class "+attribut.getProtocolIn()+" illegal access", e);
                }
            }
            return   result ;
        }
    }
}
