/*
 * Keeps a single registry from connection type names to IConnectionFactory instances and routes
 * creation requests to them. The first getInstance() call fills the registry with the memory,
 * socket and composite factories. It then reads the configuration file for further CONNECTION
 * entries whose CLASS value names a factory class to load, so a configured name can replace a
 * built-in one. newConnectionIn, newConnectionOut, newContextualConnectionOut and newAttribute
 * each look up the factory by type name and delegate to it. An unknown type or a null result is
 * logged, and null is returned.
 */
package org.ow2.odis.connection;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.connection.composite.CompositeFactory;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.connection.memory.MemoryFactory;
import org.ow2.odis.connection.socket.SocketConnectionFactory;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.services.IFactoryService;

public class ConnectionFactory {

  public static final String CONNECTION_SOCKET    = "SOCKET";

  public static final String CONNECTION_MEMORY    = "MEMORY";

  public static final String CONNECTION_COMPOSITE = "COMPOSITE";

  /**
   * Element and attribute names for configuration of the form CONNECTIONS_FACTORY > CONNECTION
   * name="..." > CLASS value="...", found under the document root.
   */
  public static final String CST_CONNECTION       = "CONNECTION";

  public static final String CST_CONNECTIONS_FACTORY = "CONNECTIONS_FACTORY";

  public static final String CST_NAME             = "name";

  public static final String CST_VALUE            = "value";

  public static final String CST_CLASS            = "CLASS";

  /** Monolog logger */
  static final Logger LOGGER = Monolog.initialize().getLogger(ConnectionFactory.class.getName());
  
  /**
   * Maps each type name to its factory. A name registered with a null factory maps to null, and
   * lookups then treat that name as unknown.
   */
  private final Map  mapModeConnectionFactory = new HashMap();

  private static ConnectionFactory instance = null;

  /**
   * singleton
   * 
   * @return instance
   */
  public static ConnectionFactory getInstance () {
    // Creation and init() happen together on the first call, so later calls reuse the same
    // registry and the configuration file is read only once.
    if (instance == null) {
      instance = new ConnectionFactory();
      instance.init();
    }
    return instance;
  }

  /**
   * constructor
   */
  private ConnectionFactory () {
  }

  void init () {

    // Built-ins are registered before the file is read. They therefore remain available when the
    // file is missing or invalid, and file entries with the same name can override them.
    addFactory(CONNECTION_MEMORY, MemoryFactory.getInstance());
    addFactory(CONNECTION_SOCKET, SocketConnectionFactory.getInstance());
    addFactory(CONNECTION_COMPOSITE, CompositeFactory.getInstance());

    try {
      // The file is looked up first at the classpath root. If it is absent there, its name is
      // tried as a URL, and a name that is not a valid URL throws and ends in the warning below.
      URL url = ConnectionFactory.class.getResource("/" + Launch.ODIS_CFG);
      if (url == null) {
        url = new URL(Launch.ODIS_CFG);
      }

      SAXBuilder sxb = new SAXBuilder();
      // no resolution of external entities
      sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = sxb.build(url.openStream());

      Element root = doc.getRootElement();

      // A root without CONNECTIONS_FACTORY leaves cf null, so the next line throws and lands in
      // the generic catch. Entries registered before any failure stay registered.
      Element cf = root.getChild(CST_CONNECTIONS_FACTORY);
      Iterator it = cf.getChildren(CST_CONNECTION).iterator();
      while (it.hasNext()) {
        Element element = (Element) it.next();
        String key = element.getAttributeValue(CST_NAME);
        Element classe = element.getChild(CST_CLASS);
        // An entry without CLASS is skipped with a warning, and the remaining entries are still
        // processed.
        if (classe == null) {
          if (LOGGER.isLoggable(BasicLevel.WARN)) {
            StringBuffer warn = new StringBuffer("Bad configuration into file \"");
            warn.append(Launch.ODIS_CFG);
            warn.append("\" for connection \"");
            warn.append(key);
            warn.append("\" <CLASS value=\"...\"/> is missing.");
            LOGGER.log(BasicLevel.WARN, warn.toString());
          }
        } else {
          addFactory(key, classe.getAttributeValue(CST_VALUE));
        }
      }
    } catch (JDOMException e) {
      // XML parse errors are logged at ERROR. Any other failure, including a missing file, is
      // reported only as a WARN.
      LOGGER.log(BasicLevel.ERROR, "Init of connection Factory failed", e);
    } catch (Exception e) {
      StringBuffer warn = new StringBuffer("No or bad file \"");
      warn.append(Launch.ODIS_CFG);
      warn.append("\" present into classpath.");
      LOGGER.log(BasicLevel.WARN, warn.toString());
    }
  }

