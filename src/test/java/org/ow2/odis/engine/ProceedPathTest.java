/*
 * Launches a domain of seven nodes whose proceeds are the nested classes, and drives them over
 * LineProtocol server sockets as a line peer would. Each FROM or TO link gets a free port from
 * link() while the node XML is being built. That call fills ports and links as a side effect, so
 * start() has to build the nodes before it appends links. Tests connect to IN ports to send lines
 * and to OUT ports to read results. They read the Node MBean counters through the platform MBean
 * server, and they share the one launched domain.
 */
package org.ow2.odis.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.bufferOut.BufferOutTest;
import org.ow2.odis.encoder.IEncoder;
import org.ow2.odis.lifeCycle.engine.StateEngineStopped;
import org.ow2.odis.node.NodeManager;
import org.ow2.odis.proceed.IRetryPolicy;
import org.ow2.odis.routing.Destination;
import org.ow2.odis.routing.IRouting;
import org.ow2.odis.routing.RoutingObject;
import org.ow2.odis.util.CodingDecoding;

/**
 * Results of a proceed reach the TO of their class (or of their ROUTING id) through the encoder
 * of their class; INTERVAL and ON_EXCEPTION act; the Node MBean counts. Lines go in and out as
 * with nc.
 */
public class ProceedPathTest {

    /**
     * Binary-name prefix for the nested classes, so T + "Measure" gives
     * "org.ow2.odis.engine.ProceedPathTest$Measure".
     */
    private static final String T = ProceedPathTest.class.getName() + "$";
    private static Thread launch;
    /**
     * Link name to Integer port, filled by link() and read by connect().
     */
    private static final Map ports = new HashMap();
    /**
     * SOCKET elements of every link declared so far, pasted into CONNECTIONS by start().
     */
    private static final StringBuffer links = new StringBuffer();

    /** Returns the line in capitals, its length as Integer and as Long. */
    public static class Measure extends BufferOutTest.Echo {
        /**
         * For "ab" it gives ["AB", 2, 2L], so each input yields one result of each of the three
         * classes.
         */
        public List proceed(Object data) {
            String s = (String) data;
            return Arrays.asList(new Object[] {s.toUpperCase(), Integer.valueOf(s.length()), Long.valueOf(s.length())});
        }
    }

    /** Encoder registered for java.lang.Integer. */
    public static class IntEncoder implements IEncoder {
        /**
         * Integer 2 becomes the bytes of "len=2", passed through CodingDecoding.bytesToBytes.
         */
        public byte[] encode(Object object) {
            return CodingDecoding.bytesToBytes(("len=" + object).getBytes());
        }

        public String getType() {
            return Integer.class.getName();
        }
    }

    /** "A,B:text" gives text for the TOs of ROUTING A and B; "raw:" and "int:" give faulty results. */
    public static class Router extends BufferOutTest.Echo implements IRouting {
        /**
         * "A,B:three" splits into head "A,B" and text "three", giving destinations A and B.
         * "int:5" swaps in a RoutingObject whose payload is Integer 5, routed to A. "raw:plain"
         * swaps in the bare String "plain".
         */
        public List proceed(Object data) {
            String s = (String) data;
            int i = s.indexOf(':');
            String head = s.substring(0, i);
            String text = s.substring(i + 1);
            List destinations = new ArrayList();
            String[] ids = head.split(",");
            for (int k = 0; k < ids.length; k++) {
                destinations.add(new Destination(ids[k]));
            }
            Object result = new RoutingObject(text, destinations);
            if (head.equals("raw")) {
                result = text;
            } else if (head.equals("int")) {
                result = new RoutingObject(Integer.valueOf(text), Arrays.asList(new Object[] {new Destination("A")}));
            }
            return Arrays.asList(new Object[] {null, result});
        }
    }

    /** Returns "tick n", n counting the calls. */
    public static class Tick extends BufferOutTest.Echo {
        /**
         * Counter of the single Tick instance per node; the post-increment makes the first result
         * "tick 0".
         */
        private int n = 0;

        public List proceed(Object data) {
            return Arrays.asList(new Object[] {"tick " + n++});
        }
    }

    /** Throws on "again" once, and always on "drop" and "crash"; echoes the rest. */
    public static class Flaky extends BufferOutTest.Echo {
        /**
         * Set by every throw, drop and crash included, so "again" is refused only if no earlier
         * input has failed.
         */
        private boolean failed = false;

        public List proceed(Object data) {
            if ((data.equals("again") && !failed) || data.equals("drop") || data.equals("crash")) {
                failed = true;
                throw new IllegalStateException("refused " + data);
            }
            return Arrays.asList(new Object[] {data});
        }
    }

    /** Fails on its first call (the first tick, before any input), then echoes after 60 ms. */
    public static class Slow extends BufferOutTest.Echo {
        private boolean failed = false;

