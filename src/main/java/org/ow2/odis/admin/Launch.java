package org.ow2.odis.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.options.AddActivateFileNode;
import org.ow2.odis.admin.options.AddConfigFile;
import org.ow2.odis.admin.options.AddPlugins;
import org.ow2.odis.admin.options.ChangeOdisCfg;
import org.ow2.odis.admin.options.DisplayConfig;
import org.ow2.odis.admin.options.DisplayHelp;
import org.ow2.odis.admin.options.GenActivateFile;
import org.ow2.odis.admin.options.NoAction;
import org.ow2.odis.admin.options.NoStopOnError;
import org.ow2.odis.admin.options.SetProxy;
import org.ow2.odis.admin.options.SetTrustAnchors;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisDomainException;
import org.ow2.odis.exception.OdisException;
import org.ow2.odis.exception.StateException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.lifeCycle.domain.StateDomainInitialized;
import org.ow2.odis.lifeCycle.domain.StateDomainLoaded;
import org.ow2.odis.lifeCycle.domain.StateDomainStarted;
import org.ow2.odis.lifeCycle.domain.StateDomainStopped;
import org.ow2.odis.lifeCycle.domain.StateDomainUnloaded;
import org.ow2.odis.node.NodeManager;

/**
 * This class is used to launch ODIS. Plugins loaded by this class are provided
 * by {@link org.ow2.odis.admin.PluginsRegistry PluginsRegistry}.
 */
public final class Launch implements LaunchMBean {
  /** name of the file describing ODIS components. Default is <b>odis.xml</b>. */
  public static String ODIS_CFG = "odis.xml";
  /** monolog logger. */
  private static final Logger LOGGER = Monolog.initialize().getLogger(Launch.class.getName());

  /** path of configuration file if no external is provided */
  private static final String EMPTY_CONF = "org/ow2/odis/admin/emptyConfig.xml";
  /**
   * Builder used to create a plain DOM document representing ODIS components
   * configuration.
   */
  private SAXBuilder builder = null;
  /** contains document representing ODIS components configuration. */
  public static Document doc = null;
  /** class implementing {@link org.ow2.odis.admin.IValidateXML} */
  private IValidateXML validateXML = null;
  /**
   * Indicates whether a Joram server is collocated.
   */
  public static boolean joramCollocated = false;
  /**
   * Indicates that Launch is already started.
   */
  private volatile boolean isStarted = false;
  /** declare if ODIS must stop at first fault. */
  public boolean stopOnError = true;
  /** unique instance of the class */
  private static Launch instance = new Launch();

  public static synchronized Launch getInstance() {
    if (instance == null)
      instance = new Launch();
    return instance;
  }

  /**
   * the list of actions proceed in the main method. Each element of the list is
   * an IAction.
   */
  public static List lsActions = Collections.synchronizedList(new ArrayList());

  /**
   * Constructor. ODIS components configuration represented by field
   * <b>doc</b> is initialized using file <b>emptyConfig.xml</b>.
   */
  private Launch() {
    lsActions = Collections.synchronizedList(new ArrayList());

    JMX.getInstance().registerMBean("Launch", this);

    PluginsRegistry.getInstance();

    this.builder = new SAXBuilder();

    // try to initialize with the default emptyConfig.xml file
    try {
      URL urlConfFile = NodeManager.class.getResource("/" + EMPTY_CONF);
      InputStream is = urlConfFile.openStream();
      try {
        doc = builder.build(is);
      } finally {
        is.close();
      }
    } catch (JDOMException e) {
      LOGGER.log(BasicLevel.ERROR, "error in contructor", e);
    } catch (IOException e) {
      LOGGER.log(BasicLevel.ERROR, "error in contructor", e);
    }
  }

