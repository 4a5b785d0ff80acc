/*
 * Maintains an outbound TCP client connection on a background thread and exposes send for writing
 * messages through it. The thread connects to the configured address and port, wraps the socket in
 * a MessageSender with a freshly loaded outbound protocol, and polls each second until the sender
 * stops or the component is stopped. It then waits 5 seconds and reconnects. Unlike the inbound
 * client, each I/O failure, including an unknown host, is logged and retried. The running flag,
 * socket and client fields are shared between that thread, send and stopComponent.
 */
package org.ow2.odis.connection.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.model.SocketConnectionAttribute;

public class TCPClientConnectionOut extends  AbstractTCPConnectionOut
{
    static final Logger  LOGGER = Monolog.initialize().getLogger(TCPClientConnectionOut.class.getName()) ;

    private Socket socket = null ;
    private  Thread  keepConnectionThread ;
    private boolean running = true ;
    /**
     * Polling period in milliseconds for noticing that the current sender has stopped.
     */
    private final static int CHECK_CNX_DELAY = 1000;
    /**
     * Pause in milliseconds after each connection attempt or dropped connection before the next
     * attempt.
     */
    private final static int DELAY_BEFORE_RESTORE_CNX = 5000;   

    /**
     * Replaced on each successful connect and read by send.
     */
    MessageSender client = null;

    public TCPClientConnectionOut(SocketConnectionAttribute attribute) {
        super(attribute) ;
        connectionSocket= this ;
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Create " + TCPClientConnectionOut.class.getName());
        }
    }

    final public   void setRunning(boolean pRunning){
        this.running = pRunning ;
    }

    /**
     * Before the first successful connection client is null, so this returns false without
     * sending. Otherwise the result is whatever the current MessageSender reports.
     */
    final public boolean send(byte[] pMsg)
    {
        boolean result=false ;

        if ( client != null)
        {
            result = client.send(pMsg);
        }
        return result ;
    }

    public void launchComponent() throws OdisConnectionException {
        // Each call starts a new thread, and only the latest one is kept for stopComponent to
        // interrupt.
        keepConnectionThread= new Thread( new TCPKeepConnection(), "TCPClientConnection_TCP" ) ;
        keepConnectionThread.start();
    }

    public void stopComponent() {
        // Cleared before the interrupt so the loop, which tests running after its sleeps, exits
        // instead of reconnecting.
        running = false ;
        if (keepConnectionThread != null) {
            keepConnectionThread.interrupt();
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.log(BasicLevel.ERROR, "ERROR :: stopComponent "+e.getMessage());
        }
    }

    class TCPKeepConnection implements Runnable {

        public TCPKeepConnection()
        {
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG,  "Create TCPServer");
            }
        }

        public void run() {
            while(running){
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    StringBuffer msgDbg = new StringBuffer();
                    msgDbg.append("Try to get a socket on ") ;
                    msgDbg.append(attribut.getAddress() );
                    msgDbg.append(":");
                    msgDbg.append(attribut.getPort()) ;
                    LOGGER.log(BasicLevel.DEBUG,  msgDbg.toString());
                }
                try {
                    // A failed connect falls to the catches below and, like a dropped connection,
                    // leads to the 5000 ms wait and another try.
                    socket = new Socket(attribut.getAddress(), attribut.getPort());
                    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                        LOGGER.log(BasicLevel.DEBUG, "new socket");
                    }
                    client= new MessageSender(socket);
                    client.setProtocol(getProtocol()) ;
                    // Example: if the peer closes just after a check, the loop notices within 1000
                    // ms and then waits 5000 ms, so reconnection starts about 6 seconds later.
                    while(running  && client.stopSending == false  ) {
                        try {
                            Thread.sleep(CHECK_CNX_DELAY);
                        } catch (InterruptedException ex) {
                            running= false ;
                        }
                    }
                } catch (UnknownHostException e) {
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
                // Skipped once stopped, so a stop during polling does not add a further 5-second
                // delay.
                if(running){
                    try {
                        Thread.sleep(DELAY_BEFORE_RESTORE_CNX);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "the client socket is closed");
                }
            }
            // closes a socket that connected while stopComponent was running
            stopComponent();
        }

        /**
         * Uses the same reflective loading as the inbound client but with getProtocolOut. It logs
         * failures at WARN and returns null, which is then handed to the sender.
         */
        final  IProtocolOut getProtocol() {
            // create ProtocolInstance
            IProtocolOut result =null ;
            try {
                Class classe= Class.forName(attribut.getProtocolOut()) ;
                result= (IProtocolOut)classe.newInstance();
                result.setSocketCnxAttribut(attribut) ;
                if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                    LOGGER.log(BasicLevel.DEBUG, "protocol is created");
                }

            } catch (ClassNotFoundException e) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer log = new StringBuffer("protocol class ") ;
                    log.append(attribut.getProtocolOut() );
                    log.append(" is unknown" );
                    LOGGER.log(BasicLevel.WARN,  log.toString(), e);
                }
            } catch (InstantiationException e) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer log = new StringBuffer("protocol class ") ;
                    log.append(attribut.getProtocolOut() );
                    log.append(" unable to instantiate" );
                    LOGGER.log(BasicLevel.WARN,  log.toString(), e);
                }
            } catch (IllegalAccessException e) {
                if (LOGGER.isLoggable(BasicLevel.WARN)) {
                    StringBuffer log = new StringBuffer("protocol class ") ;
                    log.append(attribut.getProtocolOut() );
                    log.append(" illegal access" );
                    LOGGER.log(BasicLevel.WARN,  log.toString(), e);
                }
            }
            return   result ;
        }
    }
 }
