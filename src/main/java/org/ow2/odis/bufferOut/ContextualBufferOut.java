package org.ow2.odis.bufferOut;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.Context;
import org.ow2.odis.connection.context.IContextWatcher;
import org.ow2.odis.engine.EngineOut;
import org.ow2.odis.model.BufferOutAttribute;

/**
 * Main buffer for a channel, that contains at least one buffer per context
 * to which a message was sent.
 * <p>
 * <b>IMPORTANT NOTE : </b> Unlike other BufferOuts, this object doesn't hold any BufferObjects !
 * Although all the output channel-related behavior is located here, this class only contains
 * handy methods to get the real BufferOut(s) 
 * 
 */
public class ContextualBufferOut extends BufferOut implements IContextWatcher{
	
	// *****************************************************
	// Private fields
	// *****************************************************
	
	/** logger */
	static final Logger LOGGER = Monolog.initialize().getLogger(ContextualBufferOut.class.getName());

	/** Map of ContextBufferOut, indexed by Context */
	private Map mapContextBuffers;
	
	/** BufferOutManager of the outgoing engine */
	protected BufferOutManager bufferOutManager;

	// *****************************************************
	// Constructor
	// *****************************************************

	/**
	 * Constructor
	 * 
	 * @param pAttribut buffer attributes
	 * @param pEngineOut Outgoing engine
	 */
	public ContextualBufferOut(BufferOutAttribute pAttribut, EngineOut pEngineOut) {
		super(pAttribut, pEngineOut);
		
		// Keys are Context objects looked up through equals and hashCode; each value is the
		// ContextBufferOut of that context.
		mapContextBuffers = new HashMap();
		bufferOutManager = null;
		
		if(LOGGER.isLoggable(BasicLevel.INFO))
			LOGGER.log(BasicLevel.INFO, "The above buffer was a ContextualBufferOut");
		// Must be set before any put or drop check: putData, createContextBufferOut and
		// ContextBufferOut.checkDrop all go through it.
		bufferOutManager = pEngineOut.getBufferOutManager();
	}
	
	/**
	 * Initializes the buffer and drops the ContextBufferOuts that are empty
	 */
	public void initComponent() {
		super.initComponent();
		
		//remove ContextBufferOuts that are empty
		Collection cbs = mapContextBuffers.values();
		// Iterator.remove is needed to delete entries while iterating over the map's values view.
		Iterator i = cbs.iterator();
		while (i.hasNext()) {
			ContextBufferOut cbo = (ContextBufferOut)i.next();
			if (cbo.getSizeObject() == 0) {
				// Taken out of the map here because drop itself does not call bufferRemoved.
				i.remove();
				cbo.drop();
			}
		}
	}

	/**
	 * Stringifies
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer("Contextual");
		buff.append(super.toString());
		return buff.toString();
	}
	
	// *****************************************************
	// Logic for managing separative buffers for each context
	// *****************************************************
	
	/**
	 * Add a BufferObject corresponding to the given contained msg in the buffer for {context}
	 * 
	 * @param pIdTransaction : transaction ID.
	 * @param context : context of the target buffer.
	 * @param msg : message content.
	 */
	public boolean putData(long pIdTransaction, Context context, byte[]msg){
		
		ContextBufferOut subBuffer = null;

		// A missing context gets a sub-buffer from the manager; a null result is stored too, so
		// later calls for that context also end at the null check below.
		if (mapContextBuffers.containsKey(context)) {
			subBuffer = (ContextBufferOut)mapContextBuffers.get(context);
		}
		else {
			subBuffer = bufferOutManager.createContextBufferOut(getAttribut(), context);
			mapContextBuffers.put(context, subBuffer);
		}

		if (subBuffer == null) {
			LOGGER.log(BasicLevel.FATAL, new StringBuffer().append("Buffer vanished for context : ").append(context).toString());
			return false;
		}
		
		// Notified before the put so an 'unused' drop timer is started or postponed by this write.
		subBuffer.notifyIOAction();
		
		return subBuffer.putData(pIdTransaction, msg);
	}
	
	/**
	 * <b>INTERNAL : this method should never be called. To inform the ContextualBufferOut
	 * on incoming data, it needs to be feeded with a Context.</b>
	 */
	public boolean putData(long pIdTransaction, byte[]msg){
		StringBuffer sb = new StringBuffer("INTERNAL : Method putData(long, byte[]) was called on ");
		sb.append(toString()).append(" for transaction #").append(pIdTransaction);
		LOGGER.log(BasicLevel.FATAL, sb.toString());
		throw new RuntimeException(sb.toString());
	}
	
