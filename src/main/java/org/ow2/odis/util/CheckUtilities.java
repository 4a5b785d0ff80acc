package org.ow2.odis.util;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisFactoryException;
import org.ow2.odis.services.IFactoryService;

public class CheckUtilities
{
	/**
	 * return an instance of the object of given class and version
	 * @throws OdisAttributeException if factory failed
	 */
	public static Object createInstance(
	    String className,
	    String version,
	    String resumeName,
	    Logger logger)
	    throws OdisAttributeException
	{
	    Object result = null;
	    IFactoryService factory;
	    try
	    {
	      factory = Domain.getInstance().getFactoryInstance();
	      result = factory.getInstanceOf(className, version);
	      // The message is only built when DEBUG is enabled, so no buffer work happens otherwise.
	      if (logger.isLoggable(BasicLevel.DEBUG))
	      {
	        // resumeName is prepended with no separator, so it needs to carry its own trailing
	        // space.
	        StringBuffer buff = new StringBuffer(resumeName);
	        buff.append("create class \"");
	        buff.append(className);
	        buff.append("\" in version \"");
	        buff.append(version);
	        buff.append("\"");
	        logger.log(BasicLevel.DEBUG, buff.toString());
	      }
	    }
	    catch (OdisFactoryException e)
	    {
	      // Factory failures reach the caller only as OdisAttributeException.
	      throw new OdisAttributeException(e);
	    }
	    return result;
	}
	
	/**
	   * If property list is not empty and if logger in warn level, 
	   * a stringbuffer is created to display the position of the 
	   * childNode in the properties.xml, 
	   * and a warning is generated in the log concerning the unused 
	   * childNode. 
	   */
	  public static void checkUnusedProperties(
      List lsUnusedProperties,
      Logger logger)
  {
    // An empty list logs nothing. Every entry is assumed to be a JDOM Element sharing the first
    // entry's parent.
    if (!lsUnusedProperties.isEmpty())
    {
      if (logger.isLoggable(BasicLevel.WARN))
      {
        Element element;
        // The first entry's parent gives the path printed for every warning.
        element = ((Element) lsUnusedProperties.get(0)).getParentElement();
        String jNode = element.getName();
        Iterator itChildren;
        
        StringBuffer buff = new StringBuffer();
        
        // build the path of the ancestors above the parent node
        Element lastElement = element.getParentElement();
        // Walks up to, but not including, the document root, prepending each ancestor. Example:
        // root/a[name=x]/b/p with unused child c logs "[x] a->b->p->"c" unable to set this
        // property.".
        while (lastElement != null && !lastElement.isRootElement())
        {
          buff.insert(0, "->");
          buff.insert(0, lastElement.getName());
          String name = lastElement.getAttributeValue("name");
          if (name != null)
          {
            buff.insert(0, "] ");
            buff.insert(0, name);
            buff.insert(0, "[");
          }
          lastElement = lastElement.getParentElement();
        }
        
        itChildren = lsUnusedProperties.iterator();
        while (itChildren.hasNext())
        {
          element = (Element) itChildren.next();
          logger.log(BasicLevel.WARN, new StringBuffer().append(
              buff.toString()).append(jNode).append("->").append("\"").append(
              element.getName()).append("\" unable to set this property.")
              .toString());
        }
      }
    }
  }
	
}
