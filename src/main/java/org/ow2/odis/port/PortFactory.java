/*
 * Builds input and output ports for one engine and caches them by link name, so each link gets one
 * port however many attributes name it. A later attribute with a known link returns the existing
 * port unchanged.
 */
package org.ow2.odis.port;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.engine.AbstractEngine;
import org.ow2.odis.engine.EngineIn;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.model.FromAttribute;
import org.ow2.odis.model.ToAttribute;

public class PortFactory {
	/** logger for this class and subclasses */
	static final Logger LOGGER = Monolog.initialize().getLogger(PortFactory.class.getName());
	private Map mapPortInLinkName;
	private Map mapPortOutLinkName;
	/**
	 * Cast to EngineIn by getPortIn and to EngineOut by getPortOut, so only the method matching
	 * the engine's kind can succeed.
	 */
	AbstractEngine engine = null;
	public PortFactory (AbstractEngine pEngine) {
		this.mapPortInLinkName  = new HashMap();
		this.mapPortOutLinkName = new HashMap();
		engine = pEngine;
	}

	public PortIn getPortIn(FromAttribute pPortAttr) {
		PortIn Port = (PortIn) mapPortInLinkName.get(pPortAttr.getLink());
		if (Port == null) {
			Port = new PortIn(pPortAttr);
			Port.setEngine( (EngineIn) engine);
			mapPortInLinkName.put(pPortAttr.getLink(), Port);
		}
		return Port;
	}

	public Collection getPortIns() {
		return mapPortInLinkName.values();
	}
	public PortOut getPortOut(ToAttribute pPortAttr) {
		PortOut Port = (PortOut) mapPortOutLinkName.get(pPortAttr.getLink());
		if (Port == null) {
			Port =  new PortOut( pPortAttr, (EngineOut)engine);
			// Registers the new port on its attribute; a cached port is not registered on later
			// attributes.
			pPortAttr.setPortOut(Port);
			mapPortOutLinkName.put(pPortAttr.getLink(), Port);
		}
		return Port;
	}
	public Collection getPortOuts() {
		return mapPortOutLinkName.values();
	}
}
