/*
 * Chooses, under the policy lock, the first registered element that has waiting messages and moves
 * it to the end of the list, so elements with work take turns.
 */
package org.ow2.odis.policy;

import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;

public class RoundRobinPolicy extends AbstractPolicy {
	public RoundRobinPolicy() {	}
	
	/**
	 * Takes over every element of the given policy, leaving that policy empty.
	 */
	public RoundRobinPolicy(AbstractPolicy policy) {
		this();
		duplicate(policy);
	}
	
	/**
	 * Returns null when nothing is registered or no element has waiting messages; priorities play
	 * no part here.
	 */
	public synchronized IPolicyElement getPolicyElement () {
		
		IPolicyElement result				= null;
		IPolicyElement link 				= null;
		final List lsElement = getLsPolicyElements();
		if (lsElement.size()==0) {
			if (LOGGER.isLoggable(BasicLevel.WARN)) {
				LOGGER.log(BasicLevel.WARN,"Request 'getPolicyElement' done on empty policy, no link has been registred");
			}
		} else {
			Iterator itElement = lsElement.iterator();
			for ( ;itElement.hasNext() && result == null ;){
				link = (IPolicyElement)itElement.next();
				int nbr = link.getPendingMessage();
				if (LOGGER.isLoggable(BasicLevel.DEBUG))
					{
					LOGGER.log(BasicLevel.DEBUG,link.toString() + " had " + nbr + " waiting object");
					}
				if (nbr > 0) {
					if (LOGGER.isLoggable(BasicLevel.DEBUG))
						{
						LOGGER.log(BasicLevel.DEBUG,"find " + link.toString() + " with " + nbr + " waiting object");
						}
					// Example: with A, B, C where only B and C have messages, B is returned and
					// the order becomes A, C, B, so C is found first on the next call.
					result = link;		
					// move the chosen element to the end of the list
					lsElement.remove(link);
					lsElement.add(link);
				}
			}
		}
		return result;
	}
}
