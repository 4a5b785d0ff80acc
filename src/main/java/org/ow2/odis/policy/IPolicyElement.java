/*
 * Gives policies each element's priority, identity and count of waiting messages.
 */
package org.ow2.odis.policy;

public interface IPolicyElement {	
	public final static String PROPERTY_PRIORITY 	= "priority";
	public final static String PROPERTY_ID			= "id";	
	
	public int getPriority();
	public String getId();
	public int getPendingMessage();
	
}
