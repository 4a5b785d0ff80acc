package org.ow2.odis.stat;

public class StatProvider
{
  /**
   * Starts as EmptyStat, so callers get a usable engine before any setStatEngine call.
   */
  private static IStat stat = new EmptyStat();
  
  /**
   * Use it for get a valid stat engine
   * 
   * @see #getNanoTime()
   */
  public static IStat getStatEngine()
  {
    return stat;
  }
  
  public static long getNanoTime()
  {
    return stat.getNanoTime();
  }
  
  /**
   * Replace the stat engine in use
   */
  public static void setStatEngine(IStat pStat)
  {
    stat = pStat;
  }
  
}
