/*
 * Writes an activation file that lists every node of the final configuration. actions records the
 * base name given with "-gen". postDeclare writes the name attribute of each NODE under the root's
 * NODES into that name plus ".act", one per line, giving a file that "-act" can read back.
 */
package org.ow2.odis.admin.options;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.IAction;
import org.ow2.odis.admin.Launch;

/**
 * Management of activate file creation of an activates filenode.
 */
public class GenActivateFile implements IAction {

	/**
	 * Base name without extension: "-gen nodes" makes postDeclare write "nodes.act", which is the
	 * name to pass to -act.
	 */
	private String filename = "";
	private boolean generateActivateFile = false;
	
	// ##################################################
	// Constants
	// ##################################################
	private static final Logger LOGGER = Monolog.initialize().getLogger(GenActivateFile.class.getName());

	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#actions(int, java.lang.String[])
	 */
	public int actions(int index, String[] arg) {
		// generate the active file
		if ("-gen".equals(arg[index])) {
			index++;
			this.filename = arg[index];
			index++;
			this.generateActivateFile = true;
		}
		return index;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#getDescriptions()
	 */
	public String getDescriptions() {
		return "-gen fileName : generates the default activation file";
	}
	
	/*
	 *  (non-Javadoc)
	 * @see org.ow2.odis.admin.IAction#postDeclare()
	 */
	public void postDeclare() {
		if (this.generateActivateFile) {
			// The ".act" suffix is always appended, so a name that already ends in ".act" gives
			// "x.act.act".
			File file = new File(new StringBuffer().append(this.filename).append(".act").toString());
			try {
				file.createNewFile();
		        RandomAccessFile fichier = new RandomAccessFile(new StringBuffer().append(this.filename).append(".act").toString(),"rw");
		        // An older, longer file of that name must not keep its trailing names.
		        fichier.setLength(0);
		        Element root = Launch.doc.getRootElement();
		    	// The NODE elements of the root's NODES, as AddActivateFileNode reads them back.
		    	List ls = root.getChild("NODES").getChildren("NODE");
		    	Iterator it = ls.iterator();
		        while (it.hasNext()) {
		        	Object ob = it.next();
		        	// Only Element entries are written; any other object in the list is skipped.
		        	if (ob instanceof Element) {
		        		Element elt = (Element)ob;
		        		// writeBytes keeps only the low byte of each char. The platform line
		        		// separator ends each name, and because AddActivateFileNode trims each
		        		// line it reads, a trailing carriage return does not matter.
		        		fichier.writeBytes(elt.getAttributeValue("name"));
		        		fichier.writeBytes(System.getProperty("line.separator"));
		        	}
		        }
				fichier.close();
		    } catch(FileNotFoundException e){
		    	LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("Can't find file :")
							.append(file.getAbsolutePath()).toString());
		    	e.printStackTrace();
		    } catch(IOException e){
		    	LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("IO Exception on file :")
							.append(file.getAbsolutePath()).toString());
		    	e.printStackTrace();
		    }
		}
	}

}
