/*
 * Starts a domain with -noStopOnError whose server socket links are pushed to their limits, then
 * checks how the running nodes behave. start() builds the configuration XML and launches it. The
 * Held node's IN link has MAX_MESSAGE 2 and SIZE_BYTE_MAX 30. Two ports are bound beforehand by
 * the test's own ServerSocket objects, so the links that name them cannot listen. Those sockets
 * stay open until stop() has ended the launch.
 */
package org.ow2.odis.connection.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.connection.RecordingProceed;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.model.SocketConnectionAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;

/**
 * Server links at their limits, started with -noStopOnError: a FROM link's MAX_MESSAGE holds its
 * reader while the node does not read, and a server link whose port is taken keeps its node down.
 */
public class SocketServerLimitsTest {

    /**
     * Line protocol class given to every link, as both PROTOCOL_IN and PROTOCOL_OUT.
     */
    private static final String LINE = "org.ow2.odis.connection.socket.LineProtocol";

    /**
     * Thread returned by OdisTestSupport.launch, which stop() hands back to OdisTestSupport.stop.
     */
    private static Thread launch;

    /**
     * Port of the HeldIn link, which the first test connects to as a sending peer.
     */
    private static int heldIn;

    /** ports the links of the nodes TakenIn and TakenOut find taken */
    private static ServerSocket takenIn, takenOut;

    @BeforeClass
    public static void start() throws Exception {
        heldIn = OdisTestSupport.freePort();
        // Port 0 binds an ephemeral port, and it stays bound until stop(), so the node link
        // configured on the same port finds it taken.
        takenIn = new ServerSocket(0);
        takenOut = new ServerSocket(0);
        // TakenOut gets its IN link on a free port and its OUT link on a taken one, so only the
        // OUT side cannot listen, while TakenIn fails on its IN side.
        String xml = "<CONFIGURATION><DOMAIN name=\"limits\"/><NODES>"
            + RecordingProceed.node("Held", "HeldIn", "held", null)
            + RecordingProceed.node("TakenIn", "TakenInIn", "takenIn", null)
            + RecordingProceed.node("TakenOut", "TakenOutIn", "takenOut", "TakenOutOut")
            + "</NODES><CONNECTIONS>"
            + server("HeldIn", heldIn, "IN", "<MAX_MESSAGE value=\"2\"/><SIZE_BYTE_MAX value=\"30\"/>")
            + server("TakenInIn", takenIn.getLocalPort(), "IN", "")
            + server("TakenOutIn", OdisTestSupport.freePort(), "IN", "")
            + server("TakenOutOut", takenOut.getLocalPort(), "OUT", "")
            + "</CONNECTIONS></CONFIGURATION>";
        launch = OdisTestSupport.launch("socket-limits.xml", xml, new String[] {"-noStopOnError"},
            new String[] {"Held"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
        takenIn.close();
        takenOut.close();
    }

    /**
     * Builds a SOCKET element; settings is pasted in raw, for example the MAX_MESSAGE and
     * SIZE_BYTE_MAX elements of HeldIn.
     */
    private static String server(String name, int port, String side, String settings) {
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/><SERVER_SIDE value=\"" + side
            + "\"/><PROTOCOL_IN value=\"" + LINE + "\"/><PROTOCOL_OUT value=\"" + LINE + "\"/>" + settings
            + "</SOCKET>";
    }

    @Test
    public void maxMessageHoldsTheReaderUntilTheNodeReadsAgainAndLosesNothing() throws Exception {
        Node node = NodeManager.getInstance().getNode("Held");
        // State 3 is what the test sets while the node must not read; setState(2) further down
        // lets it read again.
        node.setState(3);
        Socket in = OdisTestSupport.connect(heldIn);
        for (int i = 1; i <= 6; i++) {
            OdisTestSupport.sendLine(in, "m" + i);
        }
        SocketConnectionAttribute link = (SocketConnectionAttribute) ConnectionManager.getCnxAttribute("HeldIn");
        // Polls every 100 ms, for at most about 10 seconds, until the link holds the 18 bytes.
        for (int i = 0; i < 100 && link.getSizeByte() < 18; i++) {
            Thread.sleep(100);
        }
        // The extra half second shows that the byte count stays at 18 instead of going on to grow.
        Thread.sleep(500);
        // 3 messages of 6 bytes are held (refusal starts above MAX_MESSAGE); the reader waits on m4
        assertEquals(18, link.getSizeByte());
        node.setState(2);
        // All six lines, in order, once the node reads again, show that the held reader lost none
        // of the later messages.
        assertEquals(Arrays.asList(new String[] {"m1", "m2", "m3", "m4", "m5", "m6"}),
            RecordingProceed.await("held", 6));
    }

    @Test
    public void aServerLinkOnATakenPortKeepsItsNodeDown() throws Exception {
        // Holding the Domain monitor makes the reads wait for any configuration step that holds
        // the same lock.
        synchronized (Domain.getInstance()) {
            assertTrue("TakenIn", !"STARTED".equals(NodeManager.getInstance().getNode("TakenIn").getState()));
            assertTrue("TakenOut", !"STARTED".equals(NodeManager.getInstance().getNode("TakenOut").getState()));
        }
    }
}
