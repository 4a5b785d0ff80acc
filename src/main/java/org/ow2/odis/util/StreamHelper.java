/*
 * Finds, checks and moves files and resources. getInputStream and getFile look first through the
 * class loader of the domain's factory instance, then treat the name as a file-system path;
 * getResourcesStream and getResourcesFile look only from the class-path root and fail if absent.
 * checkFile, checkDirectory and createDirectory resolve names through getFile, so a class-path
 * match wins over a same-named file in the working directory.
 */
package org.ow2.odis.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.domain.Domain;

public class StreamHelper
{
  private static final Logger logger = Monolog.initialize().getLogger(
      StreamHelper.class.getName());

  public static InputStream getInputStream(String name)
      throws Exception
  {
    InputStream is = null;
    // Either an exception or a null stream from the class-path lookup leads to the file-system
    // attempt.
    try
    {
      is = getInputStreamFromClasspath(name);
    }
    catch (Exception e)
    {
      // fall back to the file system below
    }
    if (is == null)
    {
      try
      {
        is = getInputStreamFromAbsolutePath(name);
      }
      catch (Exception e)
      {
        // Only the file-system failure is reported, as a plain Exception naming the resource; its
        // cause is not attached.
        throw new Exception(new StringBuffer().append("Resources ").append(name)
            .append(" is not found").toString());
      }
    }

    return is;
  }

  private static InputStream getInputStreamFromAbsolutePath(String absName)
      throws IOException
  {
    return new FileInputStream(new File(absName));
  }

  private static InputStream getInputStreamFromClasspath(String name)
  {
    // getResourceAsStream yields null when nothing matches, which getInputStream handles like a
    // failure.
    return Domain.getInstance()
        .getFactoryInstance()
        .getClass()
        .getClassLoader()
        .getResourceAsStream(name);
  }

  public static File getFile(String name)
      throws Exception
  {
    File file = null;
    
    // Unlike getInputStream, a failing factory lookup here is not caught and propagates to the
    // caller.
    URL url=Domain.getInstance().getFactoryInstance().getClass().getClassLoader().getResource(name);
    if (url != null)
    {
      // new File(URI) accepts only hierarchical file: URIs, so a resource inside a jar throws
      // IllegalArgumentException here.
      URI uri = url.toURI();
      file = new File(uri);
    }
    else
    {
      // The name becomes a plain path whether or not such a file exists; callers check existence.
      file = new File(name);
    }
    return file;
  }

  public static void checkDirectory(String propertyName, String directory)
      throws Exception
  {
    // Tests run in order null, missing, not a directory, and the first failure decides the
    // message; propertyName appears only in the null message.
    if (directory == null)
    {
      throw new Exception(new StringBuffer().append("Error ").append(
          propertyName).append(" is null").toString());
    }
    File dir = getFile(directory);
    if (!dir.exists())
    {
      throw new Exception(new StringBuffer().append("Error directory ").append(
          directory).append(" is not found.").toString());
    }
    if (!dir.isDirectory())
    {
      throw new Exception(new StringBuffer().append("Error ").append(directory)
          .append(" is not a directory.").toString());
    }
  }

  public static void checkFile(String propertyName, String fileName)
      throws Exception
  {
    checkFile(propertyName, fileName, false);
  }

  public static void checkFile(String propertyName, String fileName,
      boolean createIt)
      throws Exception
  {
    if (fileName == null)
    {
      throw new Exception(new StringBuffer().append("Error ").append(
          propertyName).append(" is null").toString());
    }
    File file = getFile(fileName);
    // With createIt an existing file is deleted and recreated empty; the existence test below
    // still reports a file that could not be created.
    if (createIt)
    {
      if (!file.exists())
      {
        file.createNewFile();
      }
      else
      {
        file.delete();
        file.createNewFile();
      }
    }
    if (!file.exists())
    {
      throw new Exception(new StringBuffer().append("Error file ").append(
          fileName).append(" is not found.").toString());
    }
    if (file.isDirectory())
    {
      throw new Exception(new StringBuffer().append("Error ").append(fileName)
          .append(" is a directory.").toString());
    }
  }

  public static InputStream getResourcesStream(String fileName)
      throws IOException
  {
    InputStream result = null;

    if (logger.isLoggable(BasicLevel.DEBUG))
    {
      logger.log(BasicLevel.DEBUG, new StringBuffer().append(
          "getResourcesStream(").append(fileName).append(')').toString());
    }

    // The leading slash makes Class.getResource search from the class-path root instead of this
    // class's package, e.g. "conf/a.xml" becomes "/conf/a.xml".
    URL url = StreamHelper.class.getResource(new StringBuffer().append("/")
        .append(fileName).toString());

    if (logger.isLoggable(BasicLevel.DEBUG))
    {
      logger.log(BasicLevel.DEBUG, new StringBuffer().append("url = ").append(
          url).toString());
    }

    if (url != null)
    {
      result = url.openStream();
    }
    else
    {
      throw new FileNotFoundException(new StringBuffer().append(
          "unable to find Ressource :").append(fileName).toString());
    }
    return result;
  }

