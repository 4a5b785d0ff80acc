package org.ow2.odis.node;

/**
 * JMX view of a Node. Counters and state names are read live from the node's engines and buffer
 * manager.
 */
public interface NodeMBean {

	/**
	 * <p>
	 * Change the state of the Node to the specified one.
	 * </p>
	 * @param state
	 * @return false for an unknown <code>state</code>, else true.
	 */
	public boolean setState(int state);
	
	/**
	 * @return Returns Node description
	 */
	public String getDescription();

	/**
	 * @return Returns the number of invocation for this node
	 */
	public long getProceedInvocation();

	/**
	 * @return Returns the number of pending object for this node
	 */
	public long getNumberOfPendingObject();

	/**
	 * @return Returns size of pending object for this node
	 */
	public long getSizeOfPendingObject();

	/**
	 * @return Number of decoding errors counted by the <tt>EngineIn</tt>.
	 */
	public long getDecodingError();

	/**
	 * @return Number of proceed errors
	 */
	public long getProceedError();

	/**
	 * @return Number of sending erreur
	 */
	public long getSendingError();

	/**
	 * @return <tt>true</tt> if EngineOut is not on error, else <tt>false</tt>
	 */
	public boolean isAbleToSendMessage();

	/**
	 * Gets the name of the <tt>Node</tt> state.
	 * 
	 * @return the name of the <tt>Node</tt> state.
	 */
	public String getState();

	/**
	 * @return The current state of the EngineIn
	 */
	public String getStateEngineIn();

	/**
	 * @return The current state of the EngineProceed
	 */
	public String getStateEngineProceed();

	/**
	 * @return The current state of the EngineOut
	 */
	public String getStateEngineOut();
	
	/**
	 * @return The Name of avaible <tt>BufferOut</tt>
	 */
	public String[] getBufferOutType();

	/**
	 * @return PName of the node attribute
	 */
	public String getPName();

      public long getInterval();
}
