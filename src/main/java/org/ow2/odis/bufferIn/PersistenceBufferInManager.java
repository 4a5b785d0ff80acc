package org.ow2.odis.bufferIn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.engine.IEngineIn;
import org.ow2.odis.engine.IEngineProceed;
import org.ow2.odis.policy.AbstractPolicy;
import org.ow2.odis.port.PortIn;

/**
 * Input buffer of a persistent node. Each accepted message is written to a file
 * "&lt;id&gt;.sav" in &lt;path&gt;/IN before synchronizeData returns; the file keeps the number of
 * objects not yet released, and is deleted once all are. resynchronizeData, called when EngineIn
 * starts, decodes the saved messages again with their link's decoder and puts their remaining
 * objects back, in the order they were accepted.
 * <p>
 * File layout: int remaining objects, UTF link id, boolean has context (then UTF identity and
 * UTF subIdentity), int message length, message bytes.
 */
public class PersistenceBufferInManager extends BufferInManager {

    static final Logger LOGGER = Monolog.initialize().getLogger(PersistenceBufferInManager.class.getName());

    /** Suffix of a saved message */
    private static final String SAV = ".sav";

    /** Suffix of a file being written */
    private static final String TEMP = ".temp";

    /** Directory of the files */
    private final String path;

    /** Id of the next file */
    private long nextId = 0;

    /** File of the message being restored; null when a new message is accepted */
    private File restoredFile = null;

    /**
     * @param pProceed engine to activate
     * @param pEngineIn engine giving the limits
     * @param pPath directory of the node: the files go into its IN sub-directory
     */
    public PersistenceBufferInManager(final IEngineProceed pProceed, final IEngineIn pEngineIn, final String pPath) {
        super(pProceed, pEngineIn);
        this.path = pPath + File.separator + "IN";
    }

