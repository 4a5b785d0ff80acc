/*
 * Starts one configuration once for the whole class and checks it from three sides against the
 * running singletons Domain, NodeManager and ConnectionManager. In that configuration, node relay
 * reads a line-protocol server socket and writes to a memory link, and node sink reads that memory
 * link and writes to a second server socket. start fills the static fields that the tests read,
 * and stop ends the launch thread after the last test. One test sends a line end to end and reads
 * declared numbers off runtime objects. Another exports the domain and re-reads the export into
 * the live domain, and the third queries the platform MBean server.
 */
package org.ow2.odis.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.engine.FWEvent;
import org.ow2.odis.engine.IProceed;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;
import org.ow2.odis.proceed.IRetryPolicy;

/**
 * A configuration with DOMAIN, NODES and CONNECTIONS (SOCKET and MEMORY) started with Launch -add:
 * its values reach the running parts, its export reads back without duplicates, and every
 * connection attribute is an MBean.
 */
public class ConfigurationRoundTripTest {

    /** Proceed that sends on what it receives. */
    public static class Echo implements IProceed {
        /**
         * Returns a one-element list holding the input unchanged, so each input gives exactly one
         * result with the same text.
         */
        public List proceed(Object data) {
            List result = new ArrayList();
            result.add(data);
            return result;
        }

        /**
         * Always reports success and does not read the given file.
         */
        public boolean init(String configFile) {
            return true;
        }

        public void close() {
        }

        public void notifyFWEvent(FWEvent event) {
        }
    }

    /** Retry policy named by ON_EXCEPTION. */
    public static class Retry implements IRetryPolicy {
        /**
         * Always refuses a retry; the tests only check that this class name survives the export,
         * never that it is called.
         */
        public boolean retry(Object object) {
            return false;
        }
    }

    /**
     * The proceed section of relay; sink writes its own because it adds ON_EXCEPTION and a version
     * attribute on the encoder.
     */
    private static final String NODE_BODY = "<ENGINE_PROCEED><PROCESS value=\"" + Echo.class.getName() + "\"/>"
        + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>";
    private static final String DECODER = "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/>";

    /**
     * Set by start and read by the tests; launch is the thread handed to stop after all tests.
     */
    private static Thread launch;
    private static File path;
    /**
     * Both sockets are declared with the framework as server (SERVER_SIDE IN and OUT), so the test
     * connects as a client to each port.
     */
    private static int inPort;
    private static int outPort;

