/*
 * Counting semaphore, starting empty: release adds a permit and wakes waiters; waiting blocks
 * until a permit exists and takes it.
 */
package org.ow2.odis.util;

public class Semaphore
{
  int getValue()
  {
    return value;
  }
  
  private int value = 0;
  
  public void release()
  {
    synchronized (this)
    {
      value++;
      notifyAll();
    }
  }
  
  public void waiting() throws InterruptedException
  {
    waiting(0);
  }
  
  public void waiting(long timeOut) throws InterruptedException
  {
    synchronized (this)
    {
      while (value <= 0)
      {
        // A timeout only rechecks the count; waiting returns only with a permit.
        wait(timeOut);
      }
      value--;
    }
  }
  
}