    /**
     * Creates the directory and a factory whose objects are saved.
     */
    public void init() {
        super.init();
        File directory = new File(this.path);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOGGER.log(BasicLevel.ERROR, "Unable to create persistence directory " + directory);
        }
        // New files follow the ones left by an earlier run.
        List ids = listIds();
        if (!ids.isEmpty()) {
            this.nextId = ((Long) ids.get(ids.size() - 1)).longValue() + 1;
        }
        this.factory = new BufferListObjectFactory() {
            public BufferListObject getObject(final String identity, final byte[] msg, final List objects,
                    final Context context) {
                return createObject(identity, msg, objects, context);
            }
        };
    }

    /**
     * Ids of the saved messages, in ascending order. Unfinished writes are deleted.
     * 
     * @return list of Long
     */
    private List listIds() {
        List result = new ArrayList();
        File[] files = new File(this.path).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.endsWith(SAV)) {
                    try {
                        result.add(Long.valueOf(name.substring(0, name.length() - SAV.length())));
                    } catch (NumberFormatException e) {
                        LOGGER.log(BasicLevel.WARN, "Ignoring file " + files[i]);
                    }
                } else if (name.endsWith(TEMP)) {
                    // Its message was never accepted: synchronizeData had not returned.
                    files[i].delete();
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Called by the factory inside synchronizeData, once the message is accepted: writes the file
     * of a new message, or reuses the one being restored.
     */
    BufferListObject createObject(final String identity, final byte[] msg, final List objects, final Context context) {
        File file = this.restoredFile;
        if (file == null) {
            file = new File(this.path, this.nextId++ + SAV);
            write(file, identity, msg, objects.size(), context);
        }
        return new PersistenceBufferListObject(identity, msg, objects, context, file);
    }

    /**
     * Writes a temporary file, then renames it, so that only complete files are restored.
     */
    private void write(final File file, final String identity, final byte[] msg, final int remaining,
            final Context context) {
        File temp = new File(file.getPath() + TEMP);
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeInt(remaining);
                out.writeUTF(identity);
                out.writeBoolean(context != null);
                if (context != null) {
                    out.writeUTF(context.getIdentity() == null ? "" : context.getIdentity());
                    out.writeUTF(context.getSubIdentity() == null ? "" : context.getSubIdentity());
                }
                out.writeInt(msg.length);
                out.write(msg);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                LOGGER.log(BasicLevel.ERROR, "Unable to rename " + temp + " to " + file);
            }
        } catch (IOException e) {
            LOGGER.log(BasicLevel.ERROR, "Unable to save the message into " + file, e);
        }
        if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, "Message of " + identity + " saved into " + file);
        }
    }

    /**
     * Puts back the messages saved by an earlier run, each with the objects it had not released.
     * A file whose link is no longer known, or that cannot be read or decoded, is kept and
     * reported. If the buffer is full the other files are kept for the next start.
     * 
     * @param policy the input policy, which gives each link's decoder
     * @return true
     */
    public boolean resynchronizeData(final AbstractPolicy policy) {
        List ids = listIds();
        Iterator it = ids.iterator();
        boolean accepted = true;
        while (accepted && it.hasNext()) {
            File file = new File(this.path, it.next() + SAV);
            int remaining;
            String linkId;
            Context context = null;
            byte[] msg;
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    remaining = in.readInt();
                    linkId = in.readUTF();
                    if (in.readBoolean()) {
                        context = new Context(in.readUTF(), in.readUTF());
                    }
                    msg = new byte[in.readInt()];
                    in.readFully(msg);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.log(BasicLevel.ERROR, "Unable to restore the message of " + file, e);
                continue;
            }
            if (remaining <= 0) {
                // Every object was released; only the deletion was missed.
                file.delete();
                continue;
            }
            PortIn link = (PortIn) policy.getLinkById(linkId);
            if (link == null) {
                LOGGER.log(BasicLevel.ERROR, "No input link " + linkId + " to restore the message of " + file);
                continue;
            }
            List objects;
            try {
                objects = link.getDecoder().decode(msg);
            } catch (RuntimeException e) {
                LOGGER.log(BasicLevel.ERROR, "Unable to decode the message of " + file, e);
                continue;
            }
            // The first objects were released before the stop.
            while (objects.size() > remaining) {
                objects.remove(0);
            }
            this.restoredFile = file;
            try {
                accepted = synchronizeData(msg, objects, linkId, context);
            } finally {
                this.restoredFile = null;
            }
            if (!accepted) {
                LOGGER.log(BasicLevel.ERROR, "Input buffer full: " + file + " and the next files are kept for the next start");
            } else if (LOGGER.isLoggable(BasicLevel.INFO)) {
                LOGGER.log(BasicLevel.INFO, "Restored " + objects.size() + " objects from " + file);
            }
        }
        return true;
    }

    /**
     * Entry whose file follows its releases.
     */
    static class PersistenceBufferListObject extends BufferListObject {

        /** File of the message */
        private final File file;

        PersistenceBufferListObject(final String pId, final byte[] pMsg, final List pObjects, final Context context,
                final File pFile) {
            super(pId, pMsg, pObjects, context);
            this.file = pFile;
        }

        /**
         * Writes the number of objects not yet released.
         * 
         * @return true
         */
        public boolean update() {
            if (!this.file.exists()) {
                return true;
            }
            try {
                RandomAccessFile raf = new RandomAccessFile(this.file, "rw");
                try {
                    raf.writeInt(this.objects.size());
                } finally {
                    raf.close();
                }
            } catch (IOException e) {
                LOGGER.log(BasicLevel.ERROR, "Unable to update " + this.file, e);
            }
            return true;
        }

        /**
         * Deletes the file, then the content.
         * 
         * @return true
         */
        public boolean delete() {
            if (!this.file.delete() && LOGGER.isLoggable(BasicLevel.WARN)) {
                LOGGER.log(BasicLevel.WARN, "Unable to delete " + this.file);
            }
            return super.delete();
        }
    }
}
