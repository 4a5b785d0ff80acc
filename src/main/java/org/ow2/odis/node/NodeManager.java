/*
 * Keeps the live nodes in a static map from node name to Node and applies domain-wide lifecycle
 * operations to every one of them. Nodes join through register, which refuses a duplicate name.
 * They leave through unregister, which also drops the node's attribute from the domain's node
 * attribute list. Each bulk operation first copies the map values into an array, so a node can
 * unregister itself during the loop, as Node.unloadComponent does, without disturbing the
 * iteration. The singleton registers itself as a JMX bean when it is constructed.
 */
package org.ow2.odis.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.admin.Launch;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisException;
import org.ow2.odis.exception.OdisNodeException;
import org.ow2.odis.jmx.JMX;
import org.ow2.odis.lifeCycle.node.INodeLifeCycle;
import org.ow2.odis.model.NodeAttribute;

/**
 *         Knowledgement about <tt>Node</tt>. <tt>NodeManager</tt> is the
 *         <tt>Node</tt> container of the <b>odis</b>.
 *         <tt>NodeManager(singleton-class)</tt> is the JMX access
 */
public final class NodeManager implements NodeManagerMBean {
	private static final Logger LOGGER = Monolog.initialize().getLogger(
			org.ow2.odis.node.NodeManager.class.getName());


	/**
	 * Created eagerly when the class loads, which also registers the JMX bean; unloadComponent
	 * replaces it with a new instance.
	 */
	static NodeManager instance = new NodeManager();

	static final String LINE_SEP = "===========================";

	static final String CST_VALUE = "value";
	
	static final String WARN_DEPRECATED="USED DEPECRATED PROPERTY METHODE please change your config file";

	/**
	 * This map is static, so replacing the singleton in unloadComponent neither clears it nor
	 * gives the new instance its own map.
	 */
	private static Map mapNodeName = new HashMap();

	public static NodeManager getInstance() {
		return instance;
	}

	private NodeManager() {
		JMX.getInstance().registerMBean("Node Manager", this);
	}

	/**
	 * Builds an attribute whose parent is the domain attribute and fills it from the XML element.
	 * No Node is created or registered here.
	 */
	public NodeAttribute createNodeAttribut(Element description) {
		NodeAttribute nodeAttribut = new NodeAttribute(Domain.getInstance().attribute);
		nodeAttribut.setter(description);
		return nodeAttribut;
	}

	public void launchComponent() throws OdisNodeException {
		// The array follows HashMap order, which is undefined, so nodes launch in no particular
		// order.
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		List lsExceptions = null;
		for (int i = 0; i < nodes.length; i++) {
	 		try {
	 			nodes[i].launchComponent();
	 		}
	 		catch( OdisException e){
				// The list is created on the first failure and keeps only the messages. The thrown
				// text is the list's toString, for example [msg1, msg2].
				if( lsExceptions == null) lsExceptions = new ArrayList();
	 			lsExceptions.add(e.getMessage());
	 		}
		}
		if(lsExceptions != null && ! lsExceptions.isEmpty()){
		    throw new OdisNodeException(lsExceptions.toString());
		}
	}

	public Node getNode(String name) {
		return (Node) mapNodeName.get(name);
	}

	public void initComponent() throws OdisNodeException {
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		List lsExceptions = null;
		for (int i = 0; i < nodes.length; i++) {
			try {
				nodes[i].initComponent();
			}
			catch( OdisException e){
				if( lsExceptions == null) lsExceptions = new ArrayList();
				lsExceptions.add(e.getMessage());
			}
		}
		if(lsExceptions != null && ! lsExceptions.isEmpty()){
	        throw new OdisNodeException(lsExceptions.toString());
	    }
	}

	/**
	 * Use this Methode to initialise NodeManager by String
	 * @param config
	 * @deprecated 
	 */
	public void initByString(String config) {
		Domain domain = Domain.getInstance();
		LOGGER.log(BasicLevel.WARN, "use deprecated initString on NodeManager :\n "+config);
		domain.initByString(config);
	}


	public void suspendComponent() {
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		for (int i = 0; i < nodes.length; i++) {
			// Suspension goes through setState, so a refused transition surfaces as
			// RuntimeException and ends the loop for the remaining nodes.
			nodes[i].setState(INodeLifeCycle.STATE_SUSPENDED);
		}
	}

	public void stopComponent() {
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		for (int i = 0; i < nodes.length; i++) {
			// a started node is suspended before being stopped
			if( nodes[i].getNodeState().getState() == INodeLifeCycle.STATE_STARTED)
				nodes[i].setState(INodeLifeCycle.STATE_SUSPENDED);
			// Every node is asked to stop through setState, including nodes that were never
			// started.
			nodes[i].setState(INodeLifeCycle.STATE_STOPPED);
		}
	}

	public void unloadComponent() {
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].unloadComponent();
		}
		// After every node has been unloaded, the manager leaves JMX and replaces the singleton.
		// The constructor of the new instance registers a fresh Node Manager bean.
		JMX.getInstance().unregisterMBean("Node Manager", this);
		instance = new NodeManager();
	}

	public static void unregister(Node node) {
		// Removal is by name; an unknown name only produces a warning before the attribute removal
		// below.
		Object test = mapNodeName.remove(node.getName());
		if (test == null && LOGGER.isLoggable(BasicLevel.WARN)) {
			StringBuffer warnMsg = new StringBuffer("try to remove node ");
			warnMsg.append(node.getName());
			warnMsg.append(" witch is unknown by the NodeManager");
			LOGGER.log(BasicLevel.WARN, warnMsg.toString());
		}
		if (node != null) {
			Domain domain = Domain.getInstance();
			domain.attribute.lsNodeAttributs.remove(node.attribute);
		}
	}

	public static void register(Node node) throws OdisNodeException {
		// A duplicate name is both logged as a warning and thrown as OdisNodeException, and the
		// existing entry is kept.
		if (mapNodeName.containsKey(node.getName())) {
			StringBuffer warnMsg = new StringBuffer("try to add node ");
			warnMsg.append(node.getName());
			warnMsg.append(" witch is already known by the NodeManager");
			LOGGER.log(BasicLevel.WARN, warnMsg.toString());
			throw new OdisNodeException(warnMsg.toString());
		}
		mapNodeName.put(node.getName(), node);
	}

	/**
	 * @return the  List of node name from this domain
	 */
	public String[] getListNodes() {
		Node[] nodes =  (Node[]) mapNodeName.values().toArray(new Node[mapNodeName.size()]) ;
		String[] result = new String[nodes.length];
		for (int index=0; index<result.length;index++) {
			result[index] = nodes[index].getName();
		}
		return result;
	}
	
	/**
	 * Delegates to <tt>Launch</tt> with the <code>-add</code> option.
	 * <br>
	 * <code><pre>
	 * NodeManager &lt;cfgFile&gt;
	 * </pre></code>
	 * @param args
	 *            <code>args[0]</code> is the config file name, "config.xml" if absent.
	 * @exception OdisException Thrown by <tt>Launch</tt>
	 */
	public static void main(String[] args) throws OdisException {
		

		String[] newArgue = new String[2];
		newArgue[0] = "-add";
		// With no argument the config file defaults to config.xml, and one argument is taken as
		// the file name. More than one argument only logs an error and launches nothing.
		if (args.length == 0) {
			newArgue[1] = "config.xml";
			Launch.main(newArgue);
		} else if (args.length == 1) {
			newArgue[1] = args[0];
			Launch.main(newArgue);
		} else {
			LOGGER.log(BasicLevel.ERROR, "Invalid argument number");
		}
		
	}
}
