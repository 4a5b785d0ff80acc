package org.ow2.odis.policy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Base of the selection policies. It keeps registered elements in insertion order with no
 * duplicates (by equals), and subclasses decide which one getPolicyElement returns. Adding,
 * removing and choosing lock the policy: context buffers come and go from other threads while
 * EngineOut chooses.
 */
public abstract class AbstractPolicy {
	/** logger for this class and subclasses */
	static final Logger LOGGER = Monolog.initialize().getLogger(AbstractPolicy.class.getName());
	/** Contain the different element associate to the policy */
	private final transient List/*<IPolicyElement>*/ lsPolicyElements;

	public AbstractPolicy() {
		LOGGER.log(BasicLevel.DEBUG,"Create abstractpolicy");
		lsPolicyElements 		= new LinkedList();
	}
	
	/** Move every element of the old policy into this one, emptying the old policy */
	public void duplicate (AbstractPolicy oldPolicy) {
		// Taking the head each time drains the old policy. addPolicyElement is a virtual call, so
		// a subclass override also indexes each element; an element already in this policy is
		// dropped from both.
		while (oldPolicy.lsPolicyElements.isEmpty() == false) {
				IPolicyElement element = (IPolicyElement) oldPolicy.lsPolicyElements.remove(0);
				this.addPolicyElement(element);
			}
	}
	
	/** Add policy element to the policy
	* @param element must not be null and not already registred.
	* @return true if element is added to list 
	*/
	public synchronized boolean addPolicyElement (final IPolicyElement element) {		
		boolean result = false;
		if (element == null) {
			throw new RuntimeException("Try to add a null policy Element") ;
		}
		// The contains check keeps each element (by equals) in the list at most once, and
		// duplicates return false.
		result = !lsPolicyElements.contains(element);
		if (result) {
			lsPolicyElements.add(element);
		}
		return result;
	}
	public synchronized boolean removePolicyElement (final IPolicyElement element) {
		return this.lsPolicyElements.remove(element);
	}

	public abstract IPolicyElement getPolicyElement () ;
	
	public IPolicyElement getLinkById (String identity) {
		Iterator itElement 					= lsPolicyElements.iterator();
		IPolicyElement result		= null;
		IPolicyElement elements = null ;
		// Stops at the first match and returns null when no id matches. Every element's getId must
		// be non-null here.
		for ( ;itElement.hasNext() && result==null ;){
			elements = (IPolicyElement)itElement.next();
			if (elements.getId().equals( identity)) {
				result = elements;
			}
		}
		return result;
	}
	
	/**
	 * Returns the live list, not a copy; RoundRobinPolicy reorders elements through this
	 * reference.
	 */
	public List getLsPolicyElements() {
		return lsPolicyElements;
	}	
}
