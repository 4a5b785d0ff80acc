/*
 * Launches, with -noStopOnError, a domain with one good node and two nodes whose settings are bad.
 * badPort reads from a socket link whose every value is bad and whose protocol classes are wrong.
 * badBuffer has a BUFFER_OUT with every value bad and a bad CLEAR. Each bad value is "bad"
 * followed by the element's index in its array, so checkFails can pair names[i] with "bad" + i.
 * Tests read node states under the Domain lock and call checkProperties on the attributes again to
 * read the error message.
 */
package org.ow2.odis.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.node.NodeManager;

/**
 * Bad values started with Launch -add -noStopOnError: checkProperties names every bad element, the
 * nodes using them do not start, the others do, and the domain still stops.
 */
public class ConfigurationErrorsTest {

    /**
     * Proceed and encoder shared by all three nodes.
     */
    private static final String NODE_BODY = "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/>"
        + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>";

    /**
     * Index gives the value, so PRIORITY gets "bad0" and SIZE_BYTE_MAX gets "bad2".
     */
    private static final String[] BAD_BUFFER = {"PRIORITY", "NUMBER_OBJECT_MAX", "SIZE_BYTE_MAX", "THRESHOLD",
        "SIGNAL_THRESHOLD", "MAX_ELAPS_TIME", "CYCLIC_TIME", "CLEAR_DELAY", "CONTEXTUAL"};

    /**
     * Here PORT gets "bad0" and SIZE_BYTE_MAX "bad4", a different suffix than in the buffer.
     */
    private static final String[] BAD_SOCKET = {"PORT", "TIMEOUT", "MIN_CLIENT", "MAX_MESSAGE", "SIZE_BYTE_MAX"};

    private static final String DECODER = "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/>";

    private static Thread launch;

    @BeforeClass
    public static void start() throws Exception {
        StringBuffer buffer = new StringBuffer("<BUFFER_OUT><TYPE value=\"java.lang.String\"/>");
        for (int i = 0; i < BAD_BUFFER.length; i++) {
            buffer.append("<").append(BAD_BUFFER[i]).append(" value=\"bad").append(i).append("\"/>");
        }
        // A CLEAR list whose entry SOMETIMES must be reported whole as "PEER_LOST,SOMETIMES".
        buffer.append("<CLEAR value=\"PEER_LOST,SOMETIMES\"/></BUFFER_OUT>");
        StringBuffer socket = new StringBuffer("<SOCKET name=\"inBad\"><SERVER_SIDE value=\"IN\"/>");
        for (int i = 0; i < BAD_SOCKET.length; i++) {
            socket.append("<").append(BAD_SOCKET[i]).append(" value=\"bad").append(i).append("\"/>");
        }
        // PROTOCOL_IN names a class that does not exist, and PROTOCOL_OUT one that is no protocol;
        // both must be named in the message.
        socket.append("<PROTOCOL_IN value=\"no.such.Protocol\"/><PROTOCOL_OUT value=\"java.lang.String\"/></SOCKET>");
        // The good node's CLEAR "peer_lost, EMPTY" has lower case and a space, and must still set
        // peer-lost and empty, as checked in everyBadBufferOutValueIsNamed.
        String xml = "<CONFIGURATION><DOMAIN name=\"errors\"/><NODES>"
            + "<NODE name=\"good\"><FROM link=\"in\">" + DECODER + "</FROM>" + NODE_BODY + "<ENGINE_OUT><BUFFER_OUT>"
            + "<TYPE value=\"java.lang.String\"/><CONTEXTUAL value=\"no\"/><CLEAR value=\"peer_lost, EMPTY\"/>"
            + "</BUFFER_OUT></ENGINE_OUT><TO link=\"out\"><TYPE value=\"java.lang.String\"/></TO></NODE>"
            + "<NODE name=\"badPort\"><FROM link=\"inBad\">" + DECODER + "</FROM>" + NODE_BODY
            + "<TO link=\"out2\"><TYPE value=\"java.lang.String\"/></TO></NODE>"
            + "<NODE name=\"badBuffer\"><FROM link=\"in3\">" + DECODER + "</FROM>" + NODE_BODY + "<ENGINE_OUT>" + buffer
            + "</ENGINE_OUT><TO link=\"out3\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + server("in", "IN") + server("out", "OUT") + socket + server("out2", "OUT") + server("in3", "IN")
            + "<MEMORY name=\"out3\"/></CONNECTIONS></CONFIGURATION>";
        launch = OdisTestSupport.launch("config-errors.xml", xml, new String[] {"-noStopOnError"},
            new String[] {"good"});
    }

