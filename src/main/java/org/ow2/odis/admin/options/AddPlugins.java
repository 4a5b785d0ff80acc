/*
 * Registers each plugin named with "-plugin name" in the PluginsRegistry singleton as soon as the
 * option is parsed, so postDeclare has nothing left to do.
 */
package org.ow2.odis.admin.options;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.PluginsRegistry;

/**
 * Management of the adding of a plugins.
 */
public class AddPlugins implements IAction {
	
	// ##################################################
	// Constants
	// ##################################################
	private static final Logger LOGGER = Monolog.initialize().getLogger(AddPlugins.class.getName());

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// add a plugin
		String pluginName="";
		if ("-plugin".equals(arg[index])) {
			index++;
            try {
            	pluginName = arg[index];
            	PluginsRegistry.getInstance().addPlugin(pluginName);
			} catch (ClassCastException e) {
				LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("plugin class ")
							.append(pluginName)
							.append(" is not a plugin").toString());
			} catch (Exception e) {
				LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("plugin class ")
							.append(pluginName)
							.append(" error ").toString(), e);
			}
            // The name is consumed whether or not registration succeeded, so parsing goes on with
            // the argument after it.
            index++;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-plugin       : add a new plugin";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
	}

}
