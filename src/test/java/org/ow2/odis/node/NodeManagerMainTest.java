/*
 * Checks the short launcher by writing a one-node configuration file into the class-path root and
 * running NodeManager.main with only the file name. The test waits until node N is started, checks
 * the domain name, stops the launch and checks that main's thread has ended.
 */
package org.ow2.odis.node;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.ow2.odis.OdisTestSupport;

/** The short launcher: NodeManager &lt;file&gt; starts the configuration as Launch -add does. */
public class NodeManagerMainTest {

    @Test
    public void nodeManagerStartsTheConfigurationFile() throws Exception {
        // The class-path root is a directory, and main is given only the bare file name written
        // there.
        File root = new File(NodeManagerMainTest.class.getResource("/").toURI());
        OutputStream out = new FileOutputStream(new File(root, "node-manager.xml"));
        out.write(("<CONFIGURATION><DOMAIN name=\"short\"/><NODES><NODE name=\"N\"><FROM link=\"in\"><DECODER value=\"org.ow2.odis.decoder.TextDecoder\"/></FROM>"
            + "<ENGINE_PROCEED><PROCESS value=\"org.ow2.odis.admin.Admin\"/></ENGINE_PROCEED><TO link=\"out\"/></NODE>"
            + "</NODES><CONNECTIONS><MEMORY name=\"in\"/><MEMORY name=\"out\"/></CONNECTIONS></CONFIGURATION>").getBytes("UTF-8"));
        out.close();
        // main runs on its own thread so the test can wait, check and stop meanwhile; an exception
        // is printed so that it ends that thread instead of the test.
        Thread launch = new Thread(new Runnable() {
            public void run() {
                try {
                    NodeManager.main(new String[] {"node-manager.xml"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the stop fails.
        launch.setDaemon(true);
        launch.start();
        OdisTestSupport.waitStarted("N");
        assertEquals("short", org.ow2.odis.domain.Domain.getInstance().getName());
        OdisTestSupport.stop(launch);
        // The stop must make main return.
        assertEquals(false, launch.isAlive());
    }
}