	/**
	 * <b>INTERNAL : this method should never be called, 
	 * putData(long, Context, byte[]) should be used instead.</b>
	 */
	public final void putData(BufferObject bufferObject) {
		StringBuffer sb = new StringBuffer("INTERNAL : Method putData(BufferObject) was called on ");
		sb.append(toString()).append(" for BufferObject in transaction #").append(bufferObject.getIdTransaction());
		LOGGER.log(BasicLevel.FATAL, sb.toString());
		throw new RuntimeException(sb.toString());
	}
	
	/**
	 * Called in order to get a ContextBufferOut for one
	 * specific context. 
	 * If a ContextBufferOut already exists for the given context, it is used, instead of 
	 * instancing a new ContextBufferOut.
	 * 
	 * @param ctx The Context of the buffer we want.
	 * @return A ContextBufferOut for the Context given in parameters.
	 */
	public ContextBufferOut createContextBufferOut(Context ctx) {

		// Same get-or-create rule as putData, but this does not count as an IO action.
		ContextBufferOut cbo = (ContextBufferOut)mapContextBuffers.get(ctx);
		if (cbo == null) {
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Creating a new ContextBufferOut for ").append(ctx).toString());
			cbo = bufferOutManager.createContextBufferOut(getAttribut(), ctx);
			mapContextBuffers.put(ctx, cbo);
		} else {
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Reusing buffer ").append(cbo).append("for context ").append(ctx).toString());
		}
		return cbo;
	}
	
	/**
	 * This buffer dispatches its content to per-context buffers,
	 * so this method always returns true.
	 */
	public boolean isContextual() {
		return true;
	}
	
	// *****************************************************
	// Methods from the IContextWatcher interface
	// *****************************************************
	