    private static String server(String name, String side) throws Exception {
        // Socket link on a free port with no protocol elements.
        return "<SOCKET name=\"" + name + "\"><PORT value=\"" + OdisTestSupport.freePort() + "\"/><SERVER_SIDE value=\""
            + side + "\"/></SOCKET>";
    }

    /** The nodes that failed hold socket links that were initialized but never launched. */
    @AfterClass
    public static void stop() throws Exception {
        OdisTestSupport.stop(launch);
    }

    /** State of the node once the configuration has been applied (Domain is locked meanwhile). */
    private static String state(String name) {
        synchronized (Domain.getInstance()) {
            return NodeManager.getInstance().getNode(name).getState();
        }
    }

    /** The message of the checkProperties failure, which must name each of the elements. */
    private static String checkFails(AbstractAttribute attribute, String[] names) {
        // checkProperties must throw; if it returns, fail stops the test.
        try {
            attribute.checkProperties();
            fail(attribute.getPName() + " accepted");
        } catch (OdisAttributeException e) {
            for (int i = 0; i < names.length; i++) {
                // For example the socket message must contain: property PORT has an invalid value
                // "bad0".
                assertTrue(e.getMessage(), e.getMessage().indexOf("property " + names[i] + " has an invalid value \"bad"
                    + i + "\"") >= 0);
            }
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void badNodesDoNotStartAndTheOthersDo() throws Exception {
        assertEquals("STARTED", state("good"));
        assertTrue(!"STARTED".equals(state("badPort")));
        assertTrue(!"STARTED".equals(state("badBuffer")));
    }

    @Test
    public void everyBadBufferOutValueIsNamed() throws Exception {
        // Walks every node attribute, but checks only badBuffer and good, reading the buffer
        // declared for java.lang.String.
        Iterator it = Domain.getInstance().attribute.lsNodeAttributs.iterator();
        while (it.hasNext()) {
            NodeAttribute node = (NodeAttribute) it.next();
            BufferOutAttribute buffer = (BufferOutAttribute) node.getEngineOutAttribute().mapIdBufferOutAttribute
                .get("java.lang.String");
            if ("badBuffer".equals(node.getName())) {
                String message = checkFails(buffer, BAD_BUFFER);
                assertTrue(message, message.indexOf("property CLEAR has an invalid value \"PEER_LOST,SOMETIMES\"") >= 0);
            } else if ("good".equals(node.getName())) {
                // CONTEXTUAL "no" gives a buffer that is not contextual, and the CLEAR list sets
                // peer-lost and empty but not unused.
                assertTrue(!buffer.isContextual() && buffer.isClearWhenPeerLost() && buffer.isClearWhenEmpty()
                    && !buffer.isClearWhenUnused());
            }
        }
    }

    @Test
    public void everyBadSocketValueIsNamed() throws Exception {
        String message = checkFails(ConnectionManager.getCnxAttribute("inBad"), BAD_SOCKET);
        assertTrue(message, message.indexOf("property PROTOCOL_IN has an invalid value \"no.such.Protocol\"") >= 0);
        assertTrue(message, message.indexOf("property PROTOCOL_OUT has an invalid value \"java.lang.String\"") >= 0);
    }
}
