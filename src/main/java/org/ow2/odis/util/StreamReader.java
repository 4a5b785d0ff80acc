/*
 * Fills a new array of exactly length bytes from the stream, repeating reads until full and
 * throwing EOFException if the stream ends first.
 */
package org.ow2.odis.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provide some usefulls functions for stream reading.
 * 
 *
 */
public class StreamReader
{

  /** Read the object's bytes */
  public byte[] read(InputStream input, int length)
      throws IOException
  {
    byte[] buf = new byte[length];
    final byte NULL_BYTE = 0;
    int nbByteRead = -1;
    int count = 0;

    // A zero length returns the empty array without touching the stream.
    if (length != NULL_BYTE)
    {
      int c = input.read();
      if (c < 0)
      {
        throw new EOFException();
      }
      buf[0] = (byte) c;
      count++;

      do
      {
        // Each read asks only for the bytes still missing.
        nbByteRead = input.read(buf, count, length - count);
        if (nbByteRead < 0)
        {
          throw new EOFException();
        }
        count += nbByteRead;
      }
      while (count != length);

    }
    return buf;
  }
}
