/*
 * Builds one domain from many nodes, each added with its own BUFFER_OUT settings, a LineProtocol
 * IN socket and an OUT link, and launches it once for the class. Most OUT links are sockets the
 * node dials to a FramePeer, which reads each OdisProtocol frame (a 4-byte length, then
 * concatenated strings), records its arrival time and answers '@', holding its first answer on a
 * latch when asked to. Tests send comma-separated lines to a node's IN port, then check the frames
 * that arrive and the node's MBean attributes. Node Refuse writes to a server-OUT socket the test
 * answers by hand; Ctx feeds Sink through a contextual buffer on a MEMORY link.
 */
package org.ow2.odis.bufferOut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.encoder.IEncoder;
import org.ow2.odis.encoder.TextEncoder;
import org.ow2.odis.engine.FWEvent;
import org.ow2.odis.engine.IProceed;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;
import org.ow2.odis.policy.AbstractPolicy;
import org.ow2.odis.routing.Destination;
import org.ow2.odis.routing.IRouting;
import org.ow2.odis.routing.RoutingObject;
import org.ow2.odis.util.CodingDecoding;
import org.ow2.odis.util.IntegerModif;

/**
 * BUFFER_OUT settings of running nodes that echo lines, seen by OdisProtocol peers that read each
 * message (a frame of concatenated results) and acknowledge it, refuse it or hold it back. Node
 * Ctx routes "id:text" to the context id through a CONTEXTUAL BUFFER_OUT on a MEMORY link read
 * by node Sink, which writes the texts to a line peer.
 */
public class BufferOutTest {

    private static Thread launch;
    /**
     * Node name to IN port; the keys also name the nodes that launch waits for, so Sink is kept
     * with a null port.
     */
    private static final Map in = new HashMap();
    /**
     * Filled by add and start, then joined into the one configuration given to launch.
     */
    private static final StringBuffer nodes = new StringBuffer();
    private static final StringBuffer links = new StringBuffer();
    private static final String DECODER = "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/>";
    private static final String ENCODER = "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/>";
    private static final String TYPE = "<TYPE value=\"java.lang.String\"/>";
    private static final String LINE = "org.ow2.odis.connection.socket.LineProtocol";
    private static int refusePort;
    private static int sinkPort;
    private static FramePeer sig, elaps, cyc, full, bytes, empty, big;

    /** Returns its input. */
    public static class Echo implements IProceed {
        /**
         * One result for each input, the input itself.
         */
        public List proceed(Object data) {
            return Arrays.asList(new Object[] {data});
        }

        public boolean init(String config) {
            return true;
        }

        public void close() {
        }

        public void notifyFWEvent(FWEvent event) {
        }
    }

    /** "id:text" gives text for the context id of ROUTING C; "plain:text" gives no context. */
    public static class ContextRouter extends Echo implements IRouting {
        /**
         * Each line must contain ':'; the text before it is the context id, the text after it is
         * the payload.
         */
        public List proceed(Object data) {
            String s = (String) data;
            int i = s.indexOf(':');
            String id = s.substring(0, i);
            // "plain" gives a Destination without context; Routing.sendContextualMessage sends
            // nothing for such a Destination.
            Destination destination = id.equals("plain") ? new Destination("C") : new Destination("C", new Context(id, ""));
            return Arrays.asList(new Object[] {new RoutingObject(s.substring(i + 1), Arrays.asList(new Object[] {destination}))});
        }
    }

    /** Gives the text as TextEncoder encodes it, in a byte[], and an empty byte[] for "-". */
    public static class Raw extends Echo implements IEncoder {
        /**
         * Any other line is encoded as TextEncoder would encode it, so node Empty sends the same
         * bytes as an echo node; "-" gives a zero-length result.
         */
        public List proceed(Object data) {
            return Arrays.asList(new Object[] {data.equals("-") ? new byte[0] : new TextEncoder().encode(data)});
        }

        public byte[] encode(Object object) {
            return (byte[]) object;
        }

