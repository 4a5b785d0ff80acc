package org.ow2.odis.admin;

/**
 * interface for actions accepted in command line
 * 
 */
public interface IAction {
	public final static String SEPARATOR = "==================================================================";

	public final static String CONSOLE = "DIRECT_OUTPUT";

	/**
	 * method invoked for actions on the args[]
	 * 
	 * @param index: position of the parameter
	 * @param args: list of parameters
	 * @return the position of the next parameter to proceed
	 */
	int actions(int index, String[] args);

	/**
	 * method invoked for getting the descriptions of the action
	 * 
	 * @return a String describing the action.
	 */
	String getDescriptions();

	/**
	 * invoked at the ending of the parsing of the command line
	 */
	void postDeclare();
}
