package org.ow2.odis.services;

import org.ow2.odis.exception.OdisFactoryException;

/**
 * IFactoryService provides the functionalities
 * for create subcomponents.
 */
public interface IFactoryService {
  
  /**
   * Get an instance of an object from its class name and version
   * @param className : the className of the object
   * @param version : the version of the object
   * @return an instance of the object
   */
  public Object getInstanceOf(String className, String version) throws OdisFactoryException;
  
}