  /**
   * Initialized registered ODIS Components using <code>Launch.doc</code>
   * field.
   * 
   * @throws OdisException
   *           if validation or a state change failed.
   */
  public void start() throws OdisException {

    if (this.isStarted) {
      LOGGER.log(BasicLevel.FATAL, "unable to stop started config ");
    } else {
      this.isStarted = true;

      Domain domainMgr = Domain.getInstance();
      domainMgr.attribute.setStopOnError(this.stopOnError);
      
      //use the validation before work
      if (validateXML != null) {
        try {
          validateXML.validateDocument(doc);
        } catch (Exception e) {
          LOGGER.log(BasicLevel.ERROR, "XSD ERROR", e);
          if (stopOnError) throw new OdisException(e);
        }
      }

      // start ODIS Components
      domainMgr.getDomainState().setLifeState(domainMgr,
                                              new StateDomainLoaded(),
                                              doc.getRootElement());
      domainMgr.getDomainState().setLifeState(domainMgr,
                                              new StateDomainInitialized());
      domainMgr.getDomainState().setLifeState(domainMgr,
                                              new StateDomainStarted());

      synchronized (this) {
        try {
          this.wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Stop all the components and destroy references to <b>this</b>,
   * <b>doc</b> fields.
   * 
   * @throws StateException
   *           if a component failed to stop.
   */
  public void stop() throws StateException {
    int count = 0;
    try {
      while (!this.isStarted && count < 60) {
        count++;
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) {
      LOGGER.log(BasicLevel.FATAL,
                 "unexpected InterruptException during stop");
      throw new RuntimeException(
                                 "unexpected InterruptException during stop");
    }
    // init holds this lock while start() starts the domain, until start() waits: the domain is
    // stopped only once it is started.
    synchronized (this) {
      if (count < 60) {
        try {
          Domain domain = Domain.getInstance();
          domain.getDomainState().setLifeState(domain, new StateDomainStopped());
          domain.getDomainState().setLifeState(domain, new StateDomainUnloaded());

        } catch (OdisDomainException e) {
          throw new java.lang.RuntimeException(e.getMessage());
        }

        ConnectionManager connectionMgr = ConnectionManager.getInstance();
        NodeManager nodeMgr = NodeManager.getInstance();

        nodeMgr.unloadComponent();
        connectionMgr.unloadComponent();

        this.isStarted = false;
        JMX.getInstance().unregisterMBean("Launch", this);
        PluginsRegistry.getInstance().removePlugins();
        JMX.destroy();
        this.instance = null;
        notifyAll();
      } else {
        LOGGER.log(BasicLevel.FATAL, "unable to stop unstarted config");
      }
    }

  }

  /**
   * Entry point: gets the Launch instance and initializes it with the
   * command-line arguments.
   * 
   * @see IAction
   * @throws OdisException
   */

  public static void main(String[] args) throws OdisException {

    Launch launch = getInstance();
    launch.init(args);
  }

  /**
   * Initialize Launch instance and start first the defined plugins.
   * 
   * @param args
   *          command-line arguments
   * @throws OdisException
   */
  public synchronized void init(String[] args) throws OdisException {
    IAction changeOdisCfg = new ChangeOdisCfg();
    this.lsActions.add(changeOdisCfg);
    this.lsActions.add(new DisplayHelp());
    this.lsActions.add(new AddConfigFile());
    this.lsActions.add(new NoAction());
    this.lsActions.add(new GenActivateFile());
    this.lsActions.add(new NoStopOnError());
    this.lsActions.add(new AddPlugins());
    this.lsActions.add(new SetProxy());
    this.lsActions.add(new SetTrustAnchors());
    this.lsActions.add(new AddActivateFileNode());
    this.lsActions.add(new DisplayConfig());

    if (args.length > 0)
      changeOdisCfg.actions(0, args);

    PluginsRegistryMBean pluginsRegistry = PluginsRegistry.getInstance();
    pluginsRegistry.loadPlugin(ODIS_CFG);

    int index = 0;

    try {

      while (index < args.length) {
        Iterator itAction = lsActions.iterator();
        // keep the saved index to verify if a parameter was used.
        int oldIndex = index;

        while (itAction.hasNext() && index < args.length) {
          IAction action = (IAction) itAction.next();
          index = action.actions(index, args);
        }

        if (oldIndex == index) {
          if (LOGGER.isLoggable(BasicLevel.WARN)) LOGGER.log(BasicLevel.WARN,
                                                             "unknown param :"
                                                                 + args[index]);
          index++;
        }
      }
      Iterator itAction = lsActions.iterator();
      while (itAction.hasNext()) {
        IAction action = (IAction) itAction.next();
        action.postDeclare();
      }
      XMLOutputter outp = new XMLOutputter();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      String chaine;
      try {
        outp.output(doc, baos);
        chaine = new String(baos.toByteArray(), "UTF-8");
        Domain domainMgr = Domain.getInstance();

        domainMgr.initAndStartByStringLater(chaine);
      } catch (IOException ex) {
        ex.printStackTrace();

      }
      start();

    } catch (OdisException e) {
      LOGGER.log(BasicLevel.FATAL, "Launch will stop due to OdisException :", e);

      try {
        Domain.getInstance().unloadComponent();
      } catch (OdisException e1) {
        e1.printStackTrace();
      }

      doc = null;
      JMX.getInstance().unregisterMBean("Launch", instance);
      Launch.instance = null;
      JMX.destroy();
      throw e;

    } catch (RuntimeException e) {
      LOGGER.log(BasicLevel.FATAL, "RuntimeException occured :", e);
      (new DisplayHelp()).postDeclare();
      throw e;
    }

  }

  /**
   * set the validator used on the ODIS startup file.
   * 
   * @param pValidateXML
   *          the new validator
   */
  public void setValidateXML(IValidateXML pValidateXML) {
    validateXML = pValidateXML;
  }

  /**
   * lock up the validator used on the ODIS startup file
   * 
   * @return the validator
   */
  public IValidateXML getValidateXML() {
    return validateXML;
  }

}
