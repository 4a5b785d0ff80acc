package org.ow2.odis.model;

/**
 * ConnectionMemoryMBean is the interface that access the memory connection
 * information.
 */
public interface MemoryConnectionAttributeMBean extends AbstractAttributeMBean
{
    /**
     * clean the memory cache (deleting waiting message)
     */
    public void clean();
    /**
     * get the maximum messages available into the connection
     * 
     * @return the maximum number of messages
     */
    public int getSizeObjectMax();
    /**
     *  Sets the maximum number of messages into the connection.
     * 
     * @param sizeObjectMax The maximum number of messages into the connection to set.
     */
    public void setSizeObjectMax(int sizeObjectMax);
    /**
     * get the maximum size in bytes available into the connection
     */
    public int getSizeByteMax();
    /**
     * Sets the maximum size in bytes into the connection.
     */
    public void setSizeByteMax(int sizeByteMax);
    /**
     * 
     * @return the number of message waiting into the connection.
     */
    public int getNumberMessage();
    /**
     * 
     * @return the size of message waiting into the connection.
     */
    public long getSizeByte();
    /**
     * 
     * @return the state as a String
     */
    public String getStateString();
}
