package org.ow2.odis.engine;

/**
* This interface must be used by every component which need to notify of the state of the activity
* to the OdisEngine.
*/
public interface  IEngineProceed {

	
	/**
	 * The OdisEngine activate the call of the proceed method.
	 */
	public void activeProceed();
	
	
	/**
	 * This method is called by the OdisEngine to get the name of the Node.
	 * @return the name of the Node
	 */
	public String getNodeName();
}
