package org.ow2.odis.lifeCycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.exception.OdisEngineException;
import org.ow2.odis.lifeCycle.engine.IEngineLifeCycle;
import org.ow2.odis.lifeCycle.engine.StateEngineStarted;
import org.ow2.odis.lifeCycle.engine.StateEngineSuspended;

/**
 * This class manages the list of reasons (causes) for which the node is
 * adapting itself.
 * 
 * @see Cause
 * 
 */
public final class Behavior
{
	/**
	 * Logger shared by every Behavior instance; used only to report a failed engine state change.
	 */
	private static final Logger LOGGER = Monolog.initialize().getLogger(
			Behavior.class.getName());

	/** List of causes which have forced the node to adapt its configuration */
	List lsCause = null;

	Cause userCause = null;
	
	/** Reference to the object managed by Behavior */
	IEngineLifeCycle object = null;

	/** Creates the Behavior instance. */
	public Behavior(IEngineLifeCycle object)
	{
		// Wrapped list, because checkBehaviours reads lsCause without holding the Behavior lock.
		lsCause = Collections.synchronizedList(new ArrayList());
		this.object = object;
	}

	/**
	 * Adds a new cause to the list.
	 * 
	 * @param cause
	 *            Reason why the node is adapting its configuration
	 * @see Cause
	 */
	public synchronized void addCause(Cause cause)
	{
		// User requests are not queued. Only one is kept, and a new one replaces it only if its
		// level is lower. With level 5 held, a request at 3 replaces it and a request at 7 is
		// ignored. A null cause throws NullPointerException here.
		if ( cause.getValue() == Cause.USER_REQUEST)
		{
			Cause last = getUserCause();
			if ( last == null)
				this.userCause = cause;
			else if ( last.getUserLevelRequest() > cause.getUserLevelRequest())
				this.userCause = cause;
		}
		else
			lsCause.add(cause);

		checkBehaviours();
	}

	/**
	 * Removes the suspension cause from the list.
	 * <p>
	 * 
	 * @param cause
	 *            Cause to be removed.
	 * @see Cause
	 */
	public synchronized void removeUserCause(Cause cause)
	{
		// Clears the user cause only when the given level is less than or equal to the held one.
		// With 3 held, removing at 5 keeps it, and removing at 3 or 2 clears it.
		if ( this.userCause != null && cause.getValue() == Cause.USER_REQUEST)
		{
			if ( cause.getUserLevelRequest() <= this.userCause.getUserLevelRequest())
				this.userCause = null;
		}

		checkBehaviours();
	}
	
	private Cause getUserCause()
	{
		return this.userCause;	
	}

	private synchronized void purgeCause()
	{
		// Ended causes are collected first and removed afterwards, so the list is never changed
		// while its iterator is open.
		List lsRemove = new ArrayList();
		Iterator itCause = lsCause.iterator();

		while (itCause.hasNext())
		{
			Cause cause = (Cause) itCause.next();
			// A cause counts as expired once setEnd has been called (end is no longer -1).
			if (cause.getEnd() != -1)
				lsRemove.add(cause);
		}

		while (!lsRemove.isEmpty())
			lsCause.remove(lsRemove.remove(0));
		
		if ( this.userCause != null && this.userCause.getEnd() != -1)
			this.userCause = null;
	}

	/**
	 * Checks the reason list and starts or suspends the engine depending on
	 * whether any cause is still active.
	 */
	public void checkBehaviours()
	{
		// Expired causes must be dropped before the emptiness test, otherwise an ended cause would
		// keep the engine suspended.
		purgeCause();
		int engineState = object.getEngineState().getState();

		try
		{
			// Only engine states 2 and 3 are acted on. In any other state, causes are recorded but
			// the engine is neither started nor suspended.
			if (engineState == IEngineLifeCycle.STATE_SUSPENDED
					|| engineState == IEngineLifeCycle.STATE_STARTED)
			{
				if (lsCause.isEmpty() && this.userCause == null)
				{
					object.getEngineState().setLifeState(object, new StateEngineStarted());
				}
				else
				{
					object.getEngineState().setLifeState(object, new StateEngineSuspended());
				}
			}
		}
		catch (OdisEngineException e)
		{
			LOGGER.log(BasicLevel.ERROR, "Unexpected exception !", e);
		}
	}
}
