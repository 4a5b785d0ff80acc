/*
 * Holds the process-wide domain singleton, which turns XML configuration into node and connection
 * attributes and moves nodes through their life-cycle states. Static helpers merge several XML
 * resources into one JDOM document whose root holds a DOMAIN element, a NODES list and a
 * CONNECTIONS list, and createAttribut reads the domain settings from such a root. initComponent,
 * launchComponent, stopComponent and unloadComponent walk attribute.lsNodeAttributs in list order,
 * collecting node failures and then throwing or logging them. Once the domain state is started,
 * extra XML strings can be applied through initAndStartByString, either directly or queued by
 * initAndStartByStringLater and replayed by invokeLater. New entries are filtered against the
 * running ones before their nodes are registered.
 */
package org.ow2.odis.domain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisDomainException;
import org.ow2.odis.exception.OdisNodeException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.lifeCycle.domain.AbstractDomainState;
import org.ow2.odis.lifeCycle.domain.IDomainLifeCycle;
import org.ow2.odis.lifeCycle.domain.StateDomainInitial;
import org.ow2.odis.lifeCycle.node.AbstractNodeState;
import org.ow2.odis.lifeCycle.node.INodeLifeCycle;
import org.ow2.odis.lifeCycle.node.StateNodeInitialized;
import org.ow2.odis.lifeCycle.node.StateNodeStarted;
import org.ow2.odis.lifeCycle.node.StateNodeStopped;
import org.ow2.odis.lifeCycle.node.StateNodeSuspended;
import org.ow2.odis.lifeCycle.node.StateNodeUnloaded;
import org.ow2.odis.loader.GenericFactory;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;
import org.ow2.odis.model.Const;
import org.ow2.odis.model.DomainAttribute;
import org.ow2.odis.model.NodeAttribute;
import org.ow2.odis.node.Node;
import org.ow2.odis.node.NodeManager;
import org.ow2.odis.services.IFactoryService;
import org.ow2.odis.util.TraceException;
import org.xml.sax.InputSource;

/**
 * This class define Domain concept <br>
 * be carefull this is an reference.      <br>
 * This domain contains Node and their connection  <br>
 */


public final class Domain implements IDomainLifeCycle, DomainMBean {

	/**
	 * Version file
	 */
	private static final String VERSION        = "META-INF/version.info"; //$NON-NLS-1$

	/**
	 * Element name of the connection list; unlike NODES, every child of it is taken whatever its
	 * element name, both when merging documents and when building connection attributes.
	 */
	private static final String CONNECTIONS    = "CONNECTIONS"; //$NON-NLS-1$

	/**
	 * Label for Description of a new node
	 */
	public static final String NODE            = "NODE"; //$NON-NLS-1$

	/**
	 * Label for list navigation fo node description
	 */
	public static final String NODES           = "NODES"; //$NON-NLS-1$

	/**
	 * label for Domain description
	 */
	public static final String DOMAIN          = "DOMAIN"; //$NON-NLS-1$

	/**
	 * Former label for Domain description, DOMAIN should be used instead
	 */
	public static final String OLDDOMAIN       = "deploiement"; //$NON-NLS-1$

	/**
	 * Label for Domain name
	 */
	private static final String NAME           = "name"; //$NON-NLS-1$

	/**
	 * logger of domain
	 */
	private static final Logger LOGGER =
	    	Monolog.initialize().getLogger(Domain.class.getName());

	/**
	 * logger version
	 */
	private static final Logger LOGGER_VERSION =
	    	Monolog.initialize().getLogger("VERSION"); //$NON-NLS-1$

	/**
	 * Domain Instance
	 */
	private static volatile Domain instance = null;

	//==========================================================================
	// Domain STATE
	//==========================================================================

	/**
	 * Domain Global State
	 */
	private AbstractDomainState domainState;


	//==========================================================================
	// FACTORY
	//==========================================================================
	/**
	 * Domain's factory instance
	 */
	private IFactoryService factoryInstance = new GenericFactory();


	//==========================================================================
	// ATTRIBUT Object
	//==========================================================================
	/**
	 * Domain Attribut Model (Domain is a Singleton Pattern)
	 */
	public final DomainAttribute attribute ;

	/**
	 * XML strings queued by initAndStartByStringLater while the domain is not started; invokeLater
	 * applies them in insertion order, each with start=true, and then empties the list.
	 */
	private List lsInitLater = new ArrayList();

