package org.ow2.odis.admin.options;

import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;

/**
 * Management of the change of the odis init config file.
 */
public class ChangeOdisCfg implements IAction {
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// change the default odis cfg file
		if ("-i".equals(arg[index])) {
			index++;
			// Stored statically during parsing. SetProxy reads this name only in its postDeclare,
			// so it sees the replacement.
			Launch.ODIS_CFG = arg[index];
			index++;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-i filename : change the default odis config file.";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
	}
}