  /**
   * add an IConnectionFactory for the connection-name
   * 
   * @param pConnectionName
   *          nom de la connection par ex MEMORY
   * @param pConnectionFactory
   *          connection factory par ex com.MemoryFactory
   */
  public void addFactory (String pConnectionName, String pConnectionFactory) {
    IFactoryService loader = Domain.getInstance().getFactoryInstance();
    if (LOGGER.isLoggable(BasicLevel.INFO)) {
      StringBuffer info = new StringBuffer("Set a new Connection Factory for ");
      info.append(pConnectionName);
      info.append(" -> ");
      info.append(pConnectionFactory);
      LOGGER.log(BasicLevel.INFO, info);
    }
    try {
      // The loaded object must implement IConnectionFactory. Otherwise the cast throws, the error
      // is logged and nothing is registered under that name.
      IConnectionFactory cf = (IConnectionFactory) loader.getInstanceOf(pConnectionFactory, "1");
      addFactory(pConnectionName, cf);
    } catch (Exception e) {
      StringBuffer err = new StringBuffer("Set a new Connection Factory for ");
      err.append(pConnectionName);
      err.append(" failed raison is : ");
      LOGGER.log(BasicLevel.ERROR, err.toString(), e);
    }
  }
  
  /**
   * add an IConnectionFactory for the connection-name
   * 
   * @param pConnectionName
   *          nom de la connection par ex MEMORY
   * @param pConnectionFactory
   *          connection factory instance
   */
  public void addFactory (String pConnectionName, IConnectionFactory pConnectionFactory) {
    // Replacing an existing factory is only logged at INFO. The put below runs in every case,
    // including after the error for a null factory.
    IConnectionFactory old = (IConnectionFactory) mapModeConnectionFactory.get(pConnectionName);

    if (pConnectionFactory == null) {
      StringBuffer err = new StringBuffer("Unable to set a new Connection Factory for ");
      err.append(pConnectionName);
      LOGGER.log(BasicLevel.ERROR, err.toString());
    } else if (old != null) {
      StringBuffer buffer = new StringBuffer("remove old factory ->");
      buffer.append(old.getClass().getName());
      buffer.append(" set new factory ");
      buffer.append(pConnectionFactory.getClass().getName());     
      if (LOGGER.isLoggable(BasicLevel.INFO)) {
        LOGGER.log(BasicLevel.INFO, buffer.toString());
      }
    }
    mapModeConnectionFactory.put(pConnectionName, pConnectionFactory);
  }

  public void removeFactory (String pConnectionName, IConnectionFactory pConnectionFactory) {
    IConnectionFactory old = (IConnectionFactory) mapModeConnectionFactory.get(pConnectionName);

    // Removes the entry only when the given factory equals the one currently registered. An owner
    // whose factory has since been replaced under the same name therefore does not remove the
    // newer one.
    if (pConnectionFactory.equals(old)) {
      mapModeConnectionFactory.remove(pConnectionName);
    }
  }
  
