/*
 * Launches a domain with one node P, whose Admin proceed reads lines from a socket IN link and
 * writes its answers to a MEMORY link. Tests then work only through the platform MBean server,
 * reading attributes and invoking operations by ObjectName. NAME_ASCENDING runs the tests as d, i,
 * m, s, so the stopComponent test comes last and ends the launch, which is why there is no
 * @AfterClass.
 */
package org.ow2.odis.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.ow2.odis.OdisTestSupport;

/**
 * The MBeans of a running domain, used through the platform MBean server as a JMX client does.
 * The last test (by name) stops the domain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JmxTest {

    /**
     * Server on which the domain registers its MBeans.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    /**
     * Signature of an operation taking one int, as used by setState.
     */
    private static final String[] INT = {"int"};
    private static Thread launch;
    private static int inPort;

    private static ObjectName name(String mbean) throws Exception {
        return new ObjectName(mbean);
    }

    private static ObjectName node(String node) throws Exception {
        return name("org.ow2.odis.node.Node:type=" + node);
    }

    private static Object get(ObjectName mbean, String attribute) throws Exception {
        return SERVER.getAttribute(mbean, attribute);
    }

    /**
     * A null argument calls the operation with no parameters and an empty signature; otherwise it
     * passes the one argument with the given signature.
     */
    private static Object invoke(ObjectName mbean, String operation, Object argument, String[] signature) throws Exception {
        return SERVER.invoke(mbean, operation, argument == null ? new Object[0] : new Object[] {argument},
            argument == null ? new String[0] : signature);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Free port for link "in", which the memory test connects to.
        inPort = OdisTestSupport.freePort();
        // P answers on a MEMORY link that nobody reads, so its messages stay there
        launch = OdisTestSupport.launch("jmx.xml", "<CONFIGURATION><DOMAIN name=\"jmx\"/><NODES><NODE name=\"P\">"
            + "<FROM link=\"in\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/><ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/>"
            + "</ENGINE_PROCEED><TO link=\"m\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + "<SOCKET name=\"in\"><PORT value=\"" + inPort + "\"/><SERVER_SIDE value=\"IN\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "<MEMORY name=\"m\"/></CONNECTIONS></CONFIGURATION>", new String[0], new String[] {"P"});
    }

    @Test
    public void domainExportsItsConfigurationAndVersion() throws Exception {
        ObjectName domain = name("org.ow2.odis.domain.Domain:type=Domain");
        String xml = (String) invoke(domain, "exportXML", null, null);
        // The plain export holds node P but no PERSISTANT element, while the full export adds
        // PERSISTANT NO, which the launch XML never wrote.
        assertTrue(xml, xml.indexOf("<NODE name=\"P\">") >= 0 && xml.indexOf("<PERSISTANT") < 0);
        String full = (String) invoke(domain, "exportFullXML", null, null);
        assertTrue(full, full.indexOf("<PERSISTANT value=\"NO\"/>") >= 0);
        String version = (String) get(domain, "InfoVersion");
        assertTrue(version, version.indexOf("odis-core message-routing node") >= 0);
    }

    @Test
    public void initByStringAddsANodeThatSetStateStarts() throws Exception {
        // initByString takes the configuration as one String, adding P2 with two MEMORY links to
        // the running domain.
        invoke(name("org.ow2.odis.domain.Domain:type=Domain"), "initByString", "<CONFIGURATION><NODES><NODE name=\"P2\">"
            + "<FROM link=\"p2in\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM><ENGINE_PROCEED>"
            + "<PROCESS value=\"org.ow2.odis.admin.Admin\"/></ENGINE_PROCEED><TO link=\"p2out\"/></NODE></NODES>"
            + "<CONNECTIONS><MEMORY name=\"p2in\"/><MEMORY name=\"p2out\"/></CONNECTIONS></CONFIGURATION>",
            new String[] {"java.lang.String"});
        String[] nodes = (String[]) get(name("org.ow2.odis.node.NodeManager:type=Node Manager"), "ListNodes");
        assertTrue(Arrays.asList(nodes).containsAll(Arrays.asList(new String[] {"P", "P2"})));
        // The added node stays INITIALIZED until setState(2) returns TRUE and it is STARTED;
        // setState(9) returns FALSE.
        assertEquals("INITIALIZED", get(node("P2"), "State"));
        assertEquals(Boolean.TRUE, invoke(node("P2"), "setState", new Integer(2), INT));
        assertEquals("STARTED", get(node("P2"), "State"));
        assertEquals(Boolean.FALSE, invoke(node("P2"), "setState", new Integer(9), INT));
    }

    @Test
    public void memoryCountersFollowTheNodeAndCleanEmptiesIt() throws Exception {
        // Three "GET XML" lines make Admin answer three times into m.
        Socket in = OdisTestSupport.connect(inPort);
        for (int i = 0; i < 3; i++) {
            OdisTestSupport.sendLine(in, "GET XML");
        }
        ObjectName memory = name("org.ow2.odis.model.MemoryConnectionAttribute:type=m");
        // Polls every 100 ms, for at most about 10 seconds, until m holds three messages.
        for (int i = 0; i < 100 && !new Integer(3).equals(get(memory, "NumberMessage")); i++) {
            Thread.sleep(100);
        }
        in.close();
        // Three inputs give three invocations and no error.
        assertEquals(new Long(3), get(node("P"), "ProceedInvocation"));
        assertEquals(new Long(0), get(node("P"), "ProceedError"));
        assertEquals(new Integer(3), get(memory, "NumberMessage"));
        assertTrue(((Long) get(memory, "SizeByte")).longValue() > 0);
        String[] connections = (String[]) get(name("org.ow2.odis.connection.ConnectionManager:type=Connection Manager"),
            "ListConnection");
        // ListConnection entries read "[TYPE] name", as in "[MEMORY] m".
        assertTrue(Arrays.asList(connections).containsAll(Arrays.asList(new String[] {"[SOCKET] in", "[MEMORY] m"})));
        // After clean, both the message count and the byte size are zero.
        invoke(memory, "clean", null, null);
        assertEquals(new Integer(0), get(memory, "NumberMessage"));
        assertEquals(new Long(0), get(memory, "SizeByte"));
    }

    @Test
    public void stopComponentStopsTheNodesAndLaunchStopEndsTheProgram() throws Exception {
        // stopComponent leaves P STOPPED. Launch stop then ends the launch thread within 20
        // seconds and unregisters the Launch MBean.
        invoke(name("org.ow2.odis.node.NodeManager:type=Node Manager"), "stopComponent", null, null);
        assertEquals("STOPPED", get(node("P"), "State"));
        ObjectName launchName = name("org.ow2.odis.admin.Launch:type=Launch");
        invoke(launchName, "stop", null, null);
        launch.join(20000);
        assertFalse(launch.isAlive());
        assertFalse(SERVER.isRegistered(launchName));
    }
}
