/*
 * Persists one buffered message to its own file and restores it. The public constructor writes the
 * record under a temporary name and renames it to "<dir>/<id>.sav". read() refills an object made
 * by the package-private empty constructor from such a file. release() deletes the file and then
 * runs the inherited release. Each file holds the transaction id and the message id as two 8-byte
 * longs, followed by the raw message bytes, and objects sort by message id.
 */
package org.ow2.odis.bufferOut;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Backing buffer object. Adds persistence functions to the BufferObject class
 */
public class PersistenceBufferObject extends BufferObject implements Comparable {

  private static final long serialVersionUID = 1L;

  /**
   * Full path of the backing file. It is transient, so it is not serialized, and read() sets it
   * again from the file it restores.
   */
  private transient String name = "";

  /**
   * Stays -2 until the constructor, read() or setIdMessage() sets it.
   */
  private long idMessage = -2;

  /**
   * @param idTransaction
   * @param pMsg
   * @param pDir
   * @param pId
   */
  public PersistenceBufferObject (long idTransaction, byte[] pMsg, String pDir, long pId) {
    super(idTransaction, pMsg);
    idMessage = pId;
    // Example: directory "queue" and id 42 give "queue/42.sav" with a "/" separator, while the
    // record is first written to "queue/42.sav.temp".
    name = new StringBuffer().append(pDir).append(File.separator).append(pId).append(".sav").toString();

    try {
      // create a temp file containing all informations
      File file = new File(new StringBuffer().append(name).append(".temp").toString());
      // The record is written under the .temp name and only gets the .sav name once the file has
      // been closed. I/O errors are logged and the object still exists in memory with its message.
      file.createNewFile();

      RandomAccessFile fichier = new RandomAccessFile(new StringBuffer().append(name).append(".temp").toString(), "rw");
      try {
        fichier.writeLong(idTransaction);
        fichier.writeLong(pId);
        fichier.write(pMsg);
      } finally {
        fichier.close();
      }

      // rename the file so it can be read
      file.renameTo(new File(name));

    } catch (FileNotFoundException e) {
      LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("Unable to open persistence file ").append(
          name).toString(), e);
    } catch (IOException e) {
      LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("IO error on file ").append(name).toString(),
          e);
    }
  }

  /**
   * Empty constructor, used before restoring the object with read()
   */
  PersistenceBufferObject () {
    super();
  }

  /**
   * Read a serialized object from a file.
   * 
   * @param file
   *                File containing the serialized object
   * @return <code>true</code> if the object was correctly recovered and
   *         <code>false</code> otherwise.
   */
  boolean read (File file) {
    long nbrOctets = 0L;
    long nbrOctetsRead = 0L;
    boolean result = true;

    try {
      name = file.getAbsolutePath();
      RandomAccessFile fichier = new RandomAccessFile(file, "r");
      try {
        setIdTransaction(fichier.readLong());
        idMessage = fichier.readLong();

        // After the two longs the file pointer is at 16, so everything left is the message: a
        // 116-byte file yields a 100-byte message.
        nbrOctets = fichier.length() - fichier.getFilePointer();
        byte[] msg = new byte[(int) nbrOctets];
        nbrOctetsRead = fichier.read(msg);
        if (LOGGER.isLoggable(BasicLevel.DEBUG))
          LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("PBO-Restored ").append(name).append(
              " : id ").append(idMessage).append(" - length ").append(nbrOctetsRead).toString());
        setMsg(msg);
      } finally {
        fichier.close();
      }
    } catch (FileNotFoundException e) {
      LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("File ").append(file.getName()).append(
          " not found for restoration. Object lost.").toString());
      result = false;
    } catch (IOException e) {
      LOGGER.log(BasicLevel.ERROR, new StringBuffer().append("IO error during restoration on file ").append(
          file.getName()).toString(), e);
      result = false;
    }
    // A short read, where fewer bytes come back than remain in the file, also fails the restore
    // even though no exception was thrown.
    if (nbrOctets != nbrOctetsRead) {
      LOGGER.log(BasicLevel.ERROR, new StringBuffer().append(
          "Couldn't read all bytes into the message for ").append(file.getName()).toString());
      result = false;
    }
    return result;
  }

  public boolean release () {
    if (LOGGER.isLoggable(BasicLevel.DEBUG))
      LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Deleting a PersistenceSynchronizedObject ")
          .append(name).toString());
    // A missing file is only warned about; delete() is still attempted and the parent release
    // always runs.
    File file = new File(name);
    if (!file.exists() && LOGGER.isLoggable(BasicLevel.WARN))
      LOGGER.log(BasicLevel.WARN, new StringBuffer().append(
          "Problem trying to delete non-existent persistence file ").append(name).toString());
    file.delete();
    return super.release();
  }

  /*
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo (Object object) {
    // The argument is cast, so it must also be a PersistenceBufferObject. Ids 3 and 7 give a
    // negative result, which puts id 3 first.
    PersistenceBufferObject pbo = (PersistenceBufferObject) object;
    return new Long(idMessage).compareTo(new Long(pbo.idMessage));
  }

  /**
   * @return idmessage
   */
  public long getIdMessage () {
    return idMessage;
  }

  /**
   * @param idmessage idmessage
   */
  public void setIdMessage (long idmessage) {
    this.idMessage = idmessage;
  }

}