  public static File getResourcesFile(String fileName)
      throws IOException
  {
    File file = null;

    URL url =
        StreamHelper.class.getResource(new StringBuffer()
            .append("/")
            .append(fileName)
            .toString());

    if (url == null)
    {
      throw new FileNotFoundException(new StringBuffer().append(
          "unable to find Ressource :").append(fileName).toString());
    }
    else
    {
      try
      {
        URI uri = url.toURI();
        file = new File(uri);
      }
      catch (URISyntaxException e)
      {
        // The URISyntaxException becomes an IOException naming the file, without the original
        // cause.
        throw new IOException(new StringBuffer().append("URI Exception on ")
            .append(fileName)
            .toString());
      }

    }
    if (logger.isLoggable(BasicLevel.DEBUG))
    {
      StringBuffer buffer = new StringBuffer("=> ");
      buffer.append(file);
      buffer.append("(");
      if (file != null)
      {
        buffer.append(file.getAbsolutePath());
      }
      buffer.append(")");
      logger.log(BasicLevel.DEBUG, buffer.toString());
    }

    return file;
  }

  public static void copy(File in, File out)
      throws IOException
  {
    copy(new FileInputStream(in), out);
  }

  public static void copy(InputStream is, File out)
      throws IOException
  {
    try
    {
      // If the output cannot be opened, the outer finally still closes the input.
      FileOutputStream fos = new FileOutputStream(out);
      try
      {
        byte[] buf = new byte[1024];
        int i = 0;
        // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as read.
        while ((i = is.read(buf)) != -1)
        {
          fos.write(buf, 0, i);
        }
      }
      finally
      {
        fos.close();
      }
    }
    finally
    {
      is.close();
    }
  }

  /**
   * Move all files starting with fileName to toPath You can add a prefix too
   * else files will be prefix with "it."
   */
  public static void moveFileStartsWith(final String fileName, String toPath,
      String prefix)
      throws Exception
  {
    FilenameFilter filter = new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // Files ending in .lck are skipped, e.g. with fileName "trace", "trace.log" moves but
        // "trace.log.lck" stays.
        return name.startsWith(fileName) && (!name.endsWith(".lck"));
      }
    };

    // Only the working directory is scanned, whatever toPath is.
    File[] files = new File(".").listFiles(filter);
    for (int i = 0; i < files.length; i++)
    {
      // A null prefix means "it.", so "trace.log" lands at toPath/it.trace.log.
      if (prefix == null)
      {
        copy(files[i], new File(toPath, new StringBuffer().append("it.").append(
            files[i].getName()).toString()));
      }
      else
      {
        copy(files[i], new File(toPath, new StringBuffer().append(prefix)
            .append(files[i].getName())
            .toString()));
      }
      // The source is deleted only after its copy completes; a copy failure throws before this
      // line.
      files[i].delete();
    }
  }

  /**
   * Write a message to the file fileName. It's a special printFile which will
   * append a "\n" to the message to ensure a new line.
   */
  public static void addToFile(java.lang.String fileName, java.lang.String message)
  {
    try
    {

      RandomAccessFile file = new RandomAccessFile(fileName, "rw");
      try
      {
        file.seek(file.length());
        // writeUTF writes a two-byte length before modified UTF-8 bytes, so "ok" plus newline is
        // stored as length 3 then three bytes.
        file.writeUTF(new StringBuffer().append(message).append("\n").toString());
      }
      finally
      {
        file.close();
      }
    }
    catch (FileNotFoundException e)
    {
      // Both failures are logged and rethrown unchecked, so callers declare nothing.
      logger.log(BasicLevel.ERROR, "Exception :: ", e);
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      logger.log(BasicLevel.ERROR, "Exception :: ", e);
      throw new RuntimeException(e);
    }

  }

  /**
   * Create the directory if createIt
   * 
   * @throws Exception
   */
  public static void createDirectory(String directoryName, boolean createIt)
      throws Exception
  {
    File directory = getFile(directoryName);
    // Without createIt the method only resolves the name.
    if (createIt)
    {
      if (!directory.exists())
      {
        directory.mkdir();
      }
      else
      {
        // File.delete removes only an empty directory, so a non-empty one stays and the mkdir
        // after it does not replace it.
        directory.delete();
        directory.mkdir();
      }
    }
  }
}
