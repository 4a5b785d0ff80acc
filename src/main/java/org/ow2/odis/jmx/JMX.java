/*
 * Registers and unregisters objects with the platform MBean server entirely through reflection, so
 * the class still loads and runs where the java.lang.management or javax.management classes cannot
 * be found. The private constructor of the shared instance looks up the server, the
 * ObjectName(String) constructor and the registerMBean and unregisterMBean methods. Any lookup
 * failure clears the static useJMX flag, and both public methods do nothing while that flag is
 * false. Object names are built as the mbean's class name followed by ":type=" and the given name.
 */
package org.ow2.odis.jmx;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/** Utility class for JMX. Allows to be tolerant in case of no JMX availability */
public class JMX {
  final static Logger LOGGER = Monolog.initialize().getLogger(
      JMX.class.getName());

  /**
   * Created eagerly when the class loads, so the reflective lookup and any INFO log run once per
   * load or per destroy call.
   */
  private static JMX instance = new JMX();

  private final static String JMX_DESACTIVATED = "JMX is desactived ";

  private final static String CAUSE = "cause ";

  /** true if JMX is available. Default is true */
  private static boolean useJMX = true;

  public static JMX getInstance() {
    return instance;
  }

  /**
   * Replaces the instance with a freshly built one; useJMX is static and construction only ever
   * sets it to false, so a disabled JMX stays disabled.
   */
  public static void destroy() {
    instance = new JMX();
  }

  /**
   * These reflective handles stay null when lookup fails; every use of them sits behind the useJMX
   * check.
   */
  private Constructor constructor = null;

  private Method methodeRegister = null;

  private Method methodeUnregister = null;

  private Object plateformMBeanServer = null;

  private JMX() {
    try {
      // Looks up the platform MBeanServer by reflection.
      Class factory = Class.forName("java.lang.management.ManagementFactory");
      Method methode = factory.getMethod("getPlatformMBeanServer",
          (Class[]) null);
      // getPlatformMBeanServer is static, so the target argument is ignored; the returned server
      // is the target of every later register and unregister call.
      plateformMBeanServer = methode.invoke(factory, (Object[]) null);
      Class[] paramRegister = new Class[2];
      paramRegister[0] = Object.class;
      paramRegister[1] = Class.forName("javax.management.ObjectName");
      Class[] typeParamConstructor = new Class[1];
      typeParamConstructor[0] = String.class;
      // ObjectName(String) constructor, used to turn each built name string into an ObjectName.
      constructor = paramRegister[1].getConstructor(typeParamConstructor);
      methodeRegister = Class.forName("javax.management.MBeanServer").getMethod(
          "registerMBean", paramRegister);
      Class[] paramUnregister = new Class[1];
      paramUnregister[0] = Class.forName("javax.management.ObjectName");
      methodeUnregister = Class.forName("javax.management.MBeanServer").getMethod(
          "unregisterMBean", paramUnregister);
    } catch (RuntimeException e) {
      // Any lookup failure, including a missing class, turns off both registration and
      // unregistration for the rest of the run.
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, JMX_DESACTIVATED);
      }
      useJMX = false;
    } catch (ClassNotFoundException e) {
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, JMX_DESACTIVATED);
      }
      useJMX = false;
    } catch (NoSuchMethodException e) {
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, JMX_DESACTIVATED);
      }
      useJMX = false;
    } catch (IllegalAccessException e) {
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, JMX_DESACTIVATED);
      }
      useJMX = false;
    } catch (InvocationTargetException e) {
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, JMX_DESACTIVATED);
      }
      useJMX = false;
    }
  }

  /**
   * Register an MBean Object.
   * 
   * @param name
   *          The name
   * @param mbean
   *          The Managed object
   */
  public void registerMBean(String name, Object mbean) {
    if (useJMX) {
      try {
        // Example: an mbean of class a.b.Foo with name "node1" yields the ObjectName string
        // a.b.Foo:type=node1.
        Object[] paramConstructor = new String[1];
        String chaine = mbean.getClass().getName() + ":type=" + name;
        paramConstructor[0] = chaine;
        Object objectName = constructor.newInstance(paramConstructor);
        Object[] registerParams = new Object[2];
        registerParams[0] = mbean;
        registerParams[1] = objectName;
        // Errors thrown inside registerMBean itself arrive wrapped in InvocationTargetException.
        methodeRegister.invoke(plateformMBeanServer, registerParams);
      } catch (RuntimeException e) {
        // A malformed name or a reflection error switches JMX off for every later register and
        // unregister call, not only this one.
        LOGGER.log(BasicLevel.ERROR, JMX_DESACTIVATED + CAUSE + name, e);
        useJMX = false;
      } catch (InstantiationException e) {
        LOGGER.log(BasicLevel.ERROR, JMX_DESACTIVATED + CAUSE + name, e);
        useJMX = false;
      } catch (IllegalAccessException e) {
        LOGGER.log(BasicLevel.ERROR, JMX_DESACTIVATED + CAUSE + name, e);
        useJMX = false;
      } catch (InvocationTargetException e) {
        // A name that is already registered is not a failure: JMX stays on and the call returns
        // quietly, while any other cause disables it.
        if (e.getCause().getClass().getName()
            .endsWith("InstanceAlreadyExistsException")) {
          useJMX = true;
        } else {
          LOGGER.log(BasicLevel.ERROR, JMX_DESACTIVATED + CAUSE + name, e);
          useJMX = false;
        }
      }
    }
  }

  /**
   * Unregister an MBean Object.
   * 
   * @param name
   *          The name
   * @param mbean
   *          The Managed object
   */
  public void unregisterMBean(String name, Object mbean) {
    if (useJMX) {
      try {
        Object[] paramConstructor = new String[1];
        String chaine = mbean.getClass().getName() + ":type=" + name;
        paramConstructor[0] = chaine;
        Object objectName = constructor.newInstance(paramConstructor);
        Object[] unregisterParams = new Object[1];
        unregisterParams[0] = objectName;
        methodeUnregister.invoke(plateformMBeanServer, unregisterParams);
      } catch (Exception e) {
        LOGGER.log(BasicLevel.WARN, "unable to unregister " + name, e);
      }
    }
  }
}