	/**
	 * Defines whatever it should do when a given context 
	 * is now unavailable.
	 * 
	 * @param ctx The context that is now unavailable.
	 */
	public void contextLost(Context ctx) {
		if(LOGGER.isLoggable(BasicLevel.DEBUG))
			LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Context lost : ").append(ctx).toString());
		ContextBufferOut cbo = (ContextBufferOut)mapContextBuffers.get(ctx);
		if (cbo != null) {
			if(LOGGER.isLoggable(BasicLevel.INFO))
				LOGGER.log(BasicLevel.INFO, new StringBuffer()
						.append("Asking PolicyInstance to remove ").append(cbo)
						.append(" for lost context ").append(ctx).toString());
			// Taken out of the policy first so nothing is sent to the lost peer while the drop is
			// pending.
			engineOut.getPolicyInstance().removePolicyElement(cbo);
			if (attribute.isClearWhenPeerLost()) {
				// Implicit contexts are dropped at once whatever their content; explicit ones
				// follow clearWhenEmpty and the clear delay. Watchers can still refuse either
				// drop.
				if (ctx.isImplicit()) {
					if(LOGGER.isLoggable(BasicLevel.DEBUG))
						LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
								.append("Asking for immediate drop of ").append(cbo).toString());
					cbo.scheduleDrop(false, 0); // immediate drop
				} else {
					if(LOGGER.isLoggable(BasicLevel.DEBUG))
						LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
								.append("Scheduling drop of ").append(cbo).toString());
					cbo.scheduleDrop(attribute.isClearWhenEmpty(), attribute.getClearDelay());
				}
			}
		} else {
			if(LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG, "No buffer found for lost context");
		}
	}
	
	/**
	 * Defines whatever it should do when a given context 
	 * becomes available.
	 * 
	 * @param ctx The context that is now available.
	 */
	public void contextSet(Context ctx) {
		ContextBufferOut cbo = (ContextBufferOut)mapContextBuffers.get(ctx);
		if (cbo != null) {
			// Moving the drop timestamp first makes any pending peer-lost drop give up when it
			// fires.
			cbo.notifyPeerReturn();
			if(LOGGER.isLoggable(BasicLevel.INFO))
				LOGGER.log(BasicLevel.INFO, new StringBuffer()
						.append("Asking PolicyInstance to add ").append(cbo)
						.append(" for context ").append(ctx).toString());
			engineOut.getPolicyInstance().addPolicyElement(cbo);
		} else {
			if(LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("No buffer found for new context ").append(ctx).toString());
		}
	}
	
	/**
	 * Defines whatever it should do when a one context has been switched
	 * to a new one.
	 * If a ContextBufferOut exists with the newContext, it is reused to store
	 * messages. Otherwise, the oldBuffer is declared as this ContextualBufferOut 
	 * child for the new context and reused for future messages.
	 * 
	 * @param oldContext The former context.
	 * @param newContext The new context to be used for the former ContextBufferOut.
	 */
	public void contextReplaced(Context oldContext, Context newContext) {
		if (LOGGER.isLoggable(BasicLevel.INFO))
			LOGGER.log(BasicLevel.INFO, new StringBuffer()
					.append("Context ").append(oldContext)
					.append(" has been replaced by ").append(newContext).toString());
		
		ContextBufferOut ocbo = (ContextBufferOut)mapContextBuffers.get(oldContext);
		ContextBufferOut ncbo = (ContextBufferOut)mapContextBuffers.get(newContext);
		// An existing buffer for the new context wins; the old buffer's messages are not moved
		// into it, and the old one leaves the map only once its drop succeeds.
		if (ncbo != null) {
			if (LOGGER.isLoggable(BasicLevel.DEBUG))
				LOGGER.log(BasicLevel.DEBUG, new StringBuffer()
						.append("Found an existing buffer for ").append(newContext)
						.append(" : ").append(ncbo).toString());
			ncbo.notifyPeerReturn();
			if(LOGGER.isLoggable(BasicLevel.INFO))
				LOGGER.log(BasicLevel.INFO, new StringBuffer()
						.append("Asking PolicyInstance to add ").append(ncbo)
						.append(" for context ").append(newContext).toString());
			engineOut.getPolicyInstance().addPolicyElement(ncbo);
			if (ocbo != null) {
				if (LOGGER.isLoggable(BasicLevel.INFO))
					LOGGER.log(BasicLevel.INFO, new StringBuffer()
							.append("Asking PolicyInstance to remove ").append(ocbo)
							.append(" for context ").append(oldContext).toString());
				engineOut.getPolicyInstance().removePolicyElement(ocbo);
				if (oldContext.isImplicit()) {
					if (LOGGER.isLoggable(BasicLevel.DEBUG))
						LOGGER.log(BasicLevel.DEBUG, "Old buffer was implicit : scheduling immediate drop");
					ocbo.scheduleDrop(false, 0);
				} else {
					if (LOGGER.isLoggable(BasicLevel.DEBUG))
						LOGGER.log(BasicLevel.DEBUG, "Old buffer was explicit : checking drop conditions");
					// Without clearWhenPeerLost the old explicit buffer stays in the map but out
					// of the policy.
					if (attribute.isClearWhenPeerLost()) {
						if (LOGGER.isLoggable(BasicLevel.DEBUG))
							LOGGER.log(BasicLevel.DEBUG, " --- scheduling drop");
						ocbo.scheduleDrop(attribute.isClearWhenEmpty(), attribute.getClearDelay());
					}
				}
			}
		} else if (ocbo != null) {
			//reuse the old buffer for the new context
			if(LOGGER.isLoggable(BasicLevel.INFO))
				LOGGER.log(BasicLevel.INFO, new StringBuffer()
						.append("No preexisting buffer found. Reusing buffer ").append(ocbo)
						.append(" for context ").append(newContext).toString());
			// The old buffer keeps its messages and takes the new context; a persistent one also
			// has its directory renamed to the new id.
			engineOut.getPolicyInstance().addPolicyElement(ocbo);
			ocbo.changeContext(newContext);
			
			// When neither context has a buffer, nothing is done here.
			mapContextBuffers.put(newContext, ocbo);
			mapContextBuffers.remove(oldContext);
		}
	}
	
	/**
	 * Called by a child after a successful drop. The key is the child's current context, so a
	 * buffer moved by changeContext is found under its new context.
	 */
	protected void bufferRemoved(ContextBufferOut cbo) {
		if (LOGGER.isLoggable(BasicLevel.DEBUG))
			LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Child buffer removed : ").append(cbo).toString());
		Object context = cbo.getDestination().getContext();
		// Also out of the policy (a no-op after contextLost), so that EngineOut drops it.
		engineOut.getPolicyInstance().removePolicyElement(cbo);
		if (mapContextBuffers.containsKey(context))
			mapContextBuffers.remove(context);
		else if (LOGGER.isLoggable(BasicLevel.WARN))
			LOGGER.log(BasicLevel.WARN, new StringBuffer().append("Buffer not found in map for context : ").append(context).toString());
	}
}
