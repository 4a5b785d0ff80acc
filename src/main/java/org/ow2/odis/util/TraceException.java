package org.ow2.odis.util;

import java.util.Iterator;
import java.util.List;

import org.ow2.odis.model.Const;

public class TraceException
{
	  /**
	   * Format the given List of Exception Object to get a well defined 
	   * String (for the trace)
	   * @param list of Exception.
	   * @return the string representing all the exceptions
	   */
	  @SuppressWarnings("unchecked")
    public static String formatListException(List list)
	  {
	    // The result always starts with an end-of-line, even for a null or empty list.
	    StringBuffer result = new StringBuffer(Const.EOL);
	    
	    if(list != null && !list.isEmpty())
	    {
	      result.append("List of occured Exception(s) :");
	      result.append(Const.EOL);
	      
	      Iterator it = list.iterator();
	      
	      while(it.hasNext())
	      {
	        Object ob = it.next();
	        // Exceptions print as "   [SimpleName] message" and other entries use toString. A null
	        // entry throws NullPointerException.
	        if(ob instanceof Exception)
	        {
	          Exception e = (Exception)ob;
	          result.append("   [");
	          result.append(e.getClass().getSimpleName());
	          result.append("] ");
	          if(e.getMessage() != null)
	            result.append(e.getMessage());
	        }
	        else
	          result.append(ob.toString());
	        result.append(Const.EOL);
	      }
	    }
	    else
	    {
	      result.append("No Exception");
	    }
	    return result.toString();
	    
	  }
}