        /**
         * Gives "[B", the type named by the TO of outEmpty and the id of the buffer checked in the
         * zero-byte test.
         */
        public String getType() {
            return byte[].class.getName();
        }
    }

    /** Notes the identity of each context asked for and refuses the removal of "keep". */
    static class Watcher implements IBufferOutWatcher {
        final List asked = Collections.synchronizedList(new ArrayList());

        /**
         * Each ask is recorded; refusing "keep" keeps that buffer, so its removal is asked about
         * again later.
         */
        public boolean isContextBufferOutRemovalAllowed(Context context, List contents, String name) {
            asked.add(context.getIdentity());
            return !context.getIdentity().equals("keep");
        }

        int count(String identity) {
            // Collections.frequency iterates the list, which a synchronized list needs to be
            // locked for.
            synchronized (asked) {
                return Collections.frequency(asked, identity);
            }
        }
    }

    /** A TO peer the node dials: queues each frame with its arrival time and acks it. */
    static class FramePeer extends Thread {
        final ServerSocket server;
        final BlockingQueue frames = new LinkedBlockingQueue();
        /** The ack of the first frame waits for this. */
        final CountDownLatch hold;

        /**
         * With held 0 every frame is answered at once; with 1 the first answer waits for
         * countDown, and after that await returns at once for every later frame. Port 0 lets the
         * system choose a free port.
         */
        FramePeer(int held) throws Exception {
            server = new ServerSocket(0);
            hold = new CountDownLatch(held);
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                // A single connection is accepted; the loop ends when a read or write fails once
                // the node closes it.
                Socket socket = server.accept();
                while (true) {
                    List items = readFrame(socket.getInputStream());
                    // The arrival time is taken before the hold, so a held answer does not delay
                    // it.
                    frames.put(new Object[] {Long.valueOf(System.currentTimeMillis()), items});
                    hold.await();
                    socket.getOutputStream().write('@');
                }
            } catch (Exception e) {
                // the node stopped
            }
        }

        /** @return {arrival time, items} of the next frame, null after timeout ms */
        Object[] next(long timeout) throws InterruptedException {
            return (Object[]) frames.poll(timeout, TimeUnit.MILLISECONDS);
        }

        List items() throws InterruptedException {
            // Waits up to 10 s; when no frame comes, next gives null and the index throws, failing
            // the test.
            return (List) next(10000)[1];
        }

