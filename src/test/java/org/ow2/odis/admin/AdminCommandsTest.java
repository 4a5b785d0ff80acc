/*
 * Starts a one-node domain whose Admin proceed reads command lines from a LineProtocol server-IN
 * socket and writes its text answers to a LineProtocol server-OUT socket. The class setup picks
 * two free ports, builds the configuration around them, launches it and connects a client to each
 * link. Each test sends a command through answer, which reads lines up to the answer's end marker.
 * Both tests share the running domain and the two sockets for the whole class.
 */
package org.ow2.odis.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.node.NodeManager;

/**
 * Admin commands sent as lines to a node whose proceed is Admin, answers read on its server-OUT
 * link, as with nc.
 */
public class AdminCommandsTest {

    /**
     * Launch thread, kept so that stop can end the domain and wait for the thread.
     */
    private static Thread launch;
    private static Socket in;
    private static BufferedReader answers;

    @BeforeClass
    public static void start() throws Exception {
        // Two distinct ports, because freePort never gives the same port twice in one JVM.
        int inPort = OdisTestSupport.freePort();
        int outPort = OdisTestSupport.freePort();
        // Lines arrive on Admin_In and are decoded as text for Admin; String results are
        // text-encoded and written to Admin_Out, where the test is the client.
        String xml = "<CONFIGURATION><DOMAIN name=\"admin\"/><NODES>"
            + "<NODE name=\"AdminNode\"><FROM link=\"Admin_In\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/><ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>"
            + "<TO link=\"Admin_Out\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + "<SOCKET name=\"Admin_In\"><PORT value=\"" + inPort + "\"/><SERVER_SIDE value=\"IN\"/>"
            + "<PROTOCOL_IN value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "<SOCKET name=\"Admin_Out\"><PORT value=\"" + outPort + "\"/><SERVER_SIDE value=\"OUT\"/>"
            + "<PROTOCOL_OUT value=\"org.ow2.odis.connection.socket.LineProtocol\"/></SOCKET>"
            + "</CONNECTIONS></CONFIGURATION>";
        // Returns only once AdminNode is STARTED, so the node's sockets are set up before the test
        // connects; connect still retries for up to 10 s.
        launch = OdisTestSupport.launch("admin-test.xml", xml, new String[0], new String[] {"AdminNode"});
        // The answer reader is connected before the command socket, so it is in place before any
        // command is sent.
        answers = OdisTestSupport.reader(OdisTestSupport.connect(outPort));
        in = OdisTestSupport.connect(inPort);
    }

    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    /** Reads the answer document, up to its closing line. */
    private static String answer(String command) throws Exception {
        OdisTestSupport.sendLine(in, command);
        StringBuffer buffer = new StringBuffer();
        String line;
        // An XML answer ends at its </CONFIGURATION> line and a command answer is the single line
        // OK. readLine gives null at end of stream and times out after 10 s because reader set
        // that timeout, so a missing end marker fails the test rather than blocking it.
        while ((line = answers.readLine()) != null) {
            buffer.append(line).append('\n');
            if (line.indexOf("</CONFIGURATION>") >= 0 || line.equals("OK")) {
                break;
            }
        }
        return buffer.toString();
    }

    @Test
    public void getXmlAnswersTheRunningConfigurationAndFullAddsDefaults() throws Exception {
        String xml = answer("GET XML");
        // The plain answer leaves out settings left at their default, such as PERSISTANT; the FULL
        // answer writes them, with PERSISTANT as NO.
        assertTrue(xml, xml.indexOf("<NODE name=\"AdminNode\">") >= 0);
        assertTrue(xml, xml.indexOf("<PERSISTANT") < 0);
        String full = answer("GET FULL XML");
        assertTrue(full, full.indexOf("<PERSISTANT value=\"NO\"/>") >= 0);
    }

    @Test
    public void addXmlAddsNodesAndConnectionsToTheRunningDomain() throws Exception {
        // The configuration follows the command on the same line; the added node uses two MEMORY
        // links, so no port is needed.
        String answer = answer("ADD XML<CONFIGURATION><NODES><NODE name=\"Added\"><FROM link=\"added_in\">"
            + "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM><ENGINE_PROCEED>"
            + "<PROCESS value=\"org.ow2.odis.admin.Admin\"/></ENGINE_PROCEED><TO link=\"added_out\"/></NODE></NODES>"
            + "<CONNECTIONS><MEMORY name=\"added_in\"/><MEMORY name=\"added_out\"/></CONNECTIONS></CONFIGURATION>");
        assertEquals("OK", answer.trim());
        // added as initialized; a Node MBean setState(2) starts it
        assertEquals("INITIALIZED", NodeManager.getInstance().getNode("Added").getState());
        // Connections are listed as "[TYPE] name".
        assertTrue(Arrays.asList(ConnectionManager.getInstance().getListConnection()).contains("[MEMORY] added_out"));
        String xml = answer("GET XML");
        // The running configuration now includes the added node and its connections.
        assertTrue(xml, xml.indexOf("<NODE name=\"Added\">") >= 0 && xml.indexOf("<MEMORY name=\"added_in\">") >= 0);
    }
}
