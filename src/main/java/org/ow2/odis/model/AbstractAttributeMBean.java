package org.ow2.odis.model;

/**
 * Management interface shared by every attribute registered with JMX (the connection
 * attributes).
 */
public interface AbstractAttributeMBean
{
	/**
	 * @return the dotted name of the attribute, built from its parents
	 */
	public String getPName();
}
