package org.ow2.odis.routing;

import org.ow2.odis.connection.context.Context;

/**
 * Target of a message: the id of a BUFFER_OUT / TO (its ROUTING, else its TYPE) and, for a
 * contextual output, the Context of the peer. The context is null for a plain destination.
 */
public class Destination {

	/** id of the output (buffer and ports) */
	private final String name;

	/** context of the peer, null when none */
	private final Context context;

	/**
	 * Destination without context.
	 * @param pName id of the output
	 */
	public Destination(String pName) {
		this(pName, null);
	}

	/**
	 * Destination for one context of a contextual output.
	 * @param pName id of the output
	 * @param pContext context of the peer
	 */
	public Destination(String pName, Context pContext) {
		name = pName;
		context = pContext;
	}

	/**
	 * @return the id of the output
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the context, null when none
	 */
	public Context getContext() {
		return context;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("Destination_");
		buffer.append(name);
		if (context != null) {
			buffer.append("_").append(context);
		}
		return buffer.toString();
	}
}
