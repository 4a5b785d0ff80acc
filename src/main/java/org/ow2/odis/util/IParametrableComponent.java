package org.ow2.odis.util;

/**
 *
 * IParametrableComponent provide the capability for the agent side to set its component's child.
 *
 */
public interface IParametrableComponent
{

  /**
   * Initialize the object's value.
   * @param name its name
   * @param value its value
   * @return false if set in error, true otherwise
   */
  public boolean setProperty(String name, Object value);
}
