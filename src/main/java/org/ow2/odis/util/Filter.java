/*
 * Accepts a file name when it ends with the given string, case-sensitively, ignoring the
 * directory.
 */
package org.ow2.odis.util;

import java.io.File;
import java.io.FilenameFilter;

public class Filter
implements FilenameFilter
{
  private final String extention;
  
  public Filter(String pExtension)
  {
    extention = pExtension;
  }
  
  /* (non-Javadoc)
   * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
   */
  public boolean accept(File dir, String name)
  {
    return name.endsWith(extention);
  }
}
