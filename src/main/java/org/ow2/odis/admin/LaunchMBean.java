package org.ow2.odis.admin;

import org.ow2.odis.exception.OdisException;
import org.ow2.odis.exception.StateException;

/*
* @see org.ow2.odis.admin.Launch
*/
public interface LaunchMBean {
	
	/**
	 * initialized registered ODIS Components using <code>Launch.doc</code>
	 * field.
	 * 
	 * @throws OdisException 
	 * if validation or a state change failed. 
	 */
    void start() throws OdisException;

	/**
	 * stop all the components and destroy references to <b>this</b>, 
	 * <b>doc</b> fields.
	 * 
	 * @throws StateException 
	 * if a component failed to stop 
	 */
    void stop() throws StateException;
}
