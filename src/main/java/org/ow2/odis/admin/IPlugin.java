package org.ow2.odis.admin;

/**
 * general interface for plugins.
 */
public interface IPlugin {
	/**
	 * the name of the plugin.
	 * 
	 * @return the name.
	 */
	String getName();

	/**
	 * a description of the plugin.
	 * 
	 * @return the description
	 */
	String getDescription();

	/**
	 * method to indicate the start of the plugin.
	 */
	void bind();

	/**
	 * method to indicate the end of the plugin.
	 */
	void unbind();
}