        public List proceed(Object data) {
            if (!failed) {
                failed = true;
                throw new IllegalStateException("first call");
            }
            try {
                // 60 ms is longer than the Slow node's 20 ms INTERVAL, so ticks arrive while a
                // call is still running.
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            return super.proceed(data);
        }
    }

    /** Retries "again", drops "drop" and fails on the others. */
    public static class Policy implements IRetryPolicy {
        /**
         * "crash" makes the policy itself fail; "again" gives true and "drop" gives false.
         */
        public boolean retry(Object object) {
            if (object.equals("crash")) {
                throw new IllegalStateException("policy failure");
            }
            return object.equals("again");
        }
    }

    /** Declares a LineProtocol server link of the given side on a free port. */
    private static String link(String name, String side) throws Exception {
        // Each call takes a new free port, so every link name must be declared once.
        int port = OdisTestSupport.freePort();
        ports.put(name, Integer.valueOf(port));
        // The side picks PROTOCOL_IN or PROTOCOL_OUT, so each link declares a protocol for its own
        // side only.
        links.append("<SOCKET name=\"" + name + "\"><PORT value=\"" + port + "\"/><SERVER_SIDE value=\"" + side
            + "\"/><PROTOCOL_" + side + " value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>");
        return name;
    }

    private static String node(String name, String from, String proceed, String tos) throws Exception {
        // A null from leaves out FROM, for the nodes driven only by INTERVAL or by nothing.
        // Otherwise link(from, "IN") both declares the socket and returns its name.
        return "<NODE name=\"" + name + "\">" + (from == null ? "" : "<FROM link=\"" + link(from, "IN")
            + "\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>") + "<ENGINE_PROCEED>" + proceed
            + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>" + tos + "</NODE>";
    }

    private static String to(String link, String type, String routing) throws Exception {
        // A null routing omits ROUTING, so results are matched by TYPE alone.
        return "<TO link=\"" + link(link, "OUT") + "\"><TYPE value=\"" + type + "\"/>"
            + (routing == null ? "" : "<ROUTING value=\"" + routing + "\"/>") + "</TO>";
    }

