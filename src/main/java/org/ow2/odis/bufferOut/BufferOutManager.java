package org.ow2.odis.bufferOut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.ContextManager;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.exception.OdisContextException;
import org.ow2.odis.exception.OdisNoBufferException;
import org.ow2.odis.model.BufferOutAttribute;
import org.ow2.odis.routing.Destination;

/**
 * Holds the BufferOuts of one EngineOut by id (the TO id: ROUTING, else TYPE) and the
 * IBufferOutWatchers of the node. EngineProceed puts its results here; EngineOut reads the
 * buffers through its policy.
 */
public class BufferOutManager {

	static final Logger LOGGER = Monolog.initialize().getLogger(BufferOutManager.class.getName());

	/** Engine served */
	private final EngineOut engineOut;

	/** Buffers by id, in creation order */
	private final Map mapIdBufferOut = Collections.synchronizedMap(new LinkedHashMap());

	/** Watchers asked before a ContextBufferOut is removed */
	private final List lsWatchers = Collections.synchronizedList(new ArrayList());

	/**
	 * @param pEngineOut engine served
	 */
	public BufferOutManager(EngineOut pEngineOut) {
		engineOut = pEngineOut;
	}

	/**
	 * Creates and initialises the buffer of an attribute, contextual or not, unless a buffer with
	 * that id exists already (several TOs may share one id).
	 * @param pAttribut configuration of the buffer
	 */
	public synchronized void createBufferOut(BufferOutAttribute pAttribut) {
		if (!mapIdBufferOut.containsKey(pAttribut.getId())) {
			BufferOut bufferOut;
			if (pAttribut.isContextual()) {
				bufferOut = new ContextualBufferOut(pAttribut, engineOut);
			} else {
				bufferOut = new BufferOut(pAttribut, engineOut);
			}
			bufferOut.initComponent();
			mapIdBufferOut.put(pAttribut.getId(), bufferOut);
		}
	}

	/**
	 * Creates the buffer of one context of a contextual buffer, restores its saved objects,
	 * registers the contextual buffer as watcher of the context and adds the new buffer to the
	 * engine's policy.
	 * @param pAttribut configuration of the contextual buffer
	 * @param ctx the context
	 * @return the new buffer
	 */
	public ContextBufferOut createContextBufferOut(BufferOutAttribute pAttribut, Context ctx) {
		ContextBufferOut cbo = new ContextBufferOut(pAttribut, engineOut, ctx);
		cbo.initComponent();
		ContextManager.getInstance().addContextWatcher(ctx, (ContextualBufferOut) pAttribut.getBufferOut());
		engineOut.getPolicyInstance().addPolicyElement(cbo);
		cbo.launchComponent();
		return cbo;
	}

	/**
	 * @param id id of a buffer
	 * @return the buffer, null if none has this id
	 */
	public BufferOut getBufferOut(String id) {
		return (BufferOut) mapIdBufferOut.get(id);
	}

	/**
	 * @return the ids of the buffers
	 */
	public String[] getBufferOutList() {
		synchronized (mapIdBufferOut) {
			return (String[]) mapIdBufferOut.keySet().toArray(new String[mapIdBufferOut.size()]);
		}
	}

	/**
	 * @return the buffers
	 */
	private BufferOut[] getBufferOuts() {
		synchronized (mapIdBufferOut) {
			return (BufferOut[]) mapIdBufferOut.values().toArray(new BufferOut[mapIdBufferOut.size()]);
		}
	}

	/**
	 * Puts a message into the buffer of the destination, waiting while that buffer is full.
	 * @param idTransaction transaction that produced the message
	 * @param destination names the buffer, and the context for a contextual one
	 * @param msg the encoded message
	 * @throws OdisNoBufferException no buffer has the destination's name
	 * @throws OdisContextException the buffer is contextual and the destination has no context
	 * @throws InterruptedException interrupted while waiting
	 */
	public void putData(long idTransaction, Destination destination, byte[] msg)
			throws OdisNoBufferException, OdisContextException, InterruptedException {
		BufferOut bufferOut = getBufferOut(destination.getName());
		if (bufferOut == null) {
			throw new OdisNoBufferException(destination.getName());
		}
		Context ctx = destination.getContext();
		if (bufferOut.isContextual() && ctx == null) {
			throw new OdisContextException(bufferOut.getId());
		}
		while (!bufferOut.putData(idTransaction, ctx, msg)) {
			// A contextual buffer holds nothing itself: the full one is the buffer of the context,
			// whose release() wakes pause().
			BufferOut full = bufferOut;
			if (bufferOut.isContextual()) {
				full = ((ContextualBufferOut) bufferOut).createContextBufferOut(ctx);
			}
			if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append(full).append(" is full, waiting").toString());
			}
			full.pause();
		}
	}

	/**
	 * Starts a new transaction in every buffer.
	 * @param idTransaction the new transaction id
	 */
	public void setIdCurrentTransaction(long idTransaction) {
		BufferOut[] buffers = getBufferOuts();
		for (int i = 0; i < buffers.length; i++) {
			buffers[i].setCurrentIdTransaction(idTransaction);
		}
	}

	/**
	 * Launches every buffer (timers, and a send of the objects restored at init).
	 */
	public void launchComponent() {
		BufferOut[] buffers = getBufferOuts();
		for (int i = 0; i < buffers.length; i++) {
			buffers[i].launchComponent();
		}
	}

	/**
	 * @param bow watcher asked before a ContextBufferOut is removed
	 */
	public void addBufferOutWatcher(IBufferOutWatcher bow) {
		lsWatchers.add(bow);
	}

	/**
	 * Asks every watcher; removal is allowed only when all allow it (and when there is none).
	 * @param ctx context of the buffer
	 * @param contents messages still held by the buffer
	 * @param nameConnection passed on to the watchers
	 * @return true if every watcher allows the removal
	 */
	public boolean isContextBufferOutRemovalAllowed(Context ctx, List contents, String nameConnection) {
		boolean result = true;
		Object[] watchers = lsWatchers.toArray();
		for (int i = 0; i < watchers.length; i++) {
			// Every watcher is told, even after a refusal.
			result = ((IBufferOutWatcher) watchers[i]).isContextBufferOutRemovalAllowed(ctx, contents,
					nameConnection) && result;
		}
		if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
			LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Removal of buffer for context ").append(ctx)
					.append(result ? " allowed" : " refused").toString());
		}
		return result;
	}
}
