package org.ow2.odis.connection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.port.PortIn;

/**
 * Keeps connections per node and per connection name. All maps are static, so they outlive the
 * instance reset done in unloadComponent.
 */
public class ConnectionManager implements ConnectionManagerMBean {

  /** Monolog logger */
  static final Logger             LOGGER         = Monolog.initialize().getLogger(ConnectionManager.class.getName());

  /**
   * Keyed by PortIn. Only connections registered through addConnectionIn are unloaded.
   */
  private static       Map        mapCnxIN       = Collections.synchronizedMap(new HashMap());

  private static       Map        mapCnxOUT      = Collections.synchronizedMap(new HashMap());

  /**
   * nodeName -> (connection name -> connection). The outer map is synchronized; the inner HashMaps
   * are not.
   */
  public static        Map        mapNodeCnxIN   = Collections.synchronizedMap(new HashMap());

  public static        Map        mapNodeCnxOUT  = Collections.synchronizedMap(new HashMap());

  private static       Map        mapCnxAttribut = Collections.synchronizedMap(new HashMap());

  private static ConnectionManager instance       = null;

  /**
   * Singleton
   * 
   * @return instance unique
   */
  public static synchronized ConnectionManager getInstance () {
    // Synchronized so only one instance is built and registered with JMX.
    if (instance == null) {
      instance = new ConnectionManager();
    }

    return instance;
  }

