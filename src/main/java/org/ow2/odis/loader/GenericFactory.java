/*
 * Creates an object from a fully qualified class name by loading the class and calling its
 * no-argument constructor. The version argument plays no part in the result; only DEFAULT_VERSION
 * appears in the log. Each reflection failure is logged at ERROR and rethrown as
 * OdisFactoryException, and the new exception carries only a message that names the class.
 */
package org.ow2.odis.loader;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisFactoryException;

/**
 * version 1 : Generic factory to instanciate classe by the default constructor (ie without parameters)
 */
public class GenericFactory implements IFactory {

    static private final Logger LOGGER = Monolog.initialize().getLogger(GenericFactory.class.getName());

    /**
     * This is the only version value this factory reports, whatever version the caller asks for.
     */
    public final static String DEFAULT_VERSION = "1";

    /**
     * @return Object an instance of a class after having known its class name
     * @see IFactory#getInstanceOf(String, String)
     */
    public Object getInstanceOf(String className, String version) throws OdisFactoryException {
        Object result = null;
        LOGGER.log(BasicLevel.DEBUG, "The ODIS Generic factory doesn't take account of version ");
        // The log shows DEFAULT_VERSION, not the version that was passed in.
        LOGGER.log(BasicLevel.DEBUG, "GenericFactory.getInstanceOf " + className + " with version : " + DEFAULT_VERSION);

        try {
            // instanciation de la classe
            Class classe = Class.forName(className);
            // Class.newInstance needs an accessible no-argument constructor. A missing one or an
            // abstract class gives InstantiationException, and an inaccessible one gives
            // IllegalAccessException. An exception thrown by the constructor itself passes through
            // unwrapped.
            result = classe.newInstance();
        } catch (ClassNotFoundException e) {
            StringBuffer buff = new StringBuffer("unable to found class \"");
            buff.append(className);
            buff.append("\" class");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisFactoryException(buff.toString());
        } catch (InstantiationException e) {
            StringBuffer buff = new StringBuffer("unable to instanciate class \"");
            buff.append(className);
            buff.append("\" class");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisFactoryException(buff.toString());
        } catch (IllegalAccessException e) {
            StringBuffer buff = new StringBuffer("unable to instanciate class \"");
            buff.append(className);
            buff.append("\" class");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisFactoryException(buff.toString());
        } catch (final ClassCastException e) {
            StringBuffer buff = new StringBuffer("try to use ");
            buff.append(className);
            buff.append(" class but it does not implement requierd interface");
            LOGGER.log(BasicLevel.ERROR, buff.toString());
            throw new OdisFactoryException(buff.toString());
        }
        // result is never null here, because newInstance either returned an object or an exception
        // left the method.
        return result;
    }

}