    @BeforeClass
    public static void start() throws Exception {
        // Types has IntEncoder and GenericEncoder with a TO for String and one for Integer. The
        // third TO of Route names outA without calling link(), so no socket is added, and ROUTING
        // C reaches the outA peer. Tick sends every 200 ms and Fast every 1 ms. Halt has neither
        // FROM nor INTERVAL.
        String nodes = node("Types", "inT", "<PROCESS value=\"" + T + "Measure\"/><ENCODER value=\"" + T + "IntEncoder\"/>"
                + "<ENCODER value=\"org.ow2.odis.encoder.GenericEncoder\"/>",
                to("outS", "java.lang.String", null) + to("outN", "java.lang.Integer", null))
            + node("Route", "inR", "<PROCESS value=\"" + T + "Router\"/>",
                to("outA", "java.lang.String", "A") + to("outB", "java.lang.String", "B")
                // a second TO on link outA
                + "<TO link=\"outA\"><TYPE value=\"java.lang.String\"/><ROUTING value=\"C\"/></TO>")
            + node("Tick", null, "<PROCESS value=\"" + T + "Tick\"/><INTERVAL value=\"200\"/>",
                to("outI", "java.lang.String", null))
            + node("Fast", null, "<PROCESS value=\"" + T + "Tick\"/><INTERVAL value=\"1\"/>",
                to("outF", "java.lang.String", null))
            + node("Retry", "inE", "<PROCESS value=\"" + T + "Flaky\"/><ON_EXCEPTION value=\"" + T + "Policy\"/>",
                to("outE", "java.lang.String", null))
            // ticks come faster than the proceed: each wake-up takes the single-shot path
            + node("Slow", "inW", "<PROCESS value=\"" + T + "Slow\"/><INTERVAL value=\"20\"/><ON_EXCEPTION value=\""
                + T + "Policy\"/>", to("outW", "java.lang.String", null))
            + node("Halt", null, "<PROCESS value=\"" + T + "Tick\"/>", to("outH", "java.lang.String", null));
        // nodes is computed before this expression reads links, so links already holds every
        // SOCKET declared by node() and to().
        launch = OdisTestSupport.launch("proceed-test.xml", "<CONFIGURATION><DOMAIN name=\"proceed\"/><NODES>" + nodes
            + "</NODES><CONNECTIONS>" + links + "</CONNECTIONS></CONFIGURATION>", new String[0],
            new String[] {"Types", "Route", "Tick", "Fast", "Retry", "Slow", "Halt"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    /**
     * Node MBeans are named org.ow2.odis.node.Node:type=<node name>.
     */
    private static Object mbean(String node, String attribute) throws Exception {
        return ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("org.ow2.odis.node.Node:type=" + node), attribute);
    }

    private static Socket connect(String link) throws Exception {
        return OdisTestSupport.connect(((Integer) ports.get(link)).intValue());
    }

    private static BufferedReader peer(String link) throws Exception {
        return OdisTestSupport.reader(connect(link));
    }

    /** Sends the lines to the node listening on link. */
    private static void send(String link, String[] lines) throws Exception {
        Socket socket = connect(link);
        for (int i = 0; i < lines.length; i++) {
            OdisTestSupport.sendLine(socket, lines[i]);
        }
    }

    /**
     * Compared as sets, so the order of BufferOutType does not matter.
     */
    private static void assertBufferOutTypes(String node, String[] types) throws Exception {
        assertEquals(new HashSet(Arrays.asList(types)), new HashSet(Arrays.asList((String[]) mbean(node, "BufferOutType"))));
    }

    @Test
    public void eachResultGoesThroughTheEncoderAndToOfItsClassAndOthersAreDropped() throws Exception {
        // Both peers connect before anything is sent.
        BufferedReader strings = peer("outS");
        BufferedReader integers = peer("outN");
        // the Longs have no TO: they are dropped and the node goes on
        send("inT", new String[] {"ab", "xyz"});
        // "ab" then "xyz" give "AB" and "XYZ" on outS, and len=2 and len=3 on outN, each link
        // keeping input order.
        assertEquals("AB", strings.readLine());
        assertEquals("XYZ", strings.readLine());
        assertEquals("len=2", integers.readLine());
        assertEquals("len=3", integers.readLine());
        // Only the two TO types have a buffer; Long has none.
        assertBufferOutTypes("Types", new String[] {"java.lang.String", "java.lang.Integer"});
    }

    @Test
    public void routingObjectsChooseTheToByRoutingId() throws Exception {
        BufferedReader a = peer("outA");
        BufferedReader b = peer("outB");
        // unknown id, payload without encoder and a result that is no RoutingObject are dropped
        send("inR", new String[] {"A:one", "B:two", "A,B:three", "Z:unknown", "int:5", "raw:plain", "A:four"});
        assertEquals("one", a.readLine());
        assertEquals("three", a.readLine());
        assertEquals("four", a.readLine());
        assertEquals("two", b.readLine());
        assertEquals("three", b.readLine());
        // ROUTING C belongs to the second TO on link outA, so "five" is read on the A peer.
        send("inR", new String[] {"C:five"});
        assertEquals("five", a.readLine());
        assertBufferOutTypes("Route", new String[] {"A", "B", "C"});
    }

    @Test
    public void intervalCallsTheProceedOnEachTick() throws Exception {
        BufferedReader peer = peer("outI");
        // Ticks started before this peer connected, so n is read from the first line received
        // rather than assumed 0.
        int n = Integer.parseInt(peer.readLine().substring("tick ".length()));
        assertEquals("tick " + (n + 1), peer.readLine());
        assertEquals("tick " + (n + 2), peer.readLine());
        // Reading "tick n+2" means calls 0 to n+2 were made, that is n+3 invocations at least.
        assertTrue(((Long) mbean("Tick", "ProceedInvocation")).longValue() >= n + 3);
    }

    @Test
    public void peersConnectingWhileTheServerOutSendsAllReceive() throws Exception {
        Socket last = null;
        // 500 connections arrive while Fast sends every millisecond; the last one must still
        // receive a tick.
        for (int i = 0; i < 500; i++) {
            last = connect("outF");
        }
        assertTrue(OdisTestSupport.reader(last).readLine().startsWith("tick "));
    }

    @Test
    public void retryPolicyDecidesWhetherAFailedInputIsTriedAgain() throws Exception {
        BufferedReader peer = peer("outE");
        send("inE", new String[] {"again", "drop", "crash", "ok"});
        // Traced: "again" fails, the policy retries it and it succeeds. "drop" fails and is not
        // retried, "crash" fails and its policy throws, and "ok" succeeds. That is three errors.
        assertEquals("again", peer.readLine());
        assertEquals("ok", peer.readLine());
        // again twice, drop, crash (its policy failed: dropped), ok
        assertEquals(Long.valueOf(5), mbean("Retry", "ProceedInvocation"));
        assertEquals(Long.valueOf(3), mbean("Retry", "ProceedError"));
    }

    @Test
    public void anInputTakenOnATickIsProceededOnce() throws Exception {
        // the first tick failed with no input, and the retry policy was asked about null
        BufferedReader peer = peer("outW");
        // Slow has already failed on its first tick, so "a" and "b" each come back once despite
        // the 20 ms ticks.
        send("inW", new String[] {"a"});
        assertEquals("a", peer.readLine());
        send("inW", new String[] {"b"});
        assertEquals("b", peer.readLine());
    }

    @Test
    public void aStartedEngineAskedToStopEnds() throws Exception {
        // EngineProceed is a Thread, which is why join and isAlive apply.
        EngineProceed engine = NodeManager.getInstance().getNode("Halt").getEngineProceed();
        // The stop goes through the engine's own state object; join then waits up to 5 seconds for
        // the thread to end.
        engine.getEngineState().setLifeState(engine, new StateEngineStopped());
        engine.join(5000);
        assertFalse(engine.isAlive());
    }
}
