package org.ow2.odis.loader;

import org.ow2.odis.services.IFactoryService;

/**
 * <p/>
 * Title : IFactory <br>
 * </p>
 * <p/>
 * Description : IFactory is an interface that reflect a factory design pattern.
 * </p>
 *
 */
public interface IFactory extends IFactoryService {
}
