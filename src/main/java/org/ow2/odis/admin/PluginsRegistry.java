package org.ow2.odis.admin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.ConnectionFactory;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisFactoryException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.services.IFactoryService;

/**
 * the <b>class</b> used to register Plugins. This <b>class</b> manage a list
 * of plugins, each plugins is defined by a class (which implements
 * {@link IPlugin}).
 * 
 * All the plugins are instantiated by {@link IFactoryService factory} and
 * method {@link IPlugin#bind()} is invoked on each plugin when it is added to
 * PluginsRegistry. And at the ending of {@link Launch#stop() Launch.stop()},
 * method {@link IPlugin#unbind()} is invoked on each element of
 * PluginsRegistry
 */
public final class PluginsRegistry implements PluginsRegistryMBean {

    private static int seqIdentity = 0;

    // names used in the xml file
    private static final String CST_PLUGINS = "PLUGINS";
    private static final String CST_PLUGIN = "PLUGIN";
    private static final String CST_NAME = "NAME";
    private static final String CST_CLASS = "CLASS";
    private static final String CST_VALUE = "value";
    /** Define a static logger variable */
    private static final Logger LOGGER = Monolog.initialize().getLogger(PluginsRegistry.class.getName());

    /** entry of the registry: identity, name and instance of a plugin */
    final class PluginEntry {
        int identity;
        String name = "";
        IPlugin classe = null;

        public PluginEntry(int pIdentity, String pName, IPlugin pClasse) {
            identity = pIdentity;
            name = pName;
            classe = pClasse;
        }
    }

    /** list of registered plugins */
    private List plugins = new ArrayList();

    /** instance of the class follower singleton pattern */
    private static final PluginsRegistryMBean instance = new PluginsRegistry();

    private PluginsRegistry() {
        JMX.getInstance().registerMBean("PluginsRegistry", this);
    }

    public static PluginsRegistryMBean getInstance() {
        return instance;
    }

    /**
     * List the plugins for administration purpose.
     * 
     * @return the list of plugins. The identity of the plugins can be reused by
     *         method {@link #removePlugin(int) removePlugin(int)}
     */
    public String listOfPlugins() {
        StringBuffer result = new StringBuffer("");
        Iterator itPlugins = plugins.iterator();
        while (itPlugins.hasNext()) {
            PluginEntry entry = (PluginEntry) itPlugins.next();
            if (entry.classe != null) {
                result.append("[");
                result.append(entry.identity);
                result.append("] ");
                result.append(entry.name);
                result.append(System.getProperty("line.separator"));
            }
        }
        return result.toString();
    }

    /**
     * try to add the specified <b>plugin</b> to the plugins registry.
     * 
     * @param classe
     *            name of the class implementing IPlugin.
     * @return the reference identity of the plugin
     * @throws InstantiationException
     *             if factory is unable to instantiate the plugin.
     */
    public int addPlugin(String classe) throws InstantiationException {

        try {
            int result = -1;
            IFactoryService factory = Domain.getInstance().getFactoryInstance();
            IPlugin plugin = (IPlugin) factory.getInstanceOf(classe, "1");
            if (plugin != null) {
                result = seqIdentity++;
                plugins.add(new PluginEntry(result, plugin.getName(), plugin));
                plugin.bind();
            } else {
                throw new InstantiationException("class unknown `" + classe + "'");
            }
            return result;
        } catch (OdisFactoryException ex) {
            LOGGER.log(BasicLevel.ERROR, "unable to addPlugin", ex);
            throw new InstantiationException();
        }
    }

    /**
     * remove the plugin from the registry
     * 
     * @param identity
     *            the identity of the plugin to remove
     * @return <b>true</b> if the plugin was present, <b>false</b> if unknow
     *         plugin
     */
    public boolean removePlugin(int identity) {
        boolean result = false;
        Iterator itPlugins = plugins.iterator();
        while (itPlugins.hasNext()) {
            PluginEntry entry = (PluginEntry) itPlugins.next();
            if ((entry.identity == identity) && (entry.classe != null)) {
                entry.classe.unbind();
                entry.classe = null;
                result = true;
            }
        }
        return result;
    }

    /**
     * remove all registered components from plugin registry.
     */
    public void removePlugins() {
        while (!plugins.isEmpty()) {
            PluginEntry entry = (PluginEntry) plugins.remove(0);
            if (entry.classe != null) entry.classe.unbind();
        }
    }

    /**
     * return the description of the plugin identified by <b>identity</b>.
     * 
     * @param identity
     *            the identity of the plugin.
     * @return "no description provided" if the plugin is unknown or has no
     *         description, otherwise the description defined in the plugin.
     */
    public String getPluginDescription(int identity) {
        String result = "no description provided";
        Iterator itPlugins = plugins.iterator();
        while (itPlugins.hasNext()) {
            PluginEntry entry = (PluginEntry) itPlugins.next();
            if ((entry.identity == identity) && (entry.classe != null) && (entry.classe.getDescription() != null)) {
                result = entry.classe.getDescription();
            }
        }
        return result;

    }

    /**
     * load the corresponding file configuration.
     * 
     * @param filename
     *            the file configuration
     */
    public void loadPlugin(String filename) {
        try {
            URL url = ConnectionFactory.class.getResource("/" + filename);
            if (url == null) {
                url = new URL(filename);
            }
            if (url != null) {
                Document doc = new SAXBuilder().build(url.openStream());
                Element root = doc.getRootElement();
                Element cf = root.getChild(CST_PLUGINS);
                Iterator it = cf.getChildren(CST_PLUGIN).iterator();
                while (it.hasNext()) {
                    Element element = (Element) it.next();
                    String key = element.getAttributeValue(CST_NAME);
                    Element classe = element.getChild(CST_CLASS);
                    if (classe == null) {
                        if (LOGGER.isLoggable(BasicLevel.WARN)) {
                            StringBuffer warn = new StringBuffer();
                            warn.append("Bad configuration into file \"");
                            warn.append(url);
                            warn.append("\" for plugin \"");
                            warn.append(key);
                            warn.append("\" <" + CST_CLASS + " " + CST_VALUE + "=\"...\"/> is missing.");
                            LOGGER.log(BasicLevel.WARN, warn.toString());
                        }
                    } else {
                        addPlugin(classe.getAttributeValue(CST_VALUE));
                    }
                }
            } else {
                StringBuffer warn = new StringBuffer();
                warn.append("No file \"");
                warn.append(filename);
                warn.append("\" ");
                LOGGER.log(BasicLevel.WARN, warn.toString());
            }
        } catch (JDOMException e) {
            LOGGER.log(BasicLevel.ERROR, "Init of plugins failed", e);
        } catch (Exception e) {
            StringBuffer warn = new StringBuffer();
            warn.append("No or bad file \"");
            warn.append(filename);
            warn.append("\" ");
            LOGGER.log(BasicLevel.WARN, warn.toString(), e);

        }

    }

}
