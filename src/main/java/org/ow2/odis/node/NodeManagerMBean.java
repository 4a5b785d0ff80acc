package org.ow2.odis.node;

/** 
 * JMX interface of the <tt>Node</tt> container.
 */
public interface NodeManagerMBean {

	/**
	 * @return the  List of node Name 
	 */
	public String[] getListNodes();
/**
	 * Suspend every started node, then stop every node
	 */
	public void stopComponent();
	/**
	 * Unload every node
	 */
	public void unloadComponent();
	/**
	 * Use this Methode to initialise NodeManager by String
	 * @param config
	 */
	public void initByString(String config);

}