  /**
   * create a new connection in instance with the attribute attribute
   * 
   * @param att
   *          definition de la connection que l'on veut creer
   * @return IConnectionIn creer
   */
  public IConnectionIn newConnectionIn (AbstractConnectionAttribute att) {

    IConnectionIn result = null;
    // The attribute's type name, such as MEMORY, SOCKET, COMPOSITE or a configured name, selects
    // the factory. A factory that keeps the AbstractConnectionfactory default returns null, which
    // is logged here.
    String mode = att.getTypeConnection();

    IConnectionFactory factory = (IConnectionFactory) mapModeConnectionFactory.get(mode);
    if (factory == null) {
      StringBuffer err = new StringBuffer("Unknown connection type \"");
      err.append(mode);
      err.append("\" => can not create it ");
      LOGGER.log(BasicLevel.ERROR, err);
    } else {
      result = factory.newConnectionIn(att);
      if (result == null) {
        StringBuffer err = new StringBuffer("Connection In type \"");
        err.append(mode);
        err.append("\" is not available ");
        LOGGER.log(BasicLevel.ERROR, err);
      }
    }
    return result;
  }

  /**
   * create a new connection out
   * 
   * @param att
   *          configuration for the connection
   * @return IConnectionOut construit
   */
  public IConnectionOut newConnectionOut (AbstractConnectionAttribute att) {
    IConnectionOut result = null;
    // Uses the same lookup as newConnectionIn. Null comes back both for an unknown type and for a
    // factory without output connections, and the log message is the only way to tell them apart.
    String mode = att.getTypeConnection();

    IConnectionFactory factory = (IConnectionFactory) mapModeConnectionFactory.get(mode);
    if (factory == null) {
      StringBuffer err = new StringBuffer("Unknown connection type \"");
      err.append(mode);
      err.append("\" => can not create it ");
      LOGGER.log(BasicLevel.ERROR, err);
    } else {
      result = factory.newConnectionOut(att);
      if (result == null) {
        StringBuffer err = new StringBuffer("Connection Out type \"");
        err.append(mode);
        err.append("\" is not available");
        LOGGER.log(BasicLevel.ERROR, err);
      }
    }
    return result;
  }

  /**
   * create a new contextual connection out
   * 
   * @param att
   *          attribute
   * @return IContextualConnectionOut construit
   */
  public IContextualConnectionOut newContextualConnectionOut (AbstractConnectionAttribute att) {
    // A factory that returns null, for example one relying on the AbstractConnectionfactory
    // default, is reported as not Context-able.
    String mode = att.getTypeConnection();
    IContextualConnectionOut result = null;

    IConnectionFactory factory = (IConnectionFactory) mapModeConnectionFactory.get(mode);
    if (factory == null) {
      StringBuffer err = new StringBuffer("Unknown connection type \"");
      err.append(mode);
      err.append("\" => can not create it ");
      LOGGER.log(BasicLevel.ERROR, err);
    } else {
      result = factory.newContextualConnectionOut(att);
      if (result == null) {
        StringBuffer err = new StringBuffer("Connection type \"");
        err.append(mode); 
        err.append("\" is not Context-able => can't create it");
        LOGGER.log(BasicLevel.ERROR, err);
      }
    }
    return result;
  }

  /**
   * create a new connectionAttribut
   * 
   * @param mode
   *          type de la connection
   * @return l'attribut cree, null si le type est inconnu
   */
  public AbstractConnectionAttribute newAttribute (String mode) {
    AbstractConnectionAttribute result = null;
    IConnectionFactory factory = (IConnectionFactory) mapModeConnectionFactory.get(mode);
    if (null != factory) {
      // The new attribute is built from the domain's shared attribute object.
      result = factory.newAttribute(Domain.getInstance().attribute);
    } else {
      StringBuffer err = new StringBuffer("Unknown connection type \"");
      err.append(mode);
      err.append("\"");
      err.append("connection type known are : ");
      // For an unknown type the message lists every registered name, separated by spaces, in the
      // map's unspecified iteration order.
      Iterator it = mapModeConnectionFactory.keySet().iterator();
      while (it.hasNext()) {
        err.append(it.next());
        err.append(" ");
      }

      LOGGER.log(BasicLevel.ERROR, err.toString());
    }
    return result;
  }

}
