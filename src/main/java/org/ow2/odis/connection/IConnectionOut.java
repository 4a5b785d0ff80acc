package org.ow2.odis.connection;

import java.util.Observer;

import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;

/**
 * Outgoing side of a link. It observes its connection attribute.
 */
public interface IConnectionOut extends IConnectionLifeCycle, Observer {

  /**
   * @param msg
   *          the message to send
   * @return true if the link accepted the message; false makes the caller retry later
   */
  boolean send(byte[] msg);
}
