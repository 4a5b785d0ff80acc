/*
 * Runs Launch once for the class with a first configuration given as -add and every other option
 * after it, while System.out and the records of the root java.util.logging logger are both copied
 * into printed. The setup writes an -i file (a QUEUE connection type, proxies and trust store
 * settings), a second -add file, an .act file and an older .gen file, then waits for the nodes In
 * and Out. Each test then checks one effect of that single start: the help text, the merge and
 * -act filter, -display, the file -gen writes, the node that failed, the system properties read
 * from the -i file, and the QUEUE link.
 */
package org.ow2.odis.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;

/**
 * One start with every option of Launch, as on the command line: -i (CONNECTIONS_FACTORY, PROXY,
 * TRUSTANCHORS), two -add files, -display, -gen, -act, -noStopOnError, -proxy, -trustAnchors, -h.
 */
public class LaunchOptionsTest {

    /**
     * The .act files go in this folder and are passed by path; the configuration files are written
     * to the test classpath root and passed by name.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** what the help (a log record or System.out) and -display (System.out) printed */
    private static final StringBuffer printed = new StringBuffer();
    /**
     * Real System.out, kept so the tee can still print to it and stop can put it back.
     */
    private static PrintStream systemOut;
    private static Thread launch;
    private static File gen;
    /**
     * IN port of node In, used by the test of the QUEUE link.
     */
    private static int inPort;

    /**
     * Every node runs Admin and text-encodes its String results.
     */
    private static final String ADMIN = "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/>"
        + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>";

