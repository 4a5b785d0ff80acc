package org.ow2.odis.connection.composite;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.PersistentNodeTest;

/**
 * A node whose TO is a COMPOSITE of two SOCKET client links, each peer a line reader.
 */
public class CompositeConnectionTest {

    private static String client(String name, int port) {
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/>"
            + "<PROTOCOL_OUT value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>";
    }

    private static BufferedReader accept(ServerSocket server) throws Exception {
        server.setSoTimeout(10000);
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        return OdisTestSupport.reader(socket);
    }

    /** Peer B is down for the first result: it gets it once up, and peer A gets it only once. */
    @Test
    public void eachResultReachesBothPeersOnceWhenOneIsLate() throws Exception {
        int in = OdisTestSupport.freePort();
        ServerSocket peerA = new ServerSocket(OdisTestSupport.freePort());
        int portB = OdisTestSupport.freePort();
        String xml = "<CONFIGURATION><DOMAIN name=\"composite\"/><NODES><NODE name=\"C1\">"
            + "<FROM link=\"In\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + "<ENGINE_PROCEED><PROCESS value=\"" + PersistentNodeTest.HoldingUpper.class.getName() + "\"/>"
            + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>"
            + "<TO link=\"Both\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + "<SOCKET name=\"In\"><PORT value=\"" + in + "\"/><SERVER_SIDE value=\"IN\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + client("A", peerA.getLocalPort()) + client("B", portB)
            + "<COMPOSITE name=\"Both\"><CONNECTION name=\"A\"/><CONNECTION name=\"B\"/></COMPOSITE>"
            + "</CONNECTIONS></CONFIGURATION>";
        Thread launch = OdisTestSupport.launch("composite-test.xml", xml, new String[0], new String[] {"C1"});
        BufferedReader a = accept(peerA);
        Socket socket = OdisTestSupport.connect(in);
        OdisTestSupport.sendLine(socket, "first");
        assertEquals("FIRST", a.readLine());
        Node node = OdisTestSupport.waitStarted("C1");
        for (int i = 0; i < 100 && node.getSendingError() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, node.getSendingError());
        // The send is retried every second; B's link dials again 5 s after its failed attempt at
        // the start, so several retries come before B takes the result.
        ServerSocket peerB = new ServerSocket(portB);
        BufferedReader b = accept(peerB);
        assertEquals("FIRST", b.readLine());
        OdisTestSupport.sendLine(socket, "second");
        assertEquals("SECOND", a.readLine());
        assertEquals("SECOND", b.readLine());
        OdisTestSupport.stop(launch);
        socket.close();
        peerA.close();
        peerB.close();
    }
}
