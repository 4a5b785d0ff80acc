package org.ow2.odis.admin.options;

import java.io.IOException;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;

/**
 * Management of the display of the config file.
 */
public class DisplayConfig implements IAction {

	/**
	 * Set by -display. Printing waits until postDeclare, so the document is shown as it is at that
	 * point, not while arguments are parsed.
	 */
	private boolean showConfig = false;
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// show config
		if ("-display".equals(arg[index])) {
			this.showConfig = true;
			index++;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-display      : displays the final launch configuration on console";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		if (this.showConfig) {
			try {
				if (LOGGER.isLoggable(BasicLevel.INFO)) {
					LOGGER.log(BasicLevel.INFO, SEPARATOR);
					LOGGER.log(BasicLevel.INFO, " Final launching configuration");
					LOGGER.log(BasicLevel.INFO, SEPARATOR);
				}

				// Affiche la sortie sur la console
				XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());

				// The XML goes straight to System.out, so it appears even when INFO is off. Only
				// the banner lines depend on the logger.
				sortie.output(Launch.doc, System.out);

				if (LOGGER.isLoggable(BasicLevel.INFO)) {
					LOGGER.log(BasicLevel.INFO, SEPARATOR);
				}

			} catch (IOException e) {
				// Output failures are logged and not rethrown.
				LOGGER.log(BasicLevel.ERROR, "io exception occured", e);
			}
		}
	}
	
	/**
	 * The "DIRECT_OUTPUT" logger name is also used by DisplayHelp and NoStopOnError.
	 */
	private static final Logger LOGGER = Monolog.initialize().getLogger(CONSOLE);
}