	/**
	 *
	 * @return Domain Instance
	 */
	public static Domain getInstance() {
		// Double-checked creation: the outer test skips the lock once the domain exists, and the
		// inner test stops two threads that both saw null from each building a domain; because
		// instance is volatile, other threads see the fully built object.
		if (instance == null) {
			synchronized (LOGGER) {
				if (instance == null) {
					instance = new Domain();
					/*
					 * recuperer les informations de version
					 */
					final String info = instance.getInfoVersion();
					if (info != null) {
						String[] infos = info.split("\n"); //$NON-NLS-1$
						for (int i = 0; i < infos.length; i++) {
							LOGGER_VERSION.log(BasicLevel.DEBUG, infos[i]);
						}
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private Domain() {
		// The attribute starts empty and is filled later by createDomainAttribut through its
		// setter.
		domainState = new StateDomainInitial();
		attribute = new DomainAttribute(null);
		// Registered under the JMX name "Domain"; unloadComponent unregisters the same name and
		// clears instance, so a later getInstance builds and registers a fresh domain.
		JMX.getInstance().registerMBean("Domain" , this);//$NON-NLS-1$
	}

	//==========================================================================
	// XML Into DOMAIN
	//==========================================================================
	private static void addAdminElements(Document doc) {
		// Makes sure the document declares a node named AdminNode and connections named Admin_In
		// and Admin_Out; each one that is missing is merged in from a bundled classpath resource
		// by addConfigFile, which appends to doc in place.
		Element root = doc.getRootElement();
		Element nodesElt = root.getChild(NODES);
		// A document without NODES is treated as having no nodes, so the default admin node gets
		// added.
		List nodes = nodesElt == null ? new ArrayList() : nodesElt.getChildren(NODE);
		Iterator itNodes = nodes.iterator();
		Element adminNodeElt = null;
		while (itNodes.hasNext()) {
			// Any entry that is not an Element is skipped by the empty catch.
			try {
				Element node = (Element) itNodes.next();
				if ("AdminNode".equals(node.getAttributeValue(NAME))) { //$NON-NLS-1$
					adminNodeElt = node;
				}
			} catch (ClassCastException e) {}
		}
		if (adminNodeElt == null) {
			// admin node not declared: add the default one
			addConfigFile("com/francetelecom/odis/component/domain/AdminNode.xml" //$NON-NLS-1$
					, doc);
		}

		// The two admin connections are checked independently, so only the missing one of the pair
		// is added.
		Element linksElt = root.getChild(CONNECTIONS);
		List links = linksElt == null ? new ArrayList() : linksElt.getChildren();
		Iterator itLinks = links.iterator();
		Element adminLinkInElt = null;
		Element adminLinkOutElt = null;
		while (itLinks.hasNext()) {
			try {
				Element node = (Element) itLinks.next();
				if ("Admin_In".equals(node.getAttributeValue(NAME))) { //$NON-NLS-1$
					adminLinkInElt = node;
				}
				if ("Admin_Out".equals(node.getAttributeValue(NAME))) { //$NON-NLS-1$
					adminLinkOutElt = node;
				}
			} catch (ClassCastException e) {}
		}
		if (adminLinkInElt == null) {
			addConfigFile("com/francetelecom/odis/component/domain/AdminLinkIn.xml" //$NON-NLS-1$
					, doc);
		}
		if (adminLinkOutElt == null) {
			addConfigFile("com/francetelecom/odis/component/domain/AdminLinkOut.xml" //$NON-NLS-1$
					, doc);
		}

	}

	/**
	 *
	 * @param fileName filename of Xml Configuration file
	 * @param doc document where put information
	 * @return doc, or the parsed document when doc is null
	 */
	public static Document addConfigFile(String fileName, Document doc) {
		// The name is resolved from the classpath root by prefixing "/"; a missing resource is
		// logged as FATAL and doc is returned unchanged, which may be null.
		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			LOGGER.log(BasicLevel.INFO,
					"Adding a new Config File :" + fileName); //$NON-NLS-1$
		}
		URL url = NodeManager.class
				.getResource("/" + fileName); //$NON-NLS-1$

		if (url == null) {
			LOGGER.log(BasicLevel.FATAL,
					"Unable to find resource /" + fileName);
			return doc;
		}

		return addConfigUrl(url, doc);
	}

	/**
	 * @param url resource
	 * @param doc document where put information
	 * @return doc, or the parsed document when doc is null
	 */
	public static Document addConfigUrl(URL url, Document doc) {
		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			LOGGER.log(BasicLevel.INFO,
					"Adding a new Config File by URL :" + url); //$NON-NLS-1$
		}
		SAXBuilder builder = new SAXBuilder();
		if (builder == null) {
			LOGGER.log(BasicLevel.FATAL, "Unable to create SAXBuilder"); //$NON-NLS-1$
			return doc;
		}
		// A null URL leaves the document untouched.
		if (url == null) {
			LOGGER.log(BasicLevel.FATAL,
					"Unable to find resource /" + url); //$NON-NLS-1$
			return doc;
		}


		try {
			// With no document yet, the parsed resource becomes the document, root included; the
			// stream is closed in finally even when parsing fails.
			if (doc == null)  {
				if (LOGGER.isLoggable(BasicLevel.INFO)) {
					LOGGER.log(BasicLevel.INFO,
							"Reading resource to initialize domain's document"); //$NON-NLS-1$
				}
				InputStream is = url.openStream();
				try {
					doc = builder.build(is);
				} finally {
					is.close();
				}
			} else  {
				if (LOGGER.isLoggable(BasicLevel.INFO)) {
					LOGGER.log(BasicLevel.INFO,
							"Reading resource to update domain's document"); //$NON-NLS-1$
				}
				// Otherwise the resource is parsed into a separate document whose entries are then
				// moved into doc.
				InputStream is = url.openStream();
				Document temp;
				try {
					temp = builder.build(is);
				} finally {
					is.close();
				}

				// NODES and CONNECTIONS containers are created on the root when absent, so the
				// merged entries always have a parent to go back into.
				Element root = doc.getRootElement();
				Element nodes = root.getChild(NODES);
				if (nodes == null) {
					nodes = new Element(NODES);
					root.addContent(nodes);
				}

				Element connections = root.getChild(CONNECTIONS);
				if (connections == null) {
					connections = new Element(CONNECTIONS);
					root.addContent(connections);
				}

				List lsDeploymentElt = new ArrayList();
				List lsNodeElt = new ArrayList();
				List lsConnexionElt = new ArrayList();

				// Extracting from doc first and from temp second keeps the existing entries ahead
				// of the new ones: doc nodes A, B plus temp node C end up as A, B, C. Only the
				// first deployment element found, the one from doc, is kept; one from temp is
				// logged and dropped.
				extractInformationsFromDocument(doc, lsDeploymentElt,
						lsNodeElt, lsConnexionElt);

				extractInformationsFromDocument(temp, lsDeploymentElt,
						lsNodeElt, lsConnexionElt);

				// generate XML
				root.addContent(lsDeploymentElt);
				// The deployment element was appended to the root just above, so it now sits after
				// the NODES and CONNECTIONS containers, which receive the gathered entries back
				// here.
				nodes.addContent(lsNodeElt);
				connections.addContent(lsConnexionElt);

			}
		} catch (JDOMException e) {
			// On a parse or I/O error, doc is returned as it was before this call, or null when no
			// document existed yet.
			LOGGER.log(BasicLevel.ERROR,
					"JDMOException while adding configuration resource "
					+ url, e);
			e.printStackTrace();
		} catch (IOException e) {
			LOGGER.log(BasicLevel.ERROR,
					"IOException while adding configuration resource "
					+ url, e);
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 *
	 * @param docu Document
	 * @param lsDeploymentElt deployment information
	 * @param lsNodeElt node information
	 * @param lsConnexionElt connection information
	 */
	public static void extractInformationsFromDocument(Document docu,
			List lsDeploymentElt, List lsNodeElt, List lsConnexionElt) {
		// Moves root-level content of docu into the three lists: comments are detached and
		// discarded, a DOMAIN or legacy deploiement element is detached and kept only while the
		// deployment list is still empty, and the children of NODES and CONNECTIONS are detached
		// one by one. The NODES and CONNECTIONS elements themselves stay on the root, now empty.
		Element root = docu.getRootElement();
		List ls = root.getContent();

		// The content is copied to an array first because detaching changes the root's live
		// content list during the loop.
		Object[] obs = ls.toArray();

		for (int i = 0; i < obs.length; i++) {
			Object ob = obs[i];

			if (ob instanceof Comment) {
				Comment comment = (Comment) ob;
				comment.detach();
			} else if (ob instanceof Element) {
				Element elt = (Element) ob;
				if (DOMAIN.equals(elt.getName())) {
					elt.detach();
					if (lsDeploymentElt.size() > 0) {
						LOGGER.log(BasicLevel.ERROR, "Can't have more than one deployment information !!!"); //$NON-NLS-1$
						LOGGER.log(BasicLevel.ERROR, "new information will be ignored"); //$NON-NLS-1$
					} else {
						lsDeploymentElt.add(elt);
					}
				}
				// Handled exactly like DOMAIN but with a warning, so a document may use either
				// name and the first one found wins.
				if (OLDDOMAIN.equals(elt.getName())) {
					LOGGER.log(BasicLevel.WARN, "ODIS 3.1 : Please use <DOMAIN> instead of <deploiement> - adding element anyway."); //$NON-NLS-1$
					elt.detach();
					if (lsDeploymentElt.size() > 0) {
						LOGGER.log(BasicLevel.ERROR, "Can't have more then one deployment information !!!"); //$NON-NLS-1$
					} else {
						lsDeploymentElt.add(elt);
					}
				}
				if (NODES.equals(elt.getName())) {
					List nodes = elt.getChildren();

					// Removing from the front of JDOM's live child list drains NODES; each element
					// ends up without a parent, which JDOM requires before it can be added to
					// another element.
					while (!nodes.isEmpty()) {
						Object e = nodes.remove(0);

						try {
							((Element) e).detach();
							LOGGER.log(BasicLevel.DEBUG, "found node" //$NON-NLS-1$
									+ e.toString());
							lsNodeElt.add(e);
						} catch (ClassCastException exp) {
						}
					}
				}
				if (CONNECTIONS.equals(elt.getName())) {
					List connections = elt.getChildren();

					while (!connections.isEmpty()) {
						Object e = connections.remove(0);

						try {
							((Element) e).detach();
							LOGGER.log(BasicLevel.DEBUG, "found connection" //$NON-NLS-1$
									+ e.toString());
							lsConnexionElt.add(e);
						} catch (ClassCastException exp) {
						}
					}
				}
			}
		}
	}

	public String getName() {
		return attribute.getName();
	}

	public String getPath() {
		return attribute.getPath();
	}

	/**
	 *
	 * @return domain state
	 */
	public AbstractDomainState getDomainState() {
		return domainState;
	}

	/**
	 *
	 * @param state State Domain
	 */
	public void setDomainState(AbstractDomainState state) {
		// The state is replaced without any check of the transition; with INFO enabled, state must
		// be non-null because its name is logged.
		domainState = state;
		if (LOGGER.isLoggable(BasicLevel.INFO)) {
			StringBuffer buffer = new StringBuffer(this.toString());
			buffer.append(" set to "); //$NON-NLS-1$
			buffer.append(state.getStateName());
			LOGGER.log(BasicLevel.INFO, buffer.toString());

		}
	}

	/**
	 *
	 * @throws OdisDomainException Domain Exception
	 */
	public void initComponent() throws OdisDomainException {
		try {
			// Domain properties are checked first; a failure aborts before any node is built.
			attribute.checkProperties();
		} catch (OdisAttributeException e) {
			throw new OdisDomainException(e);
		}


		List lsExceptions = new ArrayList();
		// Iterates over an array copy of the node attributes, so changes to the list during
		// initialization do not affect this loop.
		NodeAttribute []tabNodeAttributs = (NodeAttribute [])
		attribute.lsNodeAttributs.toArray(
				new NodeAttribute[attribute.lsNodeAttributs.size()]);

		for (int i = 0; i<tabNodeAttributs.length; i++) {
			NodeAttribute nodeAttribut = tabNodeAttributs[i];
			Node node = new Node(nodeAttribut);

			try {
				// The node moves to initialized and is then registered; if the transition throws,
				// the catch still registers it, so a failed node stays known to NodeManager while
				// its message is collected.
				node.getNodeState().
				setLifeState(node, new StateNodeInitialized());
				NodeManager.register(node);
			} catch (OdisNodeException e) {
				try {
					NodeManager.register(node);
				} catch (Exception ex) {
					LOGGER.log(BasicLevel.ERROR, "register failed", ex);
				}
				lsExceptions.add(e.getMessage());
			}

		}

		// All nodes are tried before failures are reported: with stop-on-error one exception lists
		// every message, otherwise they are only logged and the method returns normally.
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			if (attribute.isStopOnError())
				throw new OdisDomainException(errors);
			LOGGER.log(BasicLevel.ERROR,
					"fail during node initialize : " + errors);//$NON-NLS-1$
		}
	}

	/**
	 *
	 * @throws  OdisDomainException  when a component cant launch
	 */
	public void launchComponent() throws OdisDomainException {

		List lsExceptions = new ArrayList();
		NodeAttribute []tabNodeAttributs = (NodeAttribute [])
		attribute.lsNodeAttributs.toArray(
				new NodeAttribute[attribute.lsNodeAttributs.size()]);

		for (int i = 0; i<tabNodeAttributs.length; i++) {
			NodeAttribute nodeAttribut = tabNodeAttributs[i];
			//Initialisation des noeuds
			try {
				// Uses the Node each attribute returns from getNode(); a failed start is collected
				// and the remaining nodes are still started.
				AbstractNodeState nodeState =
					nodeAttribut.getNode().getNodeState();
				nodeState.setLifeState(
						nodeAttribut.getNode(), new StateNodeStarted());
			} catch (OdisNodeException e) {
				lsExceptions.add(e.getMessage());
			}

		}

		// Same reporting rule as initComponent, except that the log shows the raw message list.
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			if (attribute.isStopOnError())
				throw new OdisDomainException(errors);
			LOGGER.log(BasicLevel.ERROR,
					"fail during node initialize : " + lsExceptions.toString());//$NON-NLS-1$
		}
	}

	/**
	 *
	 * @param element element where collect information
	 */
	public void createDomainAttribut(Element element) {
		Element root = element;

		// Falls back to the legacy deploiement element with a warning; if neither exists, the
		// setter receives null.
		Element domainDeclaration = root.getChild(DOMAIN);
		if (domainDeclaration == null) {
			domainDeclaration = root.getChild(OLDDOMAIN);
			if (domainDeclaration != null) {
				StringBuffer buffer = new StringBuffer("Use "); //$NON-NLS-1$
				buffer.append(DOMAIN);
				buffer.append(" instead of ");//$NON-NLS-1$
				buffer.append(OLDDOMAIN);
				LOGGER.log(BasicLevel.WARN, buffer.toString());
			}
		}
		attribute.setter(domainDeclaration);
	}

	public void createAttribut(Element element) throws OdisDomainException {

		// Only domain-level settings are read here; nodes and connections are built elsewhere.
		createDomainAttribut(element);
	}

	//==========================================================================
	// Create Attribut
	//==========================================================================
	/**
	 *
	 * @param ob object where recuperate information
	 * @return collection of NodeAttribut
	 */
	private Collection createNodesAttributs(Object ob) {
		// Initialisation de la gestion des attributs de NOEUD
		Element element = (Element) ob;
		NodeManager nodeManager = NodeManager.getInstance();

		// Only NODE-named children count; each is converted by NodeManager and the result keeps
		// document order, and it is an empty list, never null, when NODES is missing.
		Element base = element.getChild(NODES);

		List result = new ArrayList();

		if (base == null) {
			LOGGER.log(BasicLevel.INFO, "<NODES></NODES> not defined "); //$NON-NLS-1$
		} else {
			/*
			 * Initialisation de tous les attributs de noeud
			 */
			List lsNodesDeclaration = base.getChildren(NODE);
			result = new ArrayList(lsNodesDeclaration.size());
			Iterator itNodeDeclaration = lsNodesDeclaration.iterator();
			Element nodeDeclaration = null;
			NodeAttribute nodeAtribut = null;
			while (itNodeDeclaration.hasNext()) {
				nodeDeclaration = (Element) itNodeDeclaration.next();
				nodeAtribut = nodeManager.
				createNodeAttribut(nodeDeclaration);
				// add result
				result.add(nodeAtribut);
			}
		}
		return result;
	}

	/**
	 *
	 * @param ob object where recuperate information
	 * @return collection of connection attributes
	 */
	private Collection createCnxAttributs(Object ob) {

		ConnectionManager connexionManager =
			ConnectionManager.getInstance();

		Element element = (Element) ob;
		Element base = element.getChild(CONNECTIONS);

		List result = new ArrayList();
		if (base == null) {
			LOGGER.log(BasicLevel.INFO, "<CONNECTIONS></CONNECTIONS> not defined ");//$NON-NLS-1$
		} else {
			// Every child counts; ConnectionManager returns null for a declaration it cannot turn
			// into an attribute, and such entries are logged and left out.
			List lsCnxDeclaration = base.getChildren();

			result = new ArrayList(lsCnxDeclaration.size());

			Iterator itCnxDeclaration = lsCnxDeclaration.iterator();
			Element cnxDeclaration = null;
			AbstractConnectionAttribute cnxAttribut = null;
			while (itCnxDeclaration.hasNext()) {
				cnxDeclaration = (Element) itCnxDeclaration.next();
				cnxAttribut =
				connexionManager.createCnxAttribut(cnxDeclaration);
				if (cnxAttribut == null) {
					LOGGER.log(BasicLevel.ERROR, "unable to create attribute"); //$NON-NLS-1$
				} else {
					result.add(cnxAttribut);
				}
			}
		}
		return result;
	}

	//==========================================================================
	// Initialisation Composant with XML string
	//==========================================================================
	/**
	 * Applies the configuration now if the domain is started (state 3),
	 * otherwise keeps it for invokeLater.
	 */
	public void initAndStartByStringLater(String config) {
		// Before the domain is started the string is only queued; once started it is applied at
		// once, and its nodes are started too.
		if(this.getDomainState().getState()!= STATE_STARTED) {
			lsInitLater.add(config);
		} else {
			initAndStartByString(config,true);
		}
	}

	public void initByString(String config) {
		// Registers and initializes the new nodes without starting them; like the started variant,
		// it throws unless the domain is already started.
		initAndStartByString(config,false);
	}

	/**
	 * check all added config
	 */
	public void invokeLater() {
		// Queue entries are applied in order with start=true; the queue is cleared only after the
		// loop finishes without an exception.
		Iterator it = lsInitLater.iterator();
		while (it.hasNext()) {
            String init = (String) it.next();
			this.initAndStartByString(init,true);
        }
		lsInitLater.clear();
	}

	public synchronized void initAndStartByString(String config, boolean start) {
		// 3 is the started state of the domain
		if (this.getDomainState().getState() != STATE_STARTED) {
			// Runtime configuration is only accepted once the domain has reached its started
			// state.
			throw new RuntimeException("InitByString called before domain reach Started State");
		}
		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities are turned off, so parsing the string does
			// not load external resources.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource inputSource = new InputSource(new StringReader(config));
			doc = builder.build(inputSource);

			Element element = doc.getRootElement();
			// Only nodes and connections are read from the string; a DOMAIN element in it is
			// ignored.
			Collection lsNodeAttributs = this.createNodesAttributs(element);
			Collection lsCnxAttributs = this.createCnxAttributs(element);

			List lsExceptions = new ArrayList();

			// New entries go through two filters: equal duplicates are removed within the new set
			// and against the running set, then entries whose name conflicts are dropped. Example:
			// running node A plus new A and two differing B declarations leaves nothing, because A
			// is already running and both Bs share a name.
			if (!(lsNodeAttributs == null || lsNodeAttributs.isEmpty())) {
				try {
					lsNodeAttributs = checkDuplicate(attribute.lsNodeAttributs,
							lsNodeAttributs);
					lsNodeAttributs = checkInvalidNode(attribute.lsNodeAttributs,
							lsNodeAttributs);
				} catch (OdisDomainException e) {
					// If a check throws, the collection keeps its value from before that check,
					// and processing continues unless the launcher's stop-on-error flag causes the
					// throw below.
					lsExceptions.add(e);
				}
			}
			if (!(lsCnxAttributs == null || lsCnxAttributs.isEmpty())) {

				try {
					lsCnxAttributs = checkDuplicate(attribute.lsCnxAttributs,
							lsCnxAttributs);
					lsCnxAttributs = checkInvalidConnection(attribute.lsCnxAttributs,
							lsCnxAttributs);
				} catch (OdisDomainException e) {
					lsExceptions.add(e);
				}
			}
			if (!lsExceptions.isEmpty()) {
				String errors = TraceException.formatListException(lsExceptions);
				// This test uses the launcher's stop-on-error flag, not the domain attribute's.
				if (Launch.getInstance().stopOnError)
					throw new RuntimeException(errors);
			}
			// New attributes join the domain lists before any node is built, so later stop and
			// unload calls also cover them.
			attribute.lsNodeAttributs.addAll(lsNodeAttributs);
			attribute.lsCnxAttributs.addAll(lsCnxAttributs);

			/*
			 * Initialize ConnectionManager
			 */
			if (!(lsCnxAttributs == null || lsCnxAttributs.isEmpty())) {
				// Connections are handed over before any new node is registered or initialized.
				ConnectionManager.getInstance().add(lsCnxAttributs);
			}

			// Création de la liste de composantes :
			if (!(lsNodeAttributs == null || lsNodeAttributs.isEmpty())) {
				/*
				 * chainer
				 */
				Iterator itNodeAttribut = lsNodeAttributs.iterator();
				while (itNodeAttribut.hasNext()) {
					NodeAttribute nodeAttribut = 
						(NodeAttribute) itNodeAttribut.next();
					// Here registration comes before the initialized transition, so a node that
					// fails to initialize or start stays registered.
					Node node = new Node(nodeAttribut);
					try {
						// enregistrement du composant dans le register
						NodeManager.register(node);
						node.getNodeState().
						setLifeState(node, new StateNodeInitialized());

						if (start) {
							node.getNodeState().
							setLifeState(node, new StateNodeStarted());
						}
					} catch (OdisNodeException e) {
						lsExceptions.add(e);
						StringBuffer buff = new StringBuffer("Exception on Node [");
						buff.append(node).append("]");
						buff.append(node).append(e.getMessage());
						LOGGER.log(BasicLevel.ERROR,
								buff.toString());
						LOGGER.log(BasicLevel.DEBUG, "stacktrace :", e);//$NON-NLS-1$
					}
				}

				// The list may also hold exceptions from the checks above. With stop-on-error,
				// instance is cleared before throwing, so the next getInstance builds a new
				// domain.
				if (!lsExceptions.isEmpty()) {
					String errors =
						TraceException.formatListException(lsExceptions);
					if (attribute.isStopOnError()) {
						instance = null;
						throw new RuntimeException(errors);
					}
					LOGGER.log(BasicLevel.ERROR,
						"errors during node initialization : see previous messages");//$NON-NLS-1$
				}
			}
		} catch (JDOMException e) {
			// Parse errors are rethrown as unchecked exceptions, I/O errors are only logged, and
			// unchecked exceptions, including those thrown in the try, are logged and rethrown.
			LOGGER.log(BasicLevel.ERROR,
					"JDMOException initByString Domain", e); //$NON-NLS-1$

			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			LOGGER.log(BasicLevel.ERROR,
					"IOException initByString Domain", e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			LOGGER.log(BasicLevel.ERROR,
					"RunTimeException initByString Domain" + 
					e.getMessage()); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 *  normalise connection attributs
	 * @param lsAttributs connection attributs
	 * @return normalise connection attributs
	 */
	public Collection checkDuplicate(Collection lsAttributs) {
		// Keeps the first of each group of equal attributes and preserves order, using contains,
		// so cost grows with the square of the size. Example: [a, b, a2] with a equal to a2 gives
		// [a, b], and a2's XML goes into the warning.
		Collection lsResults = new ArrayList(lsAttributs.size());
		List lsToRemoves = new ArrayList(lsAttributs.size());

		Iterator iterator = lsAttributs.iterator();
		while (iterator.hasNext()) {
			Object localAttribut = iterator.next();
			if (!lsResults.contains(localAttribut))
				lsResults.add(localAttribut);
			else
				lsToRemoves.add(localAttribut);
		}

		if (!lsToRemoves.isEmpty()) {
			StringBuffer buffer = new StringBuffer("Duplicate Information found");
			buffer.append(Const.EOL);
			buffer.append(" only one added to domain ");
			buffer.append(Const.EOL);
			buffer.append(" it concern this : ");
			buffer.append(Const.EOL);
			ByteArrayOutputStream byteStream ;
			Iterator it = lsToRemoves.iterator();
			AbstractAttribute att;
			while (it.hasNext()) {
				// Elements must be AbstractAttribute here, since each dropped one is written out
				// as XML for the warning.
				att = (AbstractAttribute) it.next();
				byteStream = new ByteArrayOutputStream();
				try {
					att.writeXML(byteStream);
					buffer.append(byteStream.toString());
				} catch (IOException e) {
					LOGGER.log(BasicLevel.ERROR,"Unexpected exception", e);
				}
				buffer.append(Const.EOL);
			}
			LOGGER.log(BasicLevel.WARN, buffer.toString());
		}

		return lsResults;
	}


    /**
	 * Verify that no duplicate exist (versus already existing
	 * and alone in collection).
	 *
	 * @param lsRunningAttributs
	 *            Already running attributes, verification versus this set.
	 * @param toCheckAttributs
	 *            Candidates, will be verified  alone and versus already
	 *             running attributes
	 * @return Collection duplicate removed compare to lsRunningAttributs
	 */
	public Collection checkDuplicate(Collection lsRunningAttributs,
			Collection toCheckAttributs) {

		// Equal duplicates inside the candidates are removed first, then any candidate equal to a
		// running attribute is dropped, and that is logged only at DEBUG.
		Collection lsAttributs = checkDuplicate(toCheckAttributs);

		Collection lsResults = new ArrayList(lsAttributs.size());


		Iterator iterator = lsAttributs.iterator();
		while (iterator.hasNext()) {
			Object localAttribut = iterator.next();
			if (!lsRunningAttributs.contains(localAttribut)) {
				lsResults.add(localAttribut);
			} else {
				if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
					StringBuffer buffer = new StringBuffer("Duplicate (already running, not added) :: ");
					buffer.append(localAttribut.toString());
					LOGGER.log(BasicLevel.DEBUG, buffer.toString());
				}
			}
		}
		return lsResults;
	}

	public Collection checkInvalidConnection(Collection lsRunningAttributs,
			Collection toCheckAttributs)
			throws OdisDomainException {

		// Conflicts are judged by name, not equals. The map holds name to first declaration; a
		// name seen again is recorded once per extra copy, and removing it twice is harmless.
		HashMap map = new HashMap();

		// 1. Detect and exclude from set duplicate names (can't have 2 set to the same connection)
		List dupNames = new ArrayList();
		Iterator it = toCheckAttributs.iterator();
		while (it.hasNext()) {
             AbstractConnectionAttribute  cnxAttribut = (AbstractConnectionAttribute) it.next();
			if (map.containsKey(cnxAttribut.getName())) {
				dupNames.add(cnxAttribut.getName());
				LOGGER.log(BasicLevel.ERROR, "Conflicting new connection declarations for name " + cnxAttribut.getName()); //$NON-NLS-1$
			} else {
				map.put(cnxAttribut.getName() , cnxAttribut);
			}
		}

		// With stop-on-error, conflicts among new declarations throw; otherwise every declaration
		// with that name is dropped, not only the later ones.
		if (!dupNames.isEmpty()) {
			if (this.attribute.isStopOnError()) {
				throw new OdisDomainException("Conflicting new connection declarations for names " + dupNames.toString()); //$NON-NLS-1$
			}
			if (LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, "Removing conflicting new connection declarations from configuration");
			}
			it = dupNames.iterator();
			while (it.hasNext()) {
                map.remove(it.next());
            }
		}

		// 2. Build result according to collection already running
		it = lsRunningAttributs.iterator();
		// dupNames is reused to collect names that clash with running connections.
		dupNames.clear();
		while (it.hasNext()) {
            AbstractConnectionAttribute  cnxAttribut = (AbstractConnectionAttribute) it.next();
			if (map.containsKey(cnxAttribut.getName())) {
				LOGGER.log(BasicLevel.ERROR, "Connection " + cnxAttribut.getName() + " already running. Removing conflicting new declaration"); //$NON-NLS-1$
				dupNames.add(cnxAttribut.getName());
				map.remove(cnxAttribut.getName());
			}
        }

		// 3. Throws exception if conflicts were found
		if (!dupNames.isEmpty() && this.attribute.isStopOnError()) {
			throw new OdisDomainException("Some new connection declarations conflict with running ones :: " + dupNames.toString());//$NON-NLS-1$
		}

		// Returns the HashMap's values view, so the order is the hash order, not declaration
		// order. Example: new x, x and y with y running gives an empty result.
		return map.values();
	}

	public Collection checkInvalidNode(Collection lsRunningAttributs,
			Collection toCheckAttributs)
			throws OdisDomainException {

		// Same name-based filtering as checkInvalidConnection, applied to node declarations
		// against running nodes.
		HashMap map = new HashMap();

		// 1. Detect and exclude from set duplicate names (can't have 2 set to the same node)
		List dupNames = new ArrayList();
		Iterator it = toCheckAttributs.iterator();
		while (it.hasNext()) {
             NodeAttribute  nodeAttribut = (NodeAttribute) it.next();
			if (map.containsKey(nodeAttribut.getName())) {
				dupNames.add(nodeAttribut.getName());
				LOGGER.log(BasicLevel.ERROR, "Conflicting new node declarations for name " + nodeAttribut.getName()); //$NON-NLS-1$
			} else {
				map.put(nodeAttribut.getName() , nodeAttribut);
			}
		}

		if (!dupNames.isEmpty()) {
			if (this.attribute.isStopOnError()) {
				throw new OdisDomainException("Conflicting new node declarations for names " + dupNames.toString()); //$NON-NLS-1$
			}
			if (LOGGER.isLoggable(BasicLevel.INFO)) {
				LOGGER.log(BasicLevel.INFO, "Removing conflicting new node declarations from configuration");
			}
			it = dupNames.iterator();
			while (it.hasNext()) {
                map.remove(it.next());
            }
		}

		// 2. Build result according to collection already running
		it = lsRunningAttributs.iterator();
		dupNames.clear();
		while (it.hasNext()) {
            NodeAttribute  nodeAttribut = (NodeAttribute) it.next();
			if (map.containsKey(nodeAttribut.getName())) {
				LOGGER.log(BasicLevel.ERROR, "Node " + nodeAttribut.getName() + " already running. Removing conflicting new declaration"); //$NON-NLS-1$
				dupNames.add(nodeAttribut.getName());
				map.remove(nodeAttribut.getName());
			}
        }

		// 3. Throws exception if conflicts were found
		if (!dupNames.isEmpty() && this.attribute.isStopOnError()) {
			throw new OdisDomainException("Some new node declarations conflict with running ones :: " + dupNames.toString());//$NON-NLS-1$
		}

		return map.values();
	}

	//==========================================================================
	// Stop Component
	//==========================================================================
	public void stopComponent() throws OdisDomainException {

		List lsExceptions = new ArrayList();

		NodeAttribute []tabNodeAttributs = (NodeAttribute [])
		attribute.lsNodeAttributs.toArray(
				new NodeAttribute[attribute.lsNodeAttributs.size()]);

		for (int i = 0; i<tabNodeAttributs.length; i++) {
			NodeAttribute nodeAttribut = tabNodeAttributs[i];
			AbstractNodeState nodeState =
				nodeAttribut.getNode().getNodeState();
			try {
				// Started (state 2) pass to suspended first
				if (nodeState.getState() == INodeLifeCycle.STATE_STARTED) {
					nodeState.setLifeState(
							nodeAttribut.getNode(), new StateNodeSuspended());

					// The state is fetched again after suspending so the stop is requested from
					// the node's current state object.
					nodeState =
						nodeAttribut.getNode().getNodeState();
				}
				// suspend Pass to Stopped
				nodeState.setLifeState(
						nodeAttribut.getNode(), new StateNodeStopped());

			} catch (OdisNodeException e) {
				e.printStackTrace();
				lsExceptions.add(e);
			}

		}

		// Unlike init and launch, stop failures always throw, after every node has been tried.
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			throw new OdisDomainException(errors);
		}
	}

	//==========================================================================
	// Unload Component
	//==========================================================================
	public void unloadComponent() throws OdisDomainException {

		List lsExceptions = new ArrayList();

		// Unload node
		Object[] tabNodeAttributs = attribute.lsNodeAttributs.toArray();
		Node n;
		for (int i = 0; i < tabNodeAttributs.length; i++) {
			n = ((NodeAttribute)tabNodeAttributs[i]).getNode();
			// Attributes without a Node are skipped.
			if(n != null) {
				AbstractNodeState nodeState =
					n.getNodeState();
				try {
					nodeState.setLifeState(
						((NodeAttribute)tabNodeAttributs[i]).getNode(),
						new StateNodeUnloaded());
				} catch (OdisNodeException e) {
					lsExceptions.add(e);
				}
			}

		}

		// Unregister this MBean
		JMX.getInstance().unregisterMBean("Domain", this);//$NON-NLS-1$
		
		// The MBean is unregistered and the singleton cleared even when some nodes failed to
		// unload; the exception is thrown afterwards.
		instance = null;
		if (!lsExceptions.isEmpty()) {
			String errors = TraceException.formatListException(lsExceptions);
			throw new OdisDomainException(errors);
		}

	}


	public String exportXML() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		this.attribute.writeXML(byteStream);

		// ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
		return byteStream.toString();

	} //exportXML

	/**
	 * @return domain configuration
	 * @throws IOException error on OutputStream
	 */
	public String exportFullXML() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		// The full variant passes true to writeXML; otherwise it matches exportXML.
		this.attribute.writeXML(byteStream, true);
		return byteStream.toString();

	} //exportFullXML


