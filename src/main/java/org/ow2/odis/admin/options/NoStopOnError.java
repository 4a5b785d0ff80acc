package org.ow2.odis.admin.options;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.domain.Domain;

/**
 * Management of the Odis error catching.
 */
public class NoStopOnError implements IAction {

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// do not stop on error
		if ("-noStopOnError".equals(arg[index])) {
			// Logged without a level check, so it appears whenever INFO is enabled on the logger.
			LOGGER.log(BasicLevel.INFO, "noStopOnError is active");
			index++;
			// This takes effect during parsing, not in postDeclare. The domain attribute and the
			// Launch flag are always cleared together.
			Domain.getInstance().attribute.setStopOnError(false);
			Launch.getInstance().stopOnError=false;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-noStopOnError : configuration elements having errors are just ignored";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare(){
		//do nothing
	};

	private static final Logger LOGGER = Monolog.initialize().getLogger(CONSOLE);
}
