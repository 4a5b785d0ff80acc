package org.ow2.odis.routing;

import java.util.Collection;

/**
 * Result of an IRouting proceed: the payload to encode (its class names the encoder) and the
 * Destinations it is sent to.
 */
public class RoutingObject {

	/** object to encode and send */
	private final Object payload;

	/** Destinations of the payload */
	private final Collection lsDestinations;

	/**
	 * @param pPayload object to encode and send
	 * @param pLsDestinations Destinations of the payload
	 */
	public RoutingObject(Object pPayload, Collection pLsDestinations) {
		payload = pPayload;
		lsDestinations = pLsDestinations;
	}

	/**
	 * @return the object to encode and send
	 */
	public Object getPayload() {
		return payload;
	}

	/**
	 * @return the Destinations of the payload
	 */
	public Collection getLsDestinations() {
		return lsDestinations;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("RoutingObject[");
		buffer.append(payload);
		buffer.append(" -> ");
		buffer.append(lsDestinations);
		buffer.append("]");
		return buffer.toString();
	}
}
