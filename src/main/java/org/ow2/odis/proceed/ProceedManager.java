package org.ow2.odis.proceed;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.engine.IProceed;
import org.ow2.odis.node.Node;

/**
 * Registry of the proceed instances created for the nodes: each one is registered with its node
 * when its attribute builds it and unregistered when its engine stops.
 */
public final class ProceedManager {

	static final Logger LOGGER = Monolog.initialize().getLogger(ProceedManager.class.getName());

	/** unique instance */
	private static ProceedManager instance = null;

	/** node of each registered proceed, keyed by the proceed instance */
	private final Map mapProceedNode = new HashMap();

	private ProceedManager() {
	}

	/**
	 * @return the unique instance
	 */
	public static synchronized ProceedManager getInstance() {
		if (instance == null) {
			instance = new ProceedManager();
		}
		return instance;
	}

	/**
	 * Registers a proceed with the node that runs it.
	 * @param proceed the proceed instance
	 * @param node its node
	 */
	public synchronized void registerProceed(IProceed proceed, Node node) {
		mapProceedNode.put(proceed, node);
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, "register proceed " + proceed + " of node "
					+ (node == null ? null : node.getName()));
		}
	}

	/**
	 * Forgets a proceed; an unknown one is ignored.
	 * @param proceed the proceed instance
	 */
	public synchronized void unregisterProceed(IProceed proceed) {
		mapProceedNode.remove(proceed);
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, "unregister proceed " + proceed);
		}
	}
}
