/*
 * Restricts the configured nodes to those named in an activation file. actions consumes "-act
 * fileName" and reads the file at once, collecting node names; later, postDeclare drops from
 * Launch.doc every NODE under the root's NODES whose name attribute is not among them. Without
 * -act, postDeclare leaves the document as it is.
 */
package org.ow2.odis.admin.options;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;

/**
 * Management of the adding of an activates filenode.
 */
public class AddActivateFileNode implements IAction {

	/**
	 * Names from every -act file in file order; repeated -act options add to the same list, and
	 * duplicates do no harm because only membership is tested.
	 */
	private List lsNodeActive = new ArrayList();
	/**
	 * Set as soon as -act is seen, even if the file then fails to load, so an unreadable file
	 * leaves the list empty and postDeclare removes every NODE.
	 */
	private boolean activeFileNode = false;
	
	// ##################################################
	// Constants
	// ##################################################
	private static final Logger LOGGER = Monolog.initialize().getLogger(AddActivateFileNode.class.getName());

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// active file node
		if ("-act".equals(arg[index])) {
			this.activeFileNode = true;
			// With index 0 on {"-act", "nodes.act", "-display"} the method returns 2, leaving
			// "-display" for the next action.
			index++;
			String fileName = arg[index];
			try {
		        RandomAccessFile fichier = new RandomAccessFile(fileName,"r");
		        try {
			        String line = fichier.readLine();
			        while (line != null) {
						line = line.trim();
						// Lines are trimmed first, so "  # old" counts as a comment and "  n1  "
						// yields "n1"; blank lines are skipped.
						if (line.length() != 0
							&& ! line.startsWith("#")) {
							this.lsNodeActive.add(line);
						}
			        	line = fichier.readLine();
			        }
		        } finally {
		        	fichier.close();
		        }
		    } catch(FileNotFoundException e){
		    	LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("Can't find file :").append(fileName).toString());
		    } catch(IOException e){
		    	LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("IO Exception on file :").append(fileName).toString());
		    }
			
			index++;
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("add a new activate File :").append(fileName).toString());
			}
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-act fileName : adds an activation file";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		if (! this.activeFileNode) {
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG, "none activate file are declared...");
				LOGGER.log(BasicLevel.DEBUG, "by default all node are active");
			}
			return;
		}
		
		Element root = Launch.doc.getRootElement();
		Element eltNodes = root.getChild("NODES");
		
		// Matches are collected first and removed in a second loop, so the children list is not
		// changed while it is being iterated.
		List lsEltNodeToRemove = new ArrayList();
		if (eltNodes != null) {
			List lsEltNode = eltNodes.getChildren("NODE");
			Iterator itNode = lsEltNode.iterator();
			while (itNode.hasNext()) {
				Element node = (Element)itNode.next();
				String name = node.getAttributeValue("name");
				// contains uses equals, so names must match exactly; a NODE without a name
				// attribute gives null, is never in the list, and is removed.
				if (! this.lsNodeActive.contains(name)) {
					lsEltNodeToRemove.add(node);
				}
			}
		}
		
		while (! lsEltNodeToRemove.isEmpty()) {
			Element node = (Element)lsEltNodeToRemove.remove(0);
			eltNodes.removeContent(node);
		}
		
	}

}
