package org.ow2.odis.admin.options;

import org.ow2.odis.admin.IAction;

/**
 * Empty action to replace the null value.
 */
public class NoAction implements IAction {

	/* (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// skip an empty argument
		if ("".equals(arg[index])) {
			// Only an empty argument is consumed. Any other argument is returned unchanged so
			// another action can match it.
			index++;
		}
		return index;
	}

	/* (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		// An empty description keeps this action out of the help listing.
		return "";
	}

	/* (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		// does nothing
	}

}
