/*
 * Runs the same configuration twice over one PATH. P1 is persistent and P2 is not; each reads a
 * server-side line socket and writes through a client-side line socket. In the first run no peer
 * listens on the output ports, so results cannot be sent; the test counts the files P1 leaves
 * under IN and OUT, and checks that P2 leaves no directory. In the second run a peer listens for
 * P1, and the test checks that the held result and the waiting inputs arrive in order and that
 * P1's files are removed.
 */
package org.ow2.odis.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.engine.FWEvent;
import org.ow2.odis.engine.IProceed;

/**
 * A persistent node keeps, across a stop and a new start, the inputs it accepted but had not
 * processed and the results it had not sent; a node without persistence writes no file.
 */
public class PersistentNodeTest {

    /** Upper-cases its input; an input "hold" waits until the engine is stopped (interrupted). */
    public static class HoldingUpper implements IProceed {
        /**
         * The sleep for "hold" lasts until the stop interrupts it, so that input is still in
         * processing when the stop comes; the result is returned anyway.
         */
        public List proceed(Object data) {
            if ("hold".equals(data)) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    // the stop: the result is still given
                }
            }
            List result = new ArrayList();
            // For example "b" gives "B".
            result.add(data.toString().toUpperCase());
            return result;
        }

        /**
         * Always reports success.
         */
        public boolean init(String config) {
            return true;
        }

        public void close() {
        }

        public void notifyFWEvent(FWEvent event) {
        }
    }

    /**
     * Builds one NODE: the PERSISTANT value as given, the FROM link with a TextDecoder,
     * HoldingUpper with a TextEncoder, and the TO link carrying String.
     */
    private static String node(String name, String persistant, String in, String out) {
        return "<NODE name=\"" + name + "\"><PERSISTANT value=\"" + persistant + "\"/>"
            + "<FROM link=\"" + in + "\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + "<ENGINE_PROCEED><PROCESS value=\"" + HoldingUpper.class.getName() + "\"/>"
            + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>"
            + "<TO link=\"" + out + "\"><TYPE value=\"java.lang.String\"/></TO></NODE>";
    }

    /**
     * With serverIn true the framework listens (SERVER_SIDE IN with PROTOCOL_IN); otherwise no
     * SERVER_SIDE is written and PROTOCOL_OUT is used, so the framework connects to the port.
     */
    private static String socket(String name, int port, boolean serverIn) {
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/>"
            + (serverIn ? "<SERVER_SIDE value=\"IN\"/><PROTOCOL_IN" : "<PROTOCOL_OUT")
            + " value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>";
    }

    /** Number of files (not directories) under the directory. */
    private static int files(File dir) {
        int count = 0;
        // A missing directory gives a null list and counts as 0 files, which the P1 checks rely
        // on.
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            count += list[i].isDirectory() ? files(list[i]) : 1;
        }
        return count;
    }

    private static void waitFiles(File dir, int count) throws InterruptedException {
        // Polls at most 200 times, every 100 ms (about 20 s), then asserts with the directory as
        // the message.
        for (int i = 0; i < 200 && files(dir) != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(dir.toString(), count, files(dir));
    }

    @Test
    public void pendingInputsAndResultsAreDeliveredAfterARestart() throws Exception {
        // The directory is created under target, relative to the working directory.
        File path = Files.createTempDirectory(new File("target").toPath(), "persist").toFile();
        int in1 = OdisTestSupport.freePort();
        int out1 = OdisTestSupport.freePort();
        int in2 = OdisTestSupport.freePort();
        int out2 = OdisTestSupport.freePort();
        String xml = "<CONFIGURATION><DOMAIN name=\"persist\"><PATH value=\"" + path.getAbsolutePath()
            + "\"/></DOMAIN><NODES>" + node("P1", "YES", "In1", "Out1") + node("P2", "NO", "In2", "Out2")
            + "</NODES><CONNECTIONS>" + socket("In1", in1, true) + socket("Out1", out1, false)
            + socket("In2", in2, true) + socket("Out2", out2, false) + "</CONNECTIONS></CONFIGURATION>";
        String[] nodes = new String[] {"P1", "P2"};
        // The files of P1 are kept in the P1 directory under PATH.
        File p1 = new File(path, "P1");

        // First run, no peer on the TO links: "hold" is processed while the stop comes, b and c
        // wait in the input buffer.
        Thread launch = OdisTestSupport.launch("persist-test.xml", xml, new String[0], nodes);
        Socket socket = OdisTestSupport.connect(in1);
        OdisTestSupport.sendLine(socket, "hold");
        OdisTestSupport.sendLine(socket, "b");
        OdisTestSupport.sendLine(socket, "c");
        // One file under P1/IN per line sent; waiting for all three means each input is stored
        // before the stop.
        waitFiles(new File(p1, "IN"), 3);
        Socket socket2 = OdisTestSupport.connect(in2);
        OdisTestSupport.sendLine(socket2, "x");
        Node node2 = NodeManager.getInstance().getNode("P2");
        // Out2 has no listening peer, so P2's send of "X" fails; the loop waits up to about 20 s
        // for that error.
        for (int i = 0; i < 200 && node2.getSendingError() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, node2.getSendingError());
        OdisTestSupport.stop(launch);
        socket.close();
        socket2.close();
        // After the stop, b and c remain as two input files, and the held result is the one output
        // file.
        assertEquals(2, files(new File(p1, "IN")));
        assertEquals(1, files(new File(p1, "OUT")));
        // The non-persistent P2 wrote nothing under PATH.
        assertFalse(new File(path, "P2").exists());

        // Second run, the peer of P1 is there.
        ServerSocket peer = new ServerSocket(out1);
        // The timeout makes accept fail after 10 s instead of hanging if P1 never connects.
        peer.setSoTimeout(10000);
        launch = OdisTestSupport.launch("persist-test.xml", xml, new String[0], nodes);
        Socket received = peer.accept();
        received.setSoTimeout(10000);
        BufferedReader reader = OdisTestSupport.reader(received);
        // The pending result HOLD arrives first, then the two pending inputs in the order they
        // were sent.
        assertEquals("HOLD", reader.readLine());
        assertEquals("B", reader.readLine());
        assertEquals("C", reader.readLine());
        // Once delivered, no file remains anywhere under P1.
        waitFiles(p1, 0);
        OdisTestSupport.stop(launch);
        received.close();
        peer.close();
    }
}
