package org.ow2.odis.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.port.PortOut;

/**
 * Ports out of an EngineOut by TO id (the ROUTING of the TO, else its TYPE). A message for a
 * Destination goes to the ports registered under the Destination's name.
 */
public class Routing {

	static final Logger LOGGER = Monolog.initialize().getLogger(Routing.class.getName());

	/** List of PortOut by id; a port is held at most once per id */
	private final Map mapIdPortOuts = new HashMap();

	/**
	 * Registers a port under an id. Registering the same port again under the same id does
	 * nothing, so the message is never sent twice on one port.
	 * @param id TO id
	 * @param portOut port of that TO
	 */
	public synchronized void addPortOut(String id, PortOut portOut) {
		List ls = (List) mapIdPortOuts.get(id);
		if (ls == null) {
			ls = new ArrayList();
			mapIdPortOuts.put(id, ls);
		}
		if (!ls.contains(portOut)) {
			ls.add(portOut);
		}
	}

	/**
	 * @return a new list of every registered port, each one once
	 */
	public synchronized Collection getListPortOut() {
		List result = new ArrayList();
		for (Iterator it = mapIdPortOuts.values().iterator(); it.hasNext();) {
			List ls = (List) it.next();
			for (Iterator itPort = ls.iterator(); itPort.hasNext();) {
				Object port = itPort.next();
				if (!result.contains(port)) {
					result.add(port);
				}
			}
		}
		return result;
	}

	/**
	 * Copy of the ports of an id that are (or are not) contextual.
	 */
	private synchronized List getPortOuts(String id, boolean contextual) {
		List result = new ArrayList();
		List ls = (List) mapIdPortOuts.get(id);
		if (ls != null) {
			for (Iterator it = ls.iterator(); it.hasNext();) {
				PortOut port = (PortOut) it.next();
				if (port.isContextual() == contextual) {
					result.add(port);
				}
			}
		}
		return result;
	}

	/**
	 * Sends the message on every non-contextual port of the destination's id. Each port is tried
	 * even after a failure.
	 * @param destination destination of the message
	 * @param msg message to send
	 * @param failures when not null, receives the ports that refused the message
	 * @return true when every port accepted the message, true too when the id has no
	 *         non-contextual port
	 */
	public boolean sendMessage(Destination destination, byte[] msg, Collection failures) {
		boolean result = true;
		List ports = getPortOuts(destination.getName(), false);
		for (Iterator it = ports.iterator(); it.hasNext();) {
			PortOut port = (PortOut) it.next();
			if (!port.sendMessage(msg)) {
				result = false;
				if (failures != null) {
					failures.add(port);
				}
				if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
					LOGGER.log(BasicLevel.DEBUG, port + " refused a message for " + destination);
				}
			}
		}
		return result;
	}

	/**
	 * Sends the message with the destination's context on every contextual port of the
	 * destination's id.
	 * @param destination destination of the message
	 * @param msg message to send
	 * @return true when the destination has no context, else true when every contextual port
	 *         accepted the message (true too when the id has no contextual port)
	 */
	public boolean sendContextualMessage(Destination destination, byte[] msg) {
		boolean result = true;
		if (destination.getContext() != null) {
			ContextMessage cntMsg = new ContextMessage(msg, destination.getContext());
			List ports = getPortOuts(destination.getName(), true);
			for (Iterator it = ports.iterator(); it.hasNext();) {
				PortOut port = (PortOut) it.next();
				if (!port.sendMessage(cntMsg)) {
					result = false;
					if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
						LOGGER.log(BasicLevel.DEBUG, port + " refused a contextual message for "
								+ destination);
					}
				}
			}
		}
		return result;
	}
}
