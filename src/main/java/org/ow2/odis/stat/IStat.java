package org.ow2.odis.stat;

import org.ow2.odis.model.AbstractAttribute;

/**
 * Statistics engine contract; StatProvider holds one shared instance that every caller reaches.
 */
public interface IStat
{
  
  /**
   * Use this methods for record new data
   * @param attribut the related AbstractAttribute
   * @param value the value to save
   */
  public void probe(AbstractAttribute attribut, long value);
  
  /**
   * return the nano time try to use the most accurate timer you can
   */
  public long getNanoTime();
  
  /**
   * Reset your state
   */
  public void reset();
  
}
