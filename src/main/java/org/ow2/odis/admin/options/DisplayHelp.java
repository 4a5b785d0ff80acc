/*
 * Prints the usage text when "-h" or "-help" is given. actions only sets a flag. postDeclare
 * builds the text from the description of every action in Launch.lsActions, in list order, between
 * separator lines, and ends it with a fixed note.
 */
package org.ow2.odis.admin.options;

import java.util.Iterator;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.model.Const;

/**
 * Management of the helps display.
 */
public class DisplayHelp implements IAction {

	/**
	 * Set by actions; it stays true however often the option appears, so the help prints once.
	 */
	private boolean displayHelp = false;

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-h / -help    : displays this help";
	}

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// help
		if ("-h".equals(arg[index])
			|| "-help".equals(arg[index])) {
			this.displayHelp = true;
			index++;
		}
		return index;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		if (this.displayHelp) {
			StringBuffer buffer = new StringBuffer(SEPARATOR).append(Const.EOL);
			buffer.append("HELP").append(Const.EOL);
			buffer.append(SEPARATOR).append(Const.EOL);

			Iterator it = Launch.lsActions.iterator();
			while (it.hasNext()) {
				IAction action = (IAction)it.next();
				String description = action.getDescriptions();
				// Null or blank descriptions are left out, so an action returning "" adds no line.
				if (description != null
					&& ! description.trim().equals("")) {
					buffer.append(description).append(Const.EOL);
				}
			}
			buffer.append(SEPARATOR).append(Const.EOL);
			buffer.append("Note :").append(Const.EOL);
			buffer.append("When using multiple configuration files, ");
			buffer.append("<DOMAIN/> should be the same in all files.");
			buffer.append(Const.EOL);
			buffer.append(SEPARATOR).append(Const.EOL);

			// When INFO is off for the console logger, the text goes straight to standard output,
			// so the help is shown either way.
			if (LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, buffer.toString());
			} else {
				System.out.println(buffer.toString());
			}
		}
	}
	
	private static final Logger LOGGER = Monolog.initialize().getLogger(CONSOLE);
}
