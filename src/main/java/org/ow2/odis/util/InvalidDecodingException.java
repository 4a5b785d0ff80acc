/*
 * Unchecked exception with no message or cause.
 */
package org.ow2.odis.util;

public class InvalidDecodingException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public InvalidDecodingException()
  {
    super();
  }

}
