package org.ow2.odis.connection;

/**
 * MBean intreface for the ConnectionManager
 *
 */
public interface ConnectionManagerMBean {

	/**
	 * @return List of all connections
	 */
	public String[] getListConnection();
}
