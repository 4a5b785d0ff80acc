package org.ow2.odis.connection;

import java.util.Observer;

import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;
import org.ow2.odis.port.PortIn;

/**
 * Incoming side of a link: holds the received messages until the PortIn reading them
 * acknowledges them. It observes its connection attribute.
 */
public interface IConnectionIn extends IConnectionLifeCycle, Observer {

  /**
   * @return the number of messages waiting to be read
   */
  int getPendingMessage();

  /**
   * The oldest message, left in place until ackMessage(true).
   * 
   * @return the oldest message with its context
   */
  ContextMessage getContextMessage();

  /**
   * @param isOk
   *          true removes the message read; false leaves it to be read again
   */
  void ackMessage(boolean isOk);

  /**
   * Sets the port told (PortIn.onMessage) when a message arrives.
   * 
   * @param portIn
   *          the consumer port
   * @return this connection
   */
  IConnectionIn setPortIn(PortIn portIn);
}
