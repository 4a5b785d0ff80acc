package org.ow2.odis.admin;

public interface PluginsRegistryMBean {
	
	/**
	 * List the plugins for administration purpose.
	 * 
	 * @return the list of plugins. The identity of the plugins can be reused
	 *   by method {@link #removePlugin(int) removePlugin(int)}
	 */
	String listOfPlugins();
	
	/**
	 * try to add the specified <b>plugin</b> to the plugins registry.	 
	 * 
	 * @param classname
	 * name of the class implementing IPlugin
	 * @return the reference identity of the plugin 
	 * @throws InstantiationException 
	 *   if factory is unable to instantiate the plugin.
	 */
	int addPlugin(String classname) throws InstantiationException;

	/**
	 * remove the plugin from the registry
	 * 
	 * @param identity
	 *   the identity of the plugin to remove
	 * @return <b>true</b> if the plugin was present, <b>false</b> if unknow plugin
	 */
	boolean removePlugin(int identity);

	/**
	 * remove all registered components from plugin registry.
	 */
	void removePlugins();

	/**
	 * return the description of the plugin identified by <b>identity</b>.
	 * @param identity
	 *   the identity of the plugin.
	 * @return "no description provided" if the plugin is unknown or has no
	 *   description, otherwise the description defined in the plugin.
	 */
	String getPluginDescription(int identity);

	/** 
	 * load the corresponding file configuration.
	 *  
	 * @param filename
	 *   the file configuration
	 */
	void loadPlugin(String filename);
}