  /**
   * constructor
   */
  private ConnectionManager () {
    super();
    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
      LOGGER.log(BasicLevel.DEBUG, "create ConnectionManager");
    }
    //inscription
    JMX.getInstance().registerMBean("Connection Manager", this);
  }

  /** construction d'une connection In
   * 
   * @param nodeName node name
   * @param connectionAtribute contientConnectionAtribute
   * @return connectionIn construite
   */
  public IConnectionIn getConnectionIn (String nodeName, AbstractConnectionAttribute connectionAtribute) {
    Map m = (Map) mapNodeCnxIN.get(nodeName);

    if (m == null) {
      m = new HashMap();
      mapNodeCnxIN.put(nodeName, m);
    }

    // One connection per node and name: it is created on first request and reused afterwards.
    IConnectionIn ci = (IConnectionIn) m.get(connectionAtribute.getName());
    if (ci == null) {
      ci = ConnectionFactory.getInstance().newConnectionIn(connectionAtribute);
      // A null from the factory is not cached, so the next call tries to create it again.
      if (ci != null) {
        m.put(connectionAtribute.getName(), ci);
      }
    }
    return ci;
  }

  /**
   * @param nodeName node name
   * @param connectionAtribute contientConnectionAtribute
   * @return connectionout
   */
  public IConnectionOut getConnectionOut (String nodeName, AbstractConnectionAttribute connectionAtribute) {

    Map m = (Map) mapNodeCnxOUT.get(nodeName);
    if (m == null) {
      m = new HashMap();
      mapNodeCnxOUT.put(nodeName, m);
    }

    IConnectionOut co = (IConnectionOut) m.get(connectionAtribute.getName());
    if (co == null) {
      co = ConnectionFactory.getInstance().newConnectionOut(connectionAtribute);

      if (co != null) {
        m.put(connectionAtribute.getName(), co);
      }
    }
    return co;
  }

  /** construction d'une connection out dans le contexte
   * 
   * @param nodeName
   *          nodeName
   * @param connectionAtribute
   *          attribute
   * @return context connection
   */
  public IContextualConnectionOut getContextualConnectionOut (String nodeName,
      AbstractConnectionAttribute connectionAtribute) {
    // c'est on chez un client ?
    Map m = (Map) mapNodeCnxIN.get(nodeName);
    // An IN connection with the same name on this node is preferred and reused in the other
    // direction; the OUT map is only consulted otherwise.
    IContextualConnectionOut cio = null;
    // cas reseau
    if (m != null) {
      // c'est je suis chez un client
      try {
        // If the IN connection is not contextual, the cast fails and null is returned instead of
        // creating a separate OUT connection.
        cio = (IContextualConnectionOut) m.get(connectionAtribute.getName());
        if (cio != null) {
          cio.usedAsTwoWay(); // link actually 2 way
        }
      } catch (Exception e) {
        LOGGER.log(BasicLevel.ERROR, new StringBuffer().append(
            "Found a non two-way capable IN connection for link : ").append(connectionAtribute.getName()).toString());
        return null; // connection not 2 way
      }
    }
    if (cio == null) {
      m = (Map) mapNodeCnxOUT.get(nodeName);
      if (m == null) {
        m = new HashMap();
        mapNodeCnxOUT.put(nodeName, m);
      }
      try {
        // Likewise, a plain OUT connection already under this name makes the call return null.
        cio = (IContextualConnectionOut) m.get(connectionAtribute.getName());
      } catch (Exception e) {
        LOGGER.log(BasicLevel.ERROR, new StringBuffer().append(
            "Found a non two-way capable OUT connection for link : ").append(connectionAtribute.getName())
            .toString());
        return null; // le lien n'est pas bidirectionnel
      }
      if (cio == null) {
        cio = ConnectionFactory.getInstance().newContextualConnectionOut(connectionAtribute);
        if (cio != null) {
          m.put(connectionAtribute.getName(), cio);
        }
      }
    } else {
      // Here m is still the node's IN map, so the same entry is stored again and the OUT map is
      // untouched.
      m.put(connectionAtribute.getName(), cio);
    }
    return cio;
  }

  /**
   * Memorise les connections IN
   * 
   * @param portIn
   *          port in
   * @param connection
   *          connection
   */
  public void addConnectionIn (IConnectionIn connection, PortIn portIn) {
    mapCnxIN.put(portIn, connection);
  }

  public void suspendComponent () {

  }

  public void stopComponent () {
  }

  /**
   * Decharge toutes les connections et se desinscrit du serveur JMX
   * 
   * @return 0
   */
  public int unloadComponent () {
    /*
     * il faut donc appeler la m‚thode unloadComponent de chaque Connexion
     */

    // 1 récupérer toutes les connections en input
    IConnectionIn[] connectionins = (IConnectionIn[]) mapCnxIN.values().toArray(new IConnectionIn[mapCnxIN.size()]);
    // 2 les arreter
    for (int i = 0; i < connectionins.length; i++) {
      connectionins[i].unloadComponent();
    }

    // 3 tous pareil pour les connections out
    IConnectionOut[] connectionOuts = (IConnectionOut[]) mapCnxOUT.values().toArray(
        new IConnectionOut[mapCnxOUT.size()]);
    for (int i = 0; i < connectionOuts.length; i++) {
      connectionOuts[i].unloadComponent();
    }

    // mapCnxAttribut is not cleared, so connection attributes survive. The next getInstance()
    // builds a new manager and registers it with JMX again.
    mapCnxIN.clear();
    mapCnxOUT.clear();
    mapNodeCnxIN.clear();
    mapNodeCnxOUT.clear();

    // pour ne pas garder de r‚f‚rence
    instance = null;
    
    //désincription
    JMX.getInstance().unregisterMBean("Connection Manager", this);
    return 0;
  }

  /**
   * Retourne l'attribut de connection par son nom
   * @param name le nom de la connection
   * @return l'attribut de la connection, null si inconnu
   */
  public static AbstractConnectionAttribute getCnxAttribute (String name) {
    return (AbstractConnectionAttribute) mapCnxAttribut.get(name);
  }

  public String[] getListConnection () {
    Collection col = Arrays.asList(mapCnxAttribut.values().toArray());
    // Sized from a copy taken under the map lock. Each entry looks like "[SOCKET] name".
    String[] result = new String[col.size()];
    Iterator itAttribut = col.iterator();

    int index = 0;
    while (itAttribut.hasNext()) {
      AbstractConnectionAttribute attribute = (AbstractConnectionAttribute) itAttribut.next();
      result[index] = new StringBuffer().append("[").append(attribute.getTypeConnection()).append("] ").append(
          attribute.getName()).toString();
      index++;
    }

    return result;

  }

  /**
   * Construit un chemin de la definition de connection
   * 
   * @param declaration
   *          declaration du chemin
   * @return connectionAttribute correspondant
   */
  public  AbstractConnectionAttribute createCnxAttribut (Element declaration) {

    String type = declaration.getName();
    // The element name is the connection type; for example, <SOCKET .../> uses the SOCKET factory.
    // An unknown type yields null.
    AbstractConnectionAttribute cnxAttribut = ConnectionFactory.getInstance().newAttribute(type);
    if (cnxAttribut != null) {
      // mise a jour de CnxAttribut
      cnxAttribut.setter(declaration);
      // un log pour vérifier
      if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
        LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("New Connection Attribute created : ").append(
            cnxAttribut).toString());
      }
    }

    return cnxAttribut;
  }

  /**
   * Ajouter ces chemins
   * 
   * @param lsCnxAttribut
   *          liste de CnxAttribut
   */
  public void add (Collection lsCnxAttribut) {
    // parcourir tous l'objets et les mettre une a une dans la map
    Iterator itCnxAttribut = lsCnxAttribut.iterator();
    while (itCnxAttribut.hasNext()) {
      AbstractConnectionAttribute cnxAttribut = (AbstractConnectionAttribute) itCnxAttribut.next();
      // A later attribute with the same name replaces the earlier one.
      mapCnxAttribut.put(cnxAttribut.getName(), cnxAttribut);
      if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
        LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("New CnxAttribut mapped : ").append(
            cnxAttribut).toString());
      }
    }

  }

  /**
   * removes the IN and OUT connections registered for the node
   * 
   * @param nodeName node name
   */
  public static void unregister (String nodeName) {
    // Only forgets the node's entries; the connections are not unloaded, and mapCnxIN is left as
    // it is.
    mapNodeCnxIN.remove(nodeName);
    mapNodeCnxOUT.remove(nodeName);
  }

}
