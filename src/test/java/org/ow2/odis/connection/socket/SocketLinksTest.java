/*
 * One domain with four nodes is launched for the class, and each test plays the peer of one SOCKET
 * link with plain java.net sockets. Line uses LineProtocol as a listening input and a dialing
 * output. Client reads from a server this class opens and sends through a listening output that
 * needs two clients. OdisA and OdisB are chained over a socket pair sharing one port and speak
 * framed messages with '@' acknowledgements.
 */
package org.ow2.odis.connection.socket;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.RecordingProceed;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

/**
 * SOCKET links in a running domain, each direction with a real peer: server-IN and client-IN
 * (LineProtocol), client-OUT retrying until its peer listens, OdisProtocol between two nodes and
 * with peers, server-OUT with MIN_CLIENT.
 */
public class SocketLinksTest {

    private static final String LINE = "org.ow2.odis.connection.socket.LineProtocol";

    private static Thread launch;

    /**
     * Free ports the node listens on (lineIn, odisIn, clientOut) or dials later (lineOut), picked
     * before the launch.
     */
    private static int lineIn, lineOut, clientOut, odisIn;

    /** peers the node dials: a line server that sends, an OdisProtocol receiver */
    private static ServerSocket clientInPeer, odisOutPeer;

    @BeforeClass
    public static void start() throws Exception {
        lineIn = OdisTestSupport.freePort();
        lineOut = OdisTestSupport.freePort();
        clientOut = OdisTestSupport.freePort();
        odisIn = OdisTestSupport.freePort();
        // Port 0 lets the system choose, and these listeners are opened before the launch so the
        // node's client links find them when they dial; accept gives up after 15 s.
        clientInPeer = new ServerSocket(0);
        odisOutPeer = new ServerSocket(0);
        clientInPeer.setSoTimeout(15000);
        odisOutPeer.setSoTimeout(15000);
        // OdisMidOut dials the port OdisMidIn listens on, so OdisA's answers become OdisB's input.
        int odisMid = OdisTestSupport.freePort();
        String xml = "<CONFIGURATION><DOMAIN name=\"sockets\"/><NODES>"
            + RecordingProceed.node("Line", "LineIn", "line", "LineOut")
            + RecordingProceed.node("Client", "ClientIn", "client", "ServerOut")
            + RecordingProceed.node("OdisA", "OdisIn", "a", "OdisMidOut")
            + RecordingProceed.node("OdisB", "OdisMidIn", "b", "OdisOut")
            + "</NODES><CONNECTIONS>"
            + socket("LineIn", lineIn, "<SERVER_SIDE value=\"IN\"/><PROTOCOL_IN value=\"" + LINE + "\"/>")
            + socket("LineOut", lineOut, "<PROTOCOL_OUT value=\"" + LINE + "\"/>")
            + socket("ClientIn", clientInPeer.getLocalPort(), "<PROTOCOL_IN value=\"" + LINE + "\"/>")
            + socket("ServerOut", clientOut, "<SERVER_SIDE value=\"OUT\"/><MIN_CLIENT value=\"2\"/>"
                + "<PROTOCOL_OUT value=\"" + LINE + "\"/>")
            + socket("OdisIn", odisIn, "<SERVER_SIDE value=\"IN\"/>")
            + socket("OdisMidOut", odisMid, "")
            + socket("OdisMidIn", odisMid, "<SERVER_SIDE value=\"IN\"/>")
            + socket("OdisOut", odisOutPeer.getLocalPort(), "")
            + "</CONNECTIONS></CONFIGURATION>";
        launch = OdisTestSupport.launch("sockets-test.xml", xml, new String[0],
            new String[] {"Line", "Client", "OdisA", "OdisB"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    private static String socket(String name, int port, String settings) {
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/>" + settings + "</SOCKET>";
    }

    /** Waits until the node failed a send (its TO peer refused or is absent). */
    private static void waitSendingError(String name) throws InterruptedException {
        Node node = NodeManager.getInstance().getNode(name);
        // Polls every 100 ms for up to 20 s; exactly one failed send is expected, however many
        // retries follow.
        for (int i = 0; i < 200 && node.getSendingError() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(name + " send refused", 1, node.getSendingError());
    }

    /** Writes one OdisProtocol frame holding a TextEncoder string. */
    private static void writeFrame(OutputStream out, String text) throws IOException {
        byte[] body = CodingDecoding.stringToBytes(text);
        // Frame layout: the body length as four bytes from CodingDecoding, then the string bytes
        // TextDecoder reads.
        out.write(CodingDecoding.intTo4Bytes(body.length));
        out.write(body);
        out.flush();
    }

    /** Reads one OdisProtocol frame, acknowledges it with '@' and returns its string. */
    private static String readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] length = new byte[4];
        in.readFully(length);
        // The length is read from offset 0 of the 4-byte header, and readFully blocks until the
        // whole body has arrived.
        byte[] body = new byte[CodingDecoding.getIntFrom4bytes(length, new IntegerModif(0))];
        in.readFully(body);
        // The '@' goes back only after the whole body is read, the same byte the node answers each
        // frame with on OdisIn.
        socket.getOutputStream().write('@');
        return CodingDecoding.getString(body, new IntegerModif(0));
    }

    @Test
    public void lineServerInEndsAtEndOfStreamAndClientOutRetriesUntilPeerListens() throws Exception {
        Socket in = OdisTestSupport.connect(lineIn);
        OdisTestSupport.sendLine(in, "hello");
        // The empty line still counts as a message, so the proceed later answers "line:" for it.
        OdisTestSupport.sendLine(in, "");
        // Closing only the output side gives the node end of stream while this side can still
        // read.
        in.shutdownOutput();
        // the listener ends at end of stream and closes its socket
        assertEquals(-1, in.getInputStream().read());
        // LineOut has no listener yet, so the node's first send fails before this test starts
        // listening.
        waitSendingError("Line");
        ServerSocket listening = new ServerSocket(lineOut);
        listening.setSoTimeout(15000);
        // The node dials LineOut again and delivers the answers it still held, in order.
        BufferedReader peer = OdisTestSupport.reader(listening.accept());
        assertEquals("line:hello", peer.readLine());
        assertEquals("line:", peer.readLine());
        // nothing came from the closed stream: the next line is the next message sent
        OdisTestSupport.sendLine(OdisTestSupport.connect(lineIn), "end");
        assertEquals("line:end", peer.readLine());
        // Exactly three inputs: "hello", the empty line and "end".
        assertEquals(3, RecordingProceed.await("line", 3).size());
        listening.close();
    }

    @Test
    public void odisProtocolAcknowledgesEachFrameBetweenPeersAndNodes() throws Exception {
        // Each frame written to OdisIn must be acknowledged before the next one is sent.
        Socket in = OdisTestSupport.connect(odisIn);
        writeFrame(in.getOutputStream(), "m1");
        assertEquals('@', in.getInputStream().read());
        writeFrame(in.getOutputStream(), "m2");
        assertEquals('@', in.getInputStream().read());
        Socket out = odisOutPeer.accept();
        out.setSoTimeout(10000);
        // node OdisA sent to node OdisB over OdisProtocol, which sent to this peer
        assertEquals("b:a:m1", readFrame(out));
        assertEquals("b:a:m2", readFrame(out));
    }

    @Test
    public void clientInReadsTheDialedServerAndServerOutSendsOnceMinClientPeersAreConnected()
        throws Exception {
        // The node's ClientIn link dialed this listener at launch, and lines written here are its
        // input.
        Socket dialed = clientInPeer.accept();
        Socket first = OdisTestSupport.connect(clientOut);
        OdisTestSupport.sendLine(dialed, "x");
        waitSendingError("Client");
        // With MIN_CLIENT 2 and one client connected, the send is refused and nothing reaches the
        // first client.
        assertEquals(0, first.getInputStream().available());
        Socket second = OdisTestSupport.connect(clientOut);
        // Once a second client connects, the held answer goes to both clients.
        assertEquals("client:x", OdisTestSupport.reader(first).readLine());
        assertEquals("client:x", OdisTestSupport.reader(second).readLine());
    }
}