        /** @return the items of the frames up to count items */
        List items(int count) throws InterruptedException {
            // Adds whole frames, so the result can go past count when the last frame holds more
            // items.
            List all = new ArrayList();
            while (all.size() < count) {
                all.addAll(items());
            }
            return all;
        }
    }

    /** Reads one OdisProtocol frame and splits it into the strings it concatenates. */
    static List readFrame(InputStream stream) throws Exception {
        DataInputStream data = new DataInputStream(stream);
        byte[] length = new byte[4];
        data.readFully(length);
        // The first 4 bytes give the length of the frame that follows; readFully blocks until all
        // of it has arrived.
        byte[] frame = new byte[CodingDecoding.getIntFrom4bytes(length, new IntegerModif(0))];
        data.readFully(frame);
        List items = new ArrayList();
        IntegerModif offset = new IntegerModif(0);
        // getString moves offset past each string it reads; a zero-length frame gives an empty
        // list.
        while (offset.intValue() < frame.length) {
            items.add(CodingDecoding.getString(frame, offset));
        }
        return items;
    }

    /** Adds a node that passes the lines of its port to process, its BUFFER_OUT and link out. */
    private static void add(String name, Class process, String bufferOut, String out) throws Exception {
        int port = OdisTestSupport.freePort();
        in.put(name, Integer.valueOf(port));
        // Any process other than Echo routes by Destination, so its buffer and its TO both get
        // ROUTING C beside the same TYPE.
        String type = TYPE + (process == Echo.class ? "" : "<ROUTING value=\"C\"/>");
        nodes.append("<NODE name=\"" + name + "\"><FROM link=\"in" + name + "\">" + DECODER + "</FROM><ENGINE_PROCEED>"
            + "<PROCESS value=\"" + process.getName() + "\"/>" + ENCODER + "</ENGINE_PROCEED><ENGINE_OUT><BUFFER_OUT>"
            + type + bufferOut + "</BUFFER_OUT></ENGINE_OUT><TO link=\"out" + name + "\">" + type + "</TO></NODE>");
        // An out starting with '<' is a full connection element used as it is; any other out is a
        // FramePeer port, and the socket to it has no SERVER_SIDE, so the node dials it.
        links.append(socket("in" + name, port, "<SERVER_SIDE value=\"IN\"/><PROTOCOL_IN value=\"" + LINE + "\"/>"))
            .append(out.startsWith("<") ? out : socket("out" + name, Integer.parseInt(out), ""));
    }

    private static String socket(String name, int port, String settings) {
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/>" + settings + "</SOCKET>";
    }

    private static String port(FramePeer peer) {
        return String.valueOf(peer.server.getLocalPort());
    }

    private static String value(String name, String value) {
        return "<" + name + " value=\"" + value + "\"/>";
    }

    @BeforeClass
    public static void start() throws Exception {
        // Refuse and Sink listen for the test as server-OUT sockets, so they need free ports of
        // their own.
        refusePort = OdisTestSupport.freePort();
        sinkPort = OdisTestSupport.freePort();
        sig = new FramePeer(0);
        elaps = new FramePeer(0);
        cyc = new FramePeer(0);
        // Full and Bytes hold their first answer; the other peers answer every frame at once.
        full = new FramePeer(1);
        bytes = new FramePeer(1);
        // Sending starts once 3 results are pending, and a message carries at most 2: a, b, c
        // gives [a, b] then [c].
        add("Sig", Echo.class, value("SIGNAL_THRESHOLD", "3") + value("THRESHOLD", "2"), port(sig));
        // 10 lines never reach SIGNAL_THRESHOLD 100, so only MAX_ELAPS_TIME or CYCLIC_TIME can
        // send them.
        add("Elaps", Echo.class, value("SIGNAL_THRESHOLD", "100") + value("MAX_ELAPS_TIME", "600"), port(elaps));
        add("Cyc", Echo.class, value("SIGNAL_THRESHOLD", "100") + value("CYCLIC_TIME", "300"), port(cyc));
        // Limits of 2 objects and of 13 bytes, checked by the test of a full buffer.
        add("Full", Echo.class, value("NUMBER_OBJECT_MAX", "2"), port(full));
        add("Bytes", Echo.class, value("SIZE_BYTE_MAX", "13"), port(bytes));
        big = new FramePeer(0);
        // A 5-byte limit, below the 22-character line sent to Big.
        add("Big", Echo.class, value("SIZE_BYTE_MAX", "5"), port(big));
        // No BUFFER_OUT setting and no PROTOCOL_OUT: the test connects and reads OdisProtocol
        // frames with readFrame.
        add("Refuse", Echo.class, "", socket("outRefuse", refusePort, "<SERVER_SIDE value=\"OUT\"/>"));
        // CONTEXTUAL YES keeps one buffer per context; a buffer both unused and empty for
        // CLEAR_DELAY ms is offered for removal to the watchers.
        add("Ctx", ContextRouter.class, value("CONTEXTUAL", "YES") + value("CLEAR", "UNUSED,EMPTY")
            + value("CLEAR_DELAY", "1000"), "<MEMORY name=\"outCtx\"/>");
        // Sink reads outCtx and writes each text as a line to outSink, where the tests read it.
        nodes.append("<NODE name=\"Sink\"><FROM link=\"outCtx\">" + DECODER + "</FROM><ENGINE_PROCEED><PROCESS value=\""
            + Echo.class.getName() + "\"/>" + ENCODER + "</ENGINE_PROCEED><TO link=\"outSink\">" + TYPE + "</TO></NODE>");
        links.append(socket("outSink", sinkPort, "<SERVER_SIDE value=\"OUT\"/><PROTOCOL_OUT value=\"" + LINE + "\"/>"));
        in.put("Sink", null);
        empty = new FramePeer(0);
        int emptyPort = OdisTestSupport.freePort();
        in.put("Empty", Integer.valueOf(emptyPort));
        // Raw is both the process and the encoder, so byte[] results, even zero-length ones, reach
        // the "[B" TO unchanged.
        nodes.append("<NODE name=\"Empty\"><FROM link=\"inEmpty\">" + DECODER + "</FROM><ENGINE_PROCEED><PROCESS value=\""
            + Raw.class.getName() + "\"/><ENCODER value=\"" + Raw.class.getName() + "\"/></ENGINE_PROCEED>"
            + "<TO link=\"outEmpty\"><TYPE value=\"[B\"/></TO></NODE>");
        links.append(socket("inEmpty", emptyPort, "<SERVER_SIDE value=\"IN\"/><PROTOCOL_IN value=\"" + LINE + "\"/>"))
            .append(socket("outEmpty", empty.server.getLocalPort(), ""));
        launch = OdisTestSupport.launch("bufferout-test.xml", "<CONFIGURATION><DOMAIN name=\"bufferOut\"/><NODES>" + nodes
            + "</NODES><CONNECTIONS>" + links + "</CONNECTIONS></CONFIGURATION>", new String[0],
            (String[]) in.keySet().toArray(new String[0]));
    }

    @AfterClass
    public static void stop() throws Exception {
        // a held ack would keep EngineOut, hence the stop, waiting
        full.hold.countDown();
        bytes.hold.countDown();
        OdisTestSupport.stop(launch);
    }

    /**
     * Reads an attribute of the MBean a node registers under type=<node name>.
     */
    private static Object mbean(String node, String attribute) throws Exception {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("org.ow2.odis.node.Node:type=" + node), attribute);
    }

    /** Waits up to 10 s for the attribute to take the value. */
    private static void await(String node, String attribute, Object value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(mbean(node, attribute)); i++) {
            Thread.sleep(100);
        }
        assertEquals(node + " " + attribute, value, mbean(node, attribute));
    }

    /** Sends the comma separated lines to the node. */
    private static Socket send(String node, String lines) throws Exception {
        // The socket is returned open, so a test can send more lines on it.
        Socket socket = OdisTestSupport.connect(((Integer) in.get(node)).intValue());
        String[] each = lines.split(",");
        for (int i = 0; i < each.length; i++) {
            OdisTestSupport.sendLine(socket, each[i]);
        }
        return socket;
    }

    private static List list(String items) {
        return Arrays.asList(items.split(","));
    }

    @Test
    public void signalThresholdDecidesWhenToSendAndThresholdHowManyGoInOneMessage() throws Exception {
        Socket socket = send("Sig", "a,b");
        // a and b make only 2 pending results, so no frame comes within 500 ms.
        assertNull("two results are under SIGNAL_THRESHOLD 3", sig.next(500));
        OdisTestSupport.sendLine(socket, "c");
        // c makes 3 pending, sent as [a, b] then [c] because of THRESHOLD 2.
        assertEquals(list("a,b"), sig.items());
        assertEquals(list("c"), sig.items());
    }

    @Test
    public void maxElapsTimeWaitsForQuietAndCyclicTimeSendsOnEachPeriod() throws Exception {
        Socket toElaps = send("Elaps", "m0");
        Socket toCyc = send("Cyc", "m0");
        // Ten lines each, 100 ms apart, over about 900 ms.
        for (int i = 1; i < 10; i++) {
            Thread.sleep(100);
            OdisTestSupport.sendLine(toElaps, "m" + i);
            OdisTestSupport.sendLine(toCyc, "m" + i);
        }
        // Time of the last line sent.
        long end = System.currentTimeMillis();
        List expected = list("m0,m1,m2,m3,m4,m5,m6,m7,m8,m9");
        Object[] first = elaps.next(10000);
        // Gaps of 100 ms never reach the 600 ms of quiet, so Elaps sends all ten in one frame only
        // after the last line.
        assertTrue("MAX_ELAPS_TIME sent while results kept coming", ((Long) first[0]).longValue() >= end);
        assertEquals(expected, first[1]);
        first = cyc.next(10000);
        // A 300 ms period passes while the lines are still coming, so Cyc's first frame comes
        // before the end and the rest come in later frames.
        assertTrue("CYCLIC_TIME sent nothing while results kept coming", ((Long) first[0]).longValue() < end);
        List all = new ArrayList((List) first[1]);
        all.addAll(cyc.items(expected.size() - all.size()));
        assertEquals(expected, all);
        // their timer must not keep the program alive once it is stopped
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            Thread thread = (Thread) it.next();
            assertTrue(!thread.getName().equals("BufferOutTimer") || thread.isDaemon());
        }
    }

    @Test
    public void fullBufferHoldsTheProceedBackUntilItDrains() throws Exception {
        // The same run for the object limit (Full) and the byte limit (Bytes).
        FramePeer[] peers = {full, bytes};
        String[] names = {"Full", "Bytes"};
        for (int k = 0; k < names.length; k++) {
            send(names[k], "m1,m2,m3,m4,m5");
            // m1 is being sent (not acknowledged), m2 fills the buffer, the proceed of m3 waits
            assertEquals(list("m1"), peers[k].items());
            // The count reaching 3 and staying there for 300 ms shows that m4 and m5 are not
            // proceeded while the buffer is full.
            await(names[k], "ProceedInvocation", Long.valueOf(3));
            Thread.sleep(300);
            assertEquals(names[k], Long.valueOf(3), mbean(names[k], "ProceedInvocation"));
            // Answering m1 drains the buffer: the other four results arrive, maybe over several
            // frames, and the count reaches 5.
            peers[k].hold.countDown();
            assertEquals(list("m2,m3,m4,m5"), peers[k].items(4));
            assertEquals(Long.valueOf(5), mbean(names[k], "ProceedInvocation"));
        }
    }

    @Test
    public void resultOverSizeByteMaxGoesOutThroughAnEmptyBuffer() throws Exception {
        // An empty buffer takes the result though it is longer than SIZE_BYTE_MAX 5.
        send("Big", "longer than five bytes");
        assertEquals(list("longer than five bytes"), big.items());
    }

    @Test
    public void zeroByteResultGoesOutOnceAndLeavesNothingPending() throws Exception {
        // abc, "-" and def give frames [abc], [] and [def].
        send("Empty", "abc,-,def");
        assertEquals(list("abc"), empty.items());
        assertEquals(Collections.EMPTY_LIST, empty.items());
        assertEquals(list("def"), empty.items());
        assertNull("a frame after the last result", empty.next(500));
        Node node = NodeManager.getInstance().getNode("Empty");
        // The buffer's id is the type name "[B"; nothing stays pending after the zero-length
        // result.
        assertEquals(0, node.getEngineOut().getBufferOutManager().getBufferOut("[B").getPendingMessage());
    }

    @Test
    public void refusingPeerMakesEngineOutRetryAndSuspendIntake() throws Exception {
        // Connected as the OUT peer before anything is sent.
        Socket peer = OdisTestSupport.connect(refusePort);
        Socket socket = send("Refuse", "one");
        assertEquals(list("one"), readFrame(peer.getInputStream()));
        // Any byte other than '@' refuses the message: sending stops, intake and proceed are
        // suspended, and one sending error is counted.
        peer.getOutputStream().write('X');
        await("Refuse", "AbleToSendMessage", Boolean.FALSE);
        await("Refuse", "StateEngineIn", "SUSPENDED");
        await("Refuse", "StateEngineProceed", "SUSPENDED");
        assertEquals(Long.valueOf(1), mbean("Refuse", "SendingError"));
        // "two" is not proceeded while suspended: the count stays 1 after 300 ms.
        OdisTestSupport.sendLine(socket, "two");
        Thread.sleep(300);
        assertEquals(Long.valueOf(1), mbean("Refuse", "ProceedInvocation"));
        // On a new connection the refused "one" is sent again before "two"; after both are
        // answered the node runs again, with the error count still 1.
        peer = OdisTestSupport.connect(refusePort);
        assertEquals(list("one"), readFrame(peer.getInputStream()));
        peer.getOutputStream().write('@');
        assertEquals(list("two"), readFrame(peer.getInputStream()));
        peer.getOutputStream().write('@');
        await("Refuse", "StateEngineIn", "STARTED");
        await("Refuse", "AbleToSendMessage", Boolean.TRUE);
        assertEquals(Long.valueOf(1), mbean("Refuse", "SendingError"));
        assertEquals(Long.valueOf(2), mbean("Refuse", "ProceedInvocation"));
    }

    /** @return the ids of the buffers that the policy of the node's EngineOut serves */
    private static Set buffers(Node node) {
        // Iterates the policy's list of elements while holding the policy's lock, and collects the
        // id of each BufferOut it serves.
        AbstractPolicy policy = node.getEngineOut().getPolicyInstance();
        Set ids = new HashSet();
        synchronized (policy) {
            for (Iterator it = policy.getLsPolicyElements().iterator(); it.hasNext();) {
                ids.add(((BufferOut) it.next()).getId());
            }
        }
        return ids;
    }

    /**
     * A set, since messages of different contexts go through separate buffers and can arrive in
     * any order.
     */
    private static Set read(BufferedReader reader, int count) throws Exception {
        Set result = new HashSet();
        for (int i = 0; i < count; i++) {
            result.add(reader.readLine());
        }
        return result;
    }

    @Test
    public void contextualBufferKeepsOneBufferPerContextAndWatchersDecideItsRemoval() throws Exception {
        Node node = NodeManager.getInstance().getNode("Ctx");
        Watcher watcher = new Watcher();
        // Added before any line is sent.
        node.addBufferOutWatcher(watcher);
        BufferedReader sink = OdisTestSupport.reader(OdisTestSupport.connect(sinkPort));
        send("Ctx", "keep:one,go:two,keep:three");
        assertEquals(new HashSet(list("one,two,three")), read(sink, 3));
        // A context's buffer id is the ROUTING, a separator and the context identity followed by
        // "!.ctx".
        String keep = "C" + File.separator + "keep!.ctx";
        String go = "C" + File.separator + "go!.ctx";
        assertTrue(buffers(node).containsAll(list(keep + "," + go)));
        // unused for CLEAR_DELAY and empty: the watcher is asked; a refusal asks again later
        for (int i = 0; i < 100 && watcher.count("keep") < 2; i++) {
            Thread.sleep(100);
        }
        // keep is refused and asked about at least twice; go is asked once and its buffer removed.
        assertTrue(watcher.count("keep") >= 2);
        assertEquals(1, watcher.count("go"));
        assertTrue(buffers(node).contains(keep));
        assertTrue(!buffers(node).contains(go));
    }

    @Test
    public void contextualBufferDeliversMessagesForManyContexts() throws Exception {
        BufferedReader sink = OdisTestSupport.reader(OdisTestSupport.connect(sinkPort));
        // a Destination without context cannot use a contextual buffer: dropped
        StringBuffer lines = new StringBuffer("plain:lost");
        Set expected = new HashSet();
        // 500 contexts, so 500 buffers.
        for (int i = 0; i < 500; i++) {
            lines.append(",c" + i + ":m" + i);
            expected.add("m" + i);
        }
        send("Ctx", lines.toString());
        // Exactly 500 lines are read; had "lost" arrived among them, the set would hold it and
        // miss one m, and the check would fail.
        assertEquals(expected, read(sink, 500));
    }
}