	/**
	 * Recuperer les informations de version de l'ODIS encours.
	 * @return String info
	 */
	public String getInfoVersion() {
		// Builds a text banner: a separator, the artifact and version from the Maven
		// pom.properties on the classpath, then every line of META-INF/version.info. A missing or
		// unreadable properties file leaves both values as "not defined".
		URL url = Domain.class.getResource("/META-INF/maven/org.ow2.odis/odis-core/pom.properties"); //$NON-NLS-1$
		Properties properties = new Properties();
		try {
				if (url != null) {
					InputStream is = url.openStream();
					try {
						properties.load(is);
					} finally {
						is.close();
					}
				}
		} catch (IOException e) {
		}

		BufferedReader br = null;
		StringBuffer buffer = new StringBuffer("#==============================================="); //$NON-NLS-1$
		buffer.append("\n#        "); //$NON-NLS-1$
		buffer.append(properties.getProperty("artifactId", "not defined")); //$NON-NLS-1$
		buffer.append("  Version "); //$NON-NLS-1$
		buffer.append(properties.getProperty("version", "not defined")); //$NON-NLS-1$
		buffer.append("\n"); //$NON-NLS-1$

		url = Domain.class.getResource("/" + VERSION); //$NON-NLS-1$

		// A missing version file puts a notice into the banner instead of failing.
		if (url == null) {
			LOGGER.log(BasicLevel.ERROR,
					"url null unable to find file version");
			buffer.append("unable to find file version");
		} else {
			try {
				// The reader decodes the file with the platform default charset.
				br = new BufferedReader(new InputStreamReader(url.openStream()));
				String ligne;
				while ((ligne = br.readLine()) != null) {
					buffer.append(ligne);
					buffer.append("\n");
				}
			} catch (FileNotFoundException e) {

				LOGGER.log(BasicLevel.ERROR,
						"unable to find file version");

			} catch (IOException e) {
				LOGGER.log(BasicLevel.ERROR,
						"unable to read file version");
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return buffer.toString();

	}//getInfoVersion()

	//==========================================================================
	// FACTORY Implementation
	//==========================================================================
	public void setFactoryInstance(IFactoryService factory) {
		// A null factory is logged but still stored; getFactoryInstance then replaces it with a
		// new GenericFactory on the next read.
		if (factory==null) {
			LOGGER.log(BasicLevel.ERROR,
					"Could not set factory to null");
		}
		this.factoryInstance =factory;
	}

	public IFactoryService getFactoryInstance() {
		if (factoryInstance == null) {
			factoryInstance = new GenericFactory();
		}
		return factoryInstance;
	}

	/**
	 * reset Factory to Generic Factory
	 */
	public void resetFactoryInstance() {
		// Drops any factory set earlier and installs a fresh GenericFactory.
		factoryInstance = new GenericFactory();
		LOGGER.log(BasicLevel.DEBUG,
				"Factory has been reset to GenericFactory");
	}
}
