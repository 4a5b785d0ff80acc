/*
 * Merges extra XML configuration files into Launch.doc. actions only records each name given with
 * "-add", and postDeclare merges them one by one in command-line order through
 * Domain.addConfigUrl.
 */
package org.ow2.odis.admin.options;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.domain.Domain;

/**
 * Management of the adding of an config file.
 */
public class AddConfigFile implements IAction {

	/**
	 * Pending file names; duplicates are kept, so a file given twice is merged twice.
	 */
	List lsFileName = new ArrayList();
	
	// ##################################################
	// Constants
	// ##################################################
	private static final Logger LOGGER = Monolog.initialize().getLogger(AddConfigFile.class.getName());
	private static final String DESCRIPTIONS = "-add fileName : adds xml file \"fileName\" to the config.";

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// add file config
		if ("-add".equals(arg[index])) {
			index++;
			this.lsFileName.add(arg[index]);
			index++;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return AddConfigFile.DESCRIPTIONS;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		Iterator itFilename = this.lsFileName.iterator();

		while (itFilename.hasNext()) {
			String filename = (String)itFilename.next();
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("merging config file ").append(filename).toString());
			}

			// Each name is resolved from the classpath root: "-add extra.xml" looks up
			// "/extra.xml".
			URL url = AddConfigFile.class.getResource(new StringBuffer().append("/").append(filename).toString());
			if (url == null) {
				// A missing resource is logged and skipped, and the remaining files are still
				// merged.
				LOGGER.log(BasicLevel.FATAL, new StringBuffer().append("Unable to find resource /").append(filename).toString());
			} else {
				// The returned document replaces Launch.doc, so each merge builds on the result of
				// the one before it.
				Launch.doc = Domain.addConfigUrl(url, Launch.doc);
			}
		}
	}

}