    @BeforeClass
    public static void start() throws Exception {
        path = Files.createTempDirectory("odis-config").toFile();
        // The ports are picked before the XML is built because they are written into the PORT
        // values.
        inPort = OdisTestSupport.freePort();
        outPort = OdisTestSupport.freePort();
        // The declared numbers are the ones checked later: NUMBER_OBJECT_MAX 5 on relay's String
        // out buffer, MAX_MESSAGE 7 on in and 50 on mem; PERSISTANT YES is what makes relay's IN
        // directory appear under PATH.
        String xml = "<CONFIGURATION><DOMAIN name=\"cfg\"><PATH value=\"" + path + "\"/></DOMAIN><NODES>"
            // the DESCRIPTION holds characters that the export must escape to read back
            + "<NODE name=\"relay\"><DESCRIPTION value=\"in &amp; &lt;out&gt; &quot;1&quot;\"/>"
            + "<PERSISTANT value=\"YES\"/><FROM link=\"in\">" + DECODER + "<LIMIT_OCTET_SIZE value=\"500\"/></FROM>"
            + NODE_BODY
            + "<ENGINE_OUT><POLICY value=\"org.ow2.odis.policy.RoundRobinWithPriorityPolicy\"/>"
            + "<BUFFER_OUT><TYPE value=\"java.lang.String\"/><NUMBER_OBJECT_MAX value=\"5\"/></BUFFER_OUT>"
            + "</ENGINE_OUT><TO link=\"mem\"><TYPE value=\"java.lang.String\"/></TO></NODE>"
            + "<NODE name=\"sink\"><FROM link=\"mem\">" + DECODER + "</FROM><ENGINE_PROCEED><PROCESS value=\""
            + Echo.class.getName() + "\"/><ON_EXCEPTION value=\"" + Retry.class.getName() + "\"/><ENCODER value=\""
            + "org.ow2.odis.encoder.TextEncoder\" version=\"2\"/></ENGINE_PROCEED>"
            + "<TO link=\"out\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + "<SOCKET name=\"in\"><PORT value=\"" + inPort + "\"/><SERVER_SIDE value=\"IN\"/><MAX_MESSAGE value=\"7\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "<MEMORY name=\"mem\"><MAX_MESSAGE value=\"50\"/></MEMORY>"
            + "<SOCKET name=\"out\"><PORT value=\"" + outPort + "\"/><SERVER_SIDE value=\"OUT\"/>"
            + "<PROTOCOL_OUT value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "</CONNECTIONS></CONFIGURATION>";
        // No extra launcher options are given; the last array names the two nodes declared in the
        // XML.
        launch = OdisTestSupport.launch("config-roundtrip.xml", xml, new String[0], new String[] {"relay", "sink"});
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    @Test
    public void declaredValuesReachTheRunningParts() throws Exception {
        // ports and line protocols: a line goes in -> relay -> memory link -> sink -> out
        BufferedReader out = OdisTestSupport.reader(OdisTestSupport.connect(outPort));
        // The reader on out is opened first, so sink already has a peer when the line reaches it.
        Socket in = OdisTestSupport.connect(inPort);
        OdisTestSupport.sendLine(in, "hello");
        // Equality shows that both echo proceeds and each decoder and encoder pair hand the text
        // through unchanged.
        assertEquals("hello", out.readLine());
        in.close();

        assertEquals("cfg", Domain.getInstance().getName());
        assertTrue(new File(path, "relay" + File.separator + "IN").isDirectory());
        Node relay = NodeManager.getInstance().getNode("relay");
        // The 5 from NUMBER_OBJECT_MAX becomes the object limit of the buffer keyed by the class
        // name java.lang.String.
        assertEquals(5, relay.getEngineOut().getBufferOutManager().getBufferOut("java.lang.String").getAttribut()
            .getSizeObjectMax());
        // MAX_MESSAGE becomes getSizeObjectMax on both kinds of connection attribute: 7 for the
        // socket and 50 for the memory link.
        assertEquals(7, ((SocketConnectionAttribute) ConnectionManager.getCnxAttribute("in")).getSizeObjectMax());
        assertEquals(50, ((MemoryConnectionAttribute) ConnectionManager.getCnxAttribute("mem")).getSizeObjectMax());
    }

    @Test
    public void exportsReadBackIntoEqualAttributes() throws Exception {
        Domain domain = Domain.getInstance();
        // Counts taken before any re-import: 2 nodes and 3 connections for this configuration.
        int nodes = domain.attribute.lsNodeAttributs.size();
        int connections = domain.attribute.lsCnxAttributs.size();
        // Both the short and the full export must keep ON_EXCEPTION and re-import without adding
        // entries.
        String[] exports = {domain.exportXML(), domain.exportFullXML()};
        for (int i = 0; i < exports.length; i++) {
            assertTrue(exports[i], exports[i].indexOf("<ON_EXCEPTION value=\"" + Retry.class.getName()) >= 0);
            // Re-reading the same declarations must leave the node list, the connection list and
            // the NodeManager's node array at their earlier sizes, so duplicates are merged and
            // not appended.
            domain.initByString(exports[i]);
            assertEquals(exports[i], nodes, domain.attribute.lsNodeAttributs.size());
            assertEquals(exports[i], connections, domain.attribute.lsCnxAttributs.size());
            assertEquals(exports[i], nodes, NodeManager.getInstance().getListNodes().length);
        }
        // a changed value makes the declaration a conflicting one, refused with stopOnError
        String changed = exports[0].replaceAll("NUMBER_OBJECT_MAX value=\"5\"", "NUMBER_OBJECT_MAX value=\"6\"");
        // The error message must name the node whose value changed, here relay with 6 in place of
        // 5.
        try {
            domain.initByString(changed);
            fail("a changed node must conflict with the running one");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("relay") >= 0);
        }
        // The refused import adds no node.
        assertEquals(nodes, domain.attribute.lsNodeAttributs.size());
    }

    @Test
    public void everyConnectionAttributeIsAnMBean() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        String[] names = {"SocketConnectionAttribute:type=in", "SocketConnectionAttribute:type=out",
            "MemoryConnectionAttribute:type=mem"};
        for (int i = 0; i < names.length; i++) {
            // For example "org.ow2.odis.model.SocketConnectionAttribute:type=in"; each name must
            // match exactly one registered bean.
            ObjectName name = new ObjectName("org.ow2.odis.model." + names[i]);
            assertEquals(names[i], 1, server.queryNames(name, null).size());
            // The expected PName is built from the type: "SocketConnectionAttribute:type=in" is
            // cut before "Connection" to "Socket", upper-cased and wrapped to "cfg.SOCKETCnx"; mem
            // gives "cfg.MEMORYCnx", and both socket links expect the same value.
            assertEquals("cfg." + names[i].substring(0, names[i].indexOf("Connection")).toUpperCase() + "Cnx",
                server.getAttribute(name, "PName"));
        }
        // JMX stayed on: the nodes started after the links are registered too
        assertEquals(1, server.queryNames(new ObjectName("org.ow2.odis.node.Node:type=sink"), null).size());
    }
}