    /**
     * Builds a node with a text decoder and a String TO; more goes between FROM and
     * ENGINE_PROCEED, for example an ENGINE_IN setting.
     */
    private static String node(String name, String from, String to, String more) {
        return "<NODE name=\"" + name + "\"><FROM link=\"" + from + "\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + more + ADMIN + "<TO link=\"" + to + "\"><TYPE value=\"java.lang.String\"/></TO></NODE>";
    }

    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        // The help may be logged instead of printed, so the message of each root log record is
        // captured too.
        java.util.logging.Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                printed.append(record.getMessage()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        });
        systemOut = System.out;
        // Tee: each byte goes into printed as one char and is also written to the real stdout, so
        // ASCII text such as tags and option names can be searched in printed.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                systemOut.write(b);
            }
        }, true));

        File root = new File(LaunchOptionsTest.class.getResource("/").toURI());
        // The -i file: QUEUE becomes a connection type through CONNECTIONS_FACTORY, and PROXY and
        // TRUSTANCHORS are checked later through system properties, since -proxy and -trustAnchors
        // are given.
        write(new File(root, "options-odis.xml"), "<ODIS><CONNECTIONS_FACTORY><CONNECTION name=\"QUEUE\">"
            + "<CLASS value=\"org.ow2.odis.connection.QueueFactory\"/></CONNECTION></CONNECTIONS_FACTORY>"
            + "<PROXY><HTTP host=\"proxy.test\" port=\"3128\"/><SOCKS host=\"socks.test\" port=\"1080\"/></PROXY>"
            + "<TRUSTANCHORS><TRUSTSTORE value=\"trust.jks\" password=\"secret\"/><DEBUG value=\"ssl\"/></TRUSTANCHORS></ODIS>");
        inPort = OdisTestSupport.freePort();
        // In -> QUEUE q -> Out: the QUEUE type exists only through CONNECTIONS_FACTORY
        write(new File(root, "options-b.xml"), "<CONFIGURATION><NODES>" + node("In", "in", "q", "") + node("Out", "q", "sink", "")
            + "</NODES><CONNECTIONS><SOCKET name=\"in\"><PORT value=\"" + inPort + "\"/><SERVER_SIDE value=\"IN\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "<QUEUE name=\"q\"/><MEMORY name=\"sink\"/></CONNECTIONS></CONFIGURATION>");
        // Lines starting with #, even after spaces, and blank lines are skipped, so Bad, In and
        // Out are listed and Skipped is not.
        File act = folder.newFile("active.act");
        write(act, "# nodes to start\nBad\n\n   # Skipped is not started\nIn\nOut\n");
        // -gen gets this path; the list of nodes is read from the same path with .act added.
        gen = new File(folder.getRoot(), "generated");
        // an older, longer file of that name: -gen replaces it
        write(new File(gen.getPath() + ".act"), "Bad\nSkipped\nIn\nOut\nGone1\nGone2\n");
        // Bad's NUMBER_OBJECT_MAX is not a number, so Bad cannot start; Skipped is left out by the
        // .act file.
        String first = "<CONFIGURATION><DOMAIN name=\"options\"/><NODES>"
            + node("Bad", "m1", "m2", "<ENGINE_IN><NUMBER_OBJECT_MAX value=\"x\"/></ENGINE_IN>") + node("Skipped", "m3", "m4", "")
            + "</NODES><CONNECTIONS><MEMORY name=\"m1\"/><MEMORY name=\"m2\"/><MEMORY name=\"m3\"/><MEMORY name=\"m4\"/>"
            + "</CONNECTIONS></CONFIGURATION>";
        // Only In and Out are awaited, since Bad never reaches STARTED and Skipped is never
        // loaded.
        launch = OdisTestSupport.launch("options-a.xml", first, new String[] {"-i", "options-odis.xml", "-add", "options-b.xml",
            "-display", "-gen", gen.getPath(), "-act", act.getPath(), "-noStopOnError", "-proxy", "-trustAnchors", "-h"},
            new String[] {"In", "Out"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
        // Put back after the stop, so output printed while stopping is still copied.
        System.setOut(systemOut);
    }

    @Test
    public void helpListsEveryOption() {
        // Each option must start a line in the help, hence the "\n" searched before it; the
        // options that take an argument end with a space.
        String[] options = {"-i ", "-h / -help", "-add ", "-gen ", "-noStopOnError", "-plugin", "-proxy", "-trustAnchors",
            "-act ", "-display"};
        for (int i = 0; i < options.length; i++) {
            assertTrue(options[i], printed.indexOf("\n" + options[i]) >= 0);
        }
    }

    @Test
    public void addMergesTheFilesAndActKeepsOnlyTheListedNodes() {
        // Both -add files are merged, then filtered by the .act list.
        List nodes = Arrays.asList(NodeManager.getInstance().getListNodes());
        assertTrue(nodes.toString(), nodes.containsAll(Arrays.asList(new String[] {"Bad", "In", "Out"})));
        assertFalse(nodes.toString(), nodes.contains("Skipped"));
    }

    @Test
    public void displayPrintsTheFinalConfiguration() {
        String text = printed.toString();
        // The printed configuration holds Out from the second file and the DOMAIN from the first,
        // but not the node that -act removed.
        assertTrue(text, text.indexOf("<NODE name=\"Out\">") >= 0 && text.indexOf("<DOMAIN name=\"options\"") >= 0);
        assertFalse(text, text.indexOf("<NODE name=\"Skipped\">") >= 0);
    }

    @Test
    public void genListsEveryConfiguredNode() throws Exception {
        // The list holds the four configured nodes in file order, including Skipped, and no trace
        // of Gone1 or Gone2, so the older six-line file is fully replaced.
        List lines = Files.readAllLines(new File(gen.getPath() + ".act").toPath());
        assertEquals(Arrays.asList(new String[] {"Bad", "Skipped", "In", "Out"}), lines);
    }

    @Test
    public void noStopOnErrorStartsTheNodesWithoutError() {
        // Bad does not start, yet -noStopOnError lets In start.
        assertFalse("STARTED".equals(NodeManager.getInstance().getNode("Bad").getState()));
        assertEquals("STARTED", NodeManager.getInstance().getNode("In").getState());
    }

    @Test
    public void proxyAndTrustAnchorsAreReadFromTheInitFile() {
        // Each value comes from the -i file written in start.
        assertEquals("proxy.test", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("socks.test", System.getProperty("socksProxyHost"));
        assertEquals("trust.jks", System.getProperty("javax.net.ssl.trustStore"));
        assertEquals("secret", System.getProperty("javax.net.ssl.trustStorePassword"));
        assertEquals("ssl", System.getProperty("javax.net.debug"));
    }

    @Test
    public void connectionsFactoryAddsAConnectionType() throws Exception {
        // GET XML sent to In gives a result that crosses the QUEUE link q to Out; Out's proceed
        // count reaching 1, within the 10 s the loop waits, shows the factory-made QUEUE type
        // works.
        Socket in = OdisTestSupport.connect(inPort);
        OdisTestSupport.sendLine(in, "GET XML");
        Node out = NodeManager.getInstance().getNode("Out");
        for (int i = 0; i < 100 && out.getProceedInvocation() == 0; i++) {
            Thread.sleep(100);
        }
        in.close();
        assertEquals(1, out.getProceedInvocation());
    }
}
