/*
 * Keeps the registered elements grouped by priority as well as in the base list, and chooses from
 * the lowest priority number that has any element with waiting messages. Within a group the first
 * element with messages wins and is moved to the group's end, giving round robin among equals. The
 * priority index and its groups are filled only through addPolicyElement and are read under the
 * same lock.
 */
package org.ow2.odis.policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.objectweb.util.monolog.api.BasicLevel;

public final class RoundRobinWithPriorityPolicy extends AbstractPolicy {

	/**
	 * Maps each priority, as an Integer, to the list of its elements in the order they were added.
	 */
	private final transient Map mapPriorityList;
	/**
	 * Every priority that has a group, kept sorted ascending so the search starts at the smallest
	 * number.
	 */
	private final transient List lsPriorities  ;

	public RoundRobinWithPriorityPolicy() {
		super();
		mapPriorityList = new HashMap();
		lsPriorities    = new ArrayList();
	}
	
	/**
	 * Because duplicate calls the overriding addPolicyElement, the moved elements land in their
	 * priority groups too; the copy is left empty.
	 */
	public RoundRobinWithPriorityPolicy(RoundRobinWithPriorityPolicy copy) {
		this();
		duplicate(copy);
	}
	
	/**
	 * An element the base list rejects as a duplicate is not grouped either. Example: adding
	 * elements of priority 2 then 0 leaves lsPriorities as [0, 2].
	 */
	public synchronized boolean addPolicyElement (IPolicyElement element) {		
		final boolean result = super.addPolicyElement(element);
		if (result) {
			List lsElement = (List) mapPriorityList.get(new Integer(element.getPriority()));
			final Integer priority = new Integer (element.getPriority());			
			if (lsElement == null) {
				// synchronzied for creation if must create it
				synchronized (this) {	
					lsElement = (List) mapPriorityList.get(priority);			
					if (lsElement == null) {
						lsElement = new LinkedList();
						lsPriorities.add(priority);
						Collections.sort(lsPriorities);						
						mapPriorityList.put(priority, lsElement);
					}
				}
			}
			lsElement.add(element);
			
		}
		return result;
	}

	public synchronized IPolicyElement getPolicyElement () {
		IPolicyElement result				= null;

		final Iterator itPriorite = lsPriorities.iterator();
		for ( ;itPriorite.hasNext() && result == null ;){
			final Integer priority = (Integer)itPriorite.next();
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG,"search on priority list :" + priority);
			}			
			LinkedList lsElement = (LinkedList) mapPriorityList.get(priority);
			if (lsElement != null && !lsElement.isEmpty()) {
				// search in order fifo
				Iterator itElement = lsElement.listIterator();
				for ( ;itElement.hasNext() && result == null ;){
					IPolicyElement element = (IPolicyElement)itElement.next();
					int nbr = element.getPendingMessage();
					if (nbr > 0) {
						// message find, no need to continue
						if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
							LOGGER.log(BasicLevel.DEBUG,"find " + element.toString() + " with " + nbr + " waiting object");
						}
						result = element;
					} else {
						if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
							LOGGER.log(BasicLevel.DEBUG,element.toString() + " has no waiting object");
						}						
					}
				}
				// else continue on next list
				if (result != null) {
					// Rotation is per group: the other priorities keep their order.
					lsElement.remove(result);
					lsElement.add(result);					
				}				
			} else {
				if (lsElement == null) {
					LOGGER.log(BasicLevel.ERROR,"list not found for priority :" + priority);
				} else {
					LOGGER.log(BasicLevel.ERROR,"list empty for priority :" + priority);					
				}
				// continue on next list
			}
		}

		if (result == null) {
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG,"no Element has pendingMessage");
			}
		}
		
		return result;
	}
}
