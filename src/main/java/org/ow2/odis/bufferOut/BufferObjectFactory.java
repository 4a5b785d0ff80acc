package org.ow2.odis.bufferOut;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;

/**
 * Creates the BufferObjects of one BufferOut: plain objects, or PersistenceBufferObjects written
 * as files "&lt;id&gt;.sav" in the buffer's directory (BufferOut.path) when the buffer is
 * persistent. restoreBufferOut puts the saved objects back into the buffer.
 */
public class BufferObjectFactory {

	static final Logger LOGGER = Monolog.initialize().getLogger(BufferObjectFactory.class.getName());

	/** Suffix of a saved object */
	private static final String SAV = ".sav";

	/** Suffix of the directory of one context of a contextual buffer */
	private static final String CTX = ".ctx";

	/** The buffer served */
	private final BufferOut bufferOut;

	/** Id of the next persistence file */
	private long nextIdMessage = 0;

	/**
	 * Creates the buffer's directory when the buffer is persistent.
	 * @param pBufferOut the buffer served; its path is already set
	 */
	public BufferObjectFactory(BufferOut pBufferOut) {
		bufferOut = pBufferOut;
		if (isPersistant()) {
			File directory = new File(bufferOut.path);
			if (!directory.isDirectory() && !directory.mkdirs()) {
				LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("Unable to create persistence directory ")
						.append(directory).toString());
			}
		}
	}

	/**
	 * @return true if the buffer keeps its objects in files
	 */
	private boolean isPersistant() {
		return bufferOut.getAttribut().isPersistant();
	}

	/**
	 * Creates the object holding a message; a persistent buffer writes it to a file first.
	 * @param idTransaction transaction that produced the message
	 * @param msg the encoded message
	 * @return the new object
	 */
	public synchronized BufferObject createObject(long idTransaction, byte[] msg) {
		BufferObject result;
		if (isPersistant()) {
			// The path is read on each call, as a context change may move the directory.
			result = new PersistenceBufferObject(idTransaction, msg, bufferOut.path, nextIdMessage++);
		} else {
			result = new BufferObject(idTransaction, msg);
		}
		return result;
	}

	/**
	 * Puts the saved objects back into the buffer, in the order they were created. A contextual
	 * buffer gets back one ContextBufferOut per context directory "identity!subIdentity.ctx", each
	 * restoring its own files. Restored objects belong to no transaction of this run and are
	 * pending at once.
	 */
	public synchronized void restoreBufferOut() {
		File directory = new File(bufferOut.path);
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		if (bufferOut.isContextual()) {
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (files[i].isDirectory() && name.endsWith(CTX)) {
					name = name.substring(0, name.length() - CTX.length());
					int sep = name.lastIndexOf('!');
					if (sep < 0) {
						LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("Not a context directory: ")
								.append(files[i]).toString());
					} else {
						Context ctx = new Context(name.substring(0, sep), name.substring(sep + 1));
						if (LOGGER.isLoggable(BasicLevel.INFO)) {
							LOGGER.log(BasicLevel.INFO, new StringBuffer().append("Restoring ").append(bufferOut)
									.append(" for context ").append(ctx).toString());
						}
						((ContextualBufferOut) bufferOut).createContextBufferOut(ctx);
					}
				}
			}
		} else {
			List lsRestored = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (files[i].isFile() && name.endsWith(SAV)) {
					PersistenceBufferObject pbo = new PersistenceBufferObject();
					if (pbo.read(files[i])) {
						lsRestored.add(pbo);
					}
				} else if (name.endsWith(SAV + ".temp")) {
					// An object whose write did not end: it was never renamed, so it is dropped.
					LOGGER.log(BasicLevel.WARN, new StringBuffer().append("Deleting unfinished persistence file ")
							.append(files[i]).toString());
					files[i].delete();
				}
			}
			Collections.sort(lsRestored);
			for (Iterator it = lsRestored.iterator(); it.hasNext();) {
				PersistenceBufferObject pbo = (PersistenceBufferObject) it.next();
				if (pbo.getIdMessage() >= nextIdMessage) {
					nextIdMessage = pbo.getIdMessage() + 1;
				}
				// Transaction ids of this run start at 1 and a new buffer's at -1, so 0 is never
				// the current transaction: a restored object is never hidden as still being written.
				pbo.setIdTransaction(0);
				bufferOut.putData(pbo);
			}
			// putData counts each object in the current transaction; restored ones are pending.
			bufferOut.getAttribut().sizeCurrentTransaction -= lsRestored.size();
			if (LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, new StringBuffer().append(lsRestored.size())
						.append(" objects restored into ").append(bufferOut).toString());
			}
		}
	}
}
