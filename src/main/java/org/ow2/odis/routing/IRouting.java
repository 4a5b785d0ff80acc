package org.ow2.odis.routing;

import org.ow2.odis.engine.IProceed;

/**
 * Marker of a proceed whose results are RoutingObjects: each one carries its payload and the
 * Destinations (TO ids) it must be sent to.
 */
public interface IRouting extends IProceed {
}
