package org.ow2.odis.connection.context;

import org.ow2.odis.connection.IConnectionOut;

/**
 * Additional context capabilities for connection out that can create context.
 *
 */
public interface IContextualConnectionOut extends IConnectionOut {
    /**
     * Send a message containing a ContextMessage.
     * @param pMsg ContextMessage the message to send
     * @return boolean true if the sending has been done
     */
    public boolean send(ContextMessage pMsg);

    /**
     * Warn the connection to create an extern context for it.
     */
    public void usedAsTwoWay();


}
