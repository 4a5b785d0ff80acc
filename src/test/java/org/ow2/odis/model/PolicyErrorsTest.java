package org.ow2.odis.model;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ow2.odis.OdisTestSupport;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.node.NodeManager;

/**
 * An ENGINE_IN POLICY that is no policy, on a declared link, started with Launch -add
 * -noStopOnError: its node does not start, the nodes declared after it do, and the domain stops.
 */
public class PolicyErrorsTest {

    private static final String NODE_BODY = "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/>"
        + "<ENCODER value=\"org.ow2.odis.encoder.TextEncoder\"/></ENGINE_PROCEED>";

    private static final String DECODER = "<DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/>";

    @Test
    public void aBadPolicyStopsOnlyItsNode() throws Exception {
        String xml = "<CONFIGURATION><DOMAIN name=\"policy\"/><NODES><NODE name=\"badPolicy\"><FROM link=\"in1\">"
            + DECODER + "</FROM><ENGINE_IN><POLICY value=\"java.lang.String\"/></ENGINE_IN>" + NODE_BODY + "</NODE>"
            + "<NODE name=\"good\"><FROM link=\"in2\">" + DECODER + "</FROM>" + NODE_BODY
            + "<TO link=\"out\"><TYPE value=\"java.lang.String\"/></TO></NODE></NODES><CONNECTIONS>"
            + "<MEMORY name=\"in1\"/><MEMORY name=\"in2\"/><MEMORY name=\"out\"/></CONNECTIONS></CONFIGURATION>";
        Thread launch = OdisTestSupport.launch("config-policy.xml", xml, new String[] {"-noStopOnError"}, new String[] {"good"});
        synchronized (Domain.getInstance()) {
            assertTrue(!"STARTED".equals(NodeManager.getInstance().getNode("badPolicy").getState()));
        }
        OdisTestSupport.stop(launch);
    }
}
