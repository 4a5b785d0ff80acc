/*
 * Builds socket-based inbound and outbound connections from a SocketConnectionAttribute through
 * one shared instance. Its server-side setting picks the listening server or the connecting client
 * TCP variant.
 */
package org.ow2.odis.connection.socket;

import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.SocketConnectionAttribute;

public class SocketConnectionFactory extends AbstractConnectionfactory
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this object.
     */
    static SocketConnectionFactory instance = new SocketConnectionFactory() ;
    /**
     * private constructor
     */
    private SocketConnectionFactory() {
        super();
    }

    /**
     * @return singleton, 
     */
    public static SocketConnectionFactory getInstance(){
        return instance;
    }

    public IConnectionIn newConnectionIn(AbstractConnectionAttribute attribut) {
        IConnectionIn result ;
        // An attribute that is not a SocketConnectionAttribute makes this cast throw
        // ClassCastException.
        SocketConnectionAttribute socketAttribut= (SocketConnectionAttribute) attribut ;
        // Only the exact value "IN" selects the listening server. Null or any other value,
        // including "OUT", gives a client that connects out.
        if("IN".equals(socketAttribut.getServerSide())){
            result = new TCPServerConnectionIn(socketAttribut) ;
        }else {
            result = new TCPClientConnectionIn(socketAttribut) ;
        }
        return  result ;
    }

    public  IConnectionOut  newConnectionOut(AbstractConnectionAttribute attribut) {
        IConnectionOut result ;
        SocketConnectionAttribute socketAttribut= (SocketConnectionAttribute) attribut ;

        // Mirrors newConnectionIn but keys on "OUT". An attribute holding "IN" therefore yields a
        // server for inbound and a client for outbound.
        if("OUT".equals(socketAttribut.getServerSide())){
            result = new TCPServerConnectionOut(socketAttribut) ;
        }else {
            result = new TCPClientConnectionOut (socketAttribut) ;
        }

        return  result ;
    }

    public AbstractConnectionAttribute newAttribute(AbstractAttribute attribut) {
        return new SocketConnectionAttribute(attribut) ;
    }

    protected  String  getTypeName(){
		return "Socket" ;
	}
}
