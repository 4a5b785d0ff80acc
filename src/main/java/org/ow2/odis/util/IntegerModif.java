package org.ow2.odis.util;

/**
 * Encapsulate an int that can be Set and Get
 *
 */
public final class IntegerModif
{
  /**
   * Mutable so a decoder can return its value and advance the shared read offset at once.
   */
  private int value;

  public IntegerModif(int pValue)
  {
    value = pValue;
  }

  public void setValue(int pValue)
  {
    value = pValue;
  }

  public int intValue()
  {
    return value;
  }

}
