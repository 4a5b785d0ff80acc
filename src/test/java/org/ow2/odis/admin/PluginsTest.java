/*
 * Starts Launch with an -i file whose PLUGINS section names CountingPlugin, an unknown -plugin
 * class and a second -plugin of CountingPlugin. It then drives the PluginsRegistry MBean on the
 * platform server to add, describe, remove and list plugins, and finally checks that Launch.stop
 * unbinds the rest. The counts are CountingPlugin's static counters, shared by every instance in
 * the JVM.
 */
package org.ow2.odis.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.ow2.odis.OdisTestSupport;

/**
 * Plugins bound from PLUGINS of the -i file and from -plugin, managed through the PluginsRegistry
 * MBean, unbound by Launch.stop.
 */
public class PluginsTest {

    @Test
    public void pluginsAreBoundManagedAndUnbound() throws Exception {
        File root = new File(PluginsTest.class.getResource("/").toURI());
        OutputStream out = new FileOutputStream(new File(root, "plugins-odis.xml"));
        out.write(("<ODIS><PLUGINS><PLUGIN NAME=\"counting\"><CLASS value=\"org.ow2.odis.admin.CountingPlugin\"/></PLUGIN>"
            + "</PLUGINS></ODIS>").getBytes("UTF-8"));
        out.close();
        // -i comes first: PLUGINS are read before the other options; an unknown plugin class is
        // reported and the options after it are still read
        Thread launch = new Thread(new Runnable() {
            public void run() {
                try {
                    Launch.main(new String[] {"-i", "plugins-odis.xml", "-plugin", "no.such.Plugin", "-plugin",
                        "org.ow2.odis.admin.CountingPlugin"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        launch.setDaemon(true);
        launch.start();
        // Waits up to 10 s for two binds: one from PLUGINS and one from the second -plugin;
        // no.such.Plugin binds nothing.
        for (int i = 0; i < 100 && CountingPlugin.bound < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, CountingPlugin.bound);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName registry = new ObjectName("org.ow2.odis.admin.PluginsRegistry:type=PluginsRegistry");
        String[] intSignature = {"int"};
        // addPlugin binds a third instance and returns its index, used below for the description.
        Integer added = (Integer) server.invoke(registry, "addPlugin", new Object[] {"org.ow2.odis.admin.CountingPlugin"},
            new String[] {"java.lang.String"});
        assertEquals(3, CountingPlugin.bound);
        assertEquals("counts bind and unbind", server.invoke(registry, "getPluginDescription", new Object[] {added}, intSignature));
        // Removing index 0, the plugin bound first, unbinds it: unbound becomes 1.
        assertEquals(Boolean.TRUE, server.invoke(registry, "removePlugin", new Object[] {new Integer(0)}, intSignature));
        assertEquals(1, CountingPlugin.unbound);
        String list = (String) server.invoke(registry, "listOfPlugins", new Object[0], new String[0]);
        // Index 0 is gone while index 1 and the added index remain, so indexes are not renumbered
        // after a removal.
        assertTrue(list, list.indexOf("[0]") < 0 && list.indexOf("[1] counting") >= 0 && list.indexOf("[" + added + "] counting") >= 0);

        // Stopping unbinds the two plugins still registered: 1 + 2 = 3.
        OdisTestSupport.stop(launch);
        assertEquals(3, CountingPlugin.unbound);
    }
}
