/*
 * One domain is launched for the whole class: node A reads lines from socket In and sends its
 * answers on MEMORY link Mem, and node B reads Mem with no TO. The first test drives that chain
 * and checks MAX_MESSAGE. The second builds a MEMORY attribute by hand and checks SIZE_BYTE_MAX
 * directly on the factory's two ends, without any node.
 */
package org.ow2.odis.connection.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.connection.RecordingProceed;
import org.ow2.odis.model.MemoryConnectionAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;

/**
 * MEMORY links: node A's TO and node B's FROM naming one MEMORY connection pass messages in
 * process; the link refuses past its limits and accepts again once drained below half of them.
 */
public class MemoryLinkTest {

    private static Thread launch;

    private static int in;

    @BeforeClass
    public static void start() throws Exception {
        in = OdisTestSupport.freePort();
        // A records under "a" and answers "a:<line>"; B records those answers under "b". Mem
        // accepts at most two held messages.
        String xml = "<CONFIGURATION><DOMAIN name=\"memory\"/><NODES>"
            + RecordingProceed.node("A", "In", "a", "Mem")
            + RecordingProceed.node("B", "Mem", "b", null)
            + "</NODES><CONNECTIONS><SOCKET name=\"In\"><PORT value=\"" + in + "\"/><SERVER_SIDE value=\"IN\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "<MEMORY name=\"Mem\"><MAX_MESSAGE value=\"2\"/></MEMORY></CONNECTIONS></CONFIGURATION>";
        launch = OdisTestSupport.launch("memory-test.xml", xml, new String[0], new String[] {"A", "B"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    @Test
    public void memoryLinkPassesMessagesAndRefusesPastMaxMessageUntilDrained() throws Exception {
        Socket socket = OdisTestSupport.connect(in);
        OdisTestSupport.sendLine(socket, "1");
        assertEquals(Arrays.asList(new Object[] {"a:1"}), RecordingProceed.await("b", 1));
        Node a = NodeManager.getInstance().getNode("A");
        Node b = NodeManager.getInstance().getNode("B");
        // While B is in state 3, messages 2 to 5 pile up in Mem: the test expects Mem to hold two
        // of them and A to count one failed send, and putting B back to state 2 lets it drain
        // them.
        b.setState(3);
        for (int i = 2; i <= 5; i++) {
            OdisTestSupport.sendLine(socket, "" + i);
        }
        // Polls every 100 ms for up to 20 s until A's first refused send shows up.
        for (int i = 0; i < 200 && a.getSendingError() == 0; i++) {
            Thread.sleep(100);
        }
        MemoryConnectionAttribute mem = (MemoryConnectionAttribute) ConnectionManager.getCnxAttribute("Mem");
        assertEquals(1, a.getSendingError());
        // With MAX_MESSAGE 2, "a:2" and "a:3" fill Mem and "a:4" is the refused send; A still
        // delivers 4 and 5 once B drains, as the last check shows.
        assertEquals(2, mem.getNumberMessage());
        b.setState(2);
        // The list holds every input ever recorded under "b", so it starts with "a:1" from the
        // first step.
        assertEquals(Arrays.asList(new Object[] {"a:1", "a:2", "a:3", "a:4", "a:5"}),
            RecordingProceed.await("b", 5));
    }

    @Test
    public void sizeByteMaxRefusesAndAcceptsAgainOnlyBelowHalf() throws Exception {
        // The attribute is filled from an XML element as the configuration parser would, with no
        // parent, giving a 10-byte limit.
        Element declaration = new Element("MEMORY").setAttribute("name", "Bytes");
        declaration.addContent(new Element("SIZE_BYTE_MAX").setAttribute("value", "10"));
        MemoryConnectionAttribute attribute = new MemoryConnectionAttribute(null);
        attribute.setter(declaration);
        attribute.checkProperties();
        IConnectionOut out = MemoryFactory.getInstance().newConnectionOut(attribute);
        IConnectionIn reader = MemoryFactory.getInstance().newConnectionIn(attribute);
        assertTrue(out.send(new byte[4]));
        assertTrue(out.send(new byte[4]));
        // Trace: 4 + 4 = 8 bytes held, and 8 + 4 = 12 is over 10, so this send is refused.
        assertFalse("8 + 4 bytes exceed 10", out.send(new byte[4]));
        assertFalse("refused until below half, though 8 + 1 fit", out.send(new byte[1]));
        // Acknowledging one message frees 4 bytes, leaving 4 held, which is below half of 10, so
        // sends are accepted again.
        reader.ackMessage(true);
        assertTrue("4 bytes held, below half", out.send(new byte[4]));
        // 4 left after the ack plus the 4 just sent; the reader sees both messages still pending.
        assertEquals(8, attribute.getSizeByte());
        assertEquals(2, reader.getPendingMessage());
    }
}
