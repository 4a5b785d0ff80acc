/*
 * Fans each outgoing message out to a list of member output connections. initComponent reads the
 * member names from the attribute, builds each member through ConnectionManager and
 * ConnectionFactory, and moves it to the initialized state. launchComponent, stopComponent and
 * unloadComponent then drive every member through the same life states as this connection. send is
 * synchronized and remembers which members took the current message, so a retry of the same array
 * skips them. Until initComponent has run the member list is empty, and send then returns true
 * without sending anything.
 */
package org.ow2.odis.connection.composite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.ConnectionFactory;
import org.ow2.odis.connection.ConnectionManager;
import org.ow2.odis.connection.IConnectionOut;
import org.ow2.odis.exception.OdisAttributeException;
import org.ow2.odis.exception.OdisConnectionException;
import org.ow2.odis.lifeCycle.connection.AbstractConnectionState;
import org.ow2.odis.lifeCycle.connection.StateConnectionInitialized;
import org.ow2.odis.lifeCycle.connection.StateConnectionLoaded;
import org.ow2.odis.lifeCycle.connection.StateConnectionStarted;
import org.ow2.odis.lifeCycle.connection.StateConnectionStopped;
import org.ow2.odis.lifeCycle.connection.StateConnectionUnloaded;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Output connection that sends each message on every member connection in turn. A send succeeds
 * when every member accepted the message; members follow the life cycle of this connection.
 */
public class CompositeConnectionOut implements IConnectionOut {

  static final Logger LOGGER = Monolog.initialize().getLogger(CompositeConnectionOut.class.getName());

  public final CompositeConnectionAttribute attribute;

  private AbstractConnectionState cnxState = new StateConnectionLoaded();

  /** member IConnectionOut, in declaration order, built by initComponent */
  private final List lsMembers = new ArrayList();

  /**
   * The message of the last refused send and the members that accepted it: when the caller
   * retries that same message (EngineOut retries the same array every second), it goes only to
   * the members that refused it, so a peer that is up does not receive it again on each retry.
   */
  private byte[] lastMsg = null;

  private final Set acceptedBy = new HashSet();

  protected CompositeConnectionOut (CompositeConnectionAttribute pAttribute) {
    attribute = pAttribute;
    // The constructor registers this object as an observer, and unloadComponent removes it; update
    // ignores every change.
    attribute.addObserver(this);
    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
      LOGGER.log(BasicLevel.DEBUG, "create " + CompositeConnectionOut.class.getName());
    }
  }

  public synchronized boolean send (byte[] msg) {
    // The messages are compared by reference, not by content. An array with the same bytes counts
    // as a new message and is sent to every member again.
    if (msg != lastMsg) {
      lastMsg = msg;
      acceptedBy.clear();
    }
    boolean result = true;
    Iterator it = lsMembers.iterator();
    while (it.hasNext()) {
      IConnectionOut member = (IConnectionOut) it.next();
      if (!acceptedBy.contains(member)) {
        // Example: members A and B. A accepts and B refuses, so send returns false and acceptedBy
        // holds A. A retry with the same array tries only B. If B accepts, send returns true and
        // the record is reset.
        if (member.send(msg)) {
          acceptedBy.add(member);
        } else {
          result = false;
          if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
            LOGGER.log(BasicLevel.DEBUG, new StringBuffer("COMPOSITE [").append(attribute.getName()).append(
                "] member ").append(member.getAttribute().getName()).append(" refused the message").toString());
          }
        }
      }
    }
    // The record is reset on success. Without this, a later send of the same array would skip
    // members that already accepted the earlier one.
    if (result) {
      lastMsg = null;
      acceptedBy.clear();
    }
    return result;
  }

  /**
   * Builds each member through ConnectionFactory and initializes it.
   */
  public void initComponent () throws OdisConnectionException {
    try {
      // Settings errors come back wrapped in OdisConnectionException, and then no member is built.
      attribute.checkProperties();
    } catch (OdisAttributeException e) {
      throw new OdisConnectionException(e);
    }
    Iterator it = attribute.getLsConnection().iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      AbstractConnectionAttribute cnxAttribute = ConnectionManager.getCnxAttribute(name);
      IConnectionOut member = ConnectionFactory.getInstance().newConnectionOut(cnxAttribute);
      // Members handled before this failure stay in lsMembers, already in the initialized state.
      if (member == null) {
        throw new OdisConnectionException(new StringBuffer("COMPOSITE [").append(attribute.getName()).append(
            "] member ").append(name).append(" provides no output connection").toString());
      }
      lsMembers.add(member);
      // The change goes through the member's own current state object, which decides how to move
      // to the initialized state.
      member.getConnectionState().setLifeState(member, new StateConnectionInitialized());
    }
  }

  public void launchComponent () throws OdisConnectionException {
    Iterator it = lsMembers.iterator();
    while (it.hasNext()) {
      IConnectionOut member = (IConnectionOut) it.next();
      // The first exception ends the loop and reaches the caller, so later members are not
      // started.
      member.getConnectionState().setLifeState(member, new StateConnectionStarted());
    }
  }

  public void stopComponent () {
    Iterator it = lsMembers.iterator();
    while (it.hasNext()) {
      IConnectionOut member = (IConnectionOut) it.next();
      try {
        // Each failure is logged and caught inside the loop, so the remaining members are still
        // stopped.
        member.getConnectionState().setLifeState(member, new StateConnectionStopped());
      } catch (OdisConnectionException e) {
        LOGGER.log(BasicLevel.ERROR, "Unexpected exception on stop of a COMPOSITE member", e);
      }
    }
  }

  public void unloadComponent () {
    attribute.deleteObserver(this);
    Iterator it = lsMembers.iterator();
    while (it.hasNext()) {
      IConnectionOut member = (IConnectionOut) it.next();
      try {
        // As with stop, a member that fails to unload does not keep the others loaded.
        member.getConnectionState().setLifeState(member, new StateConnectionUnloaded());
      } catch (OdisConnectionException e) {
        LOGGER.log(BasicLevel.ERROR, "Unexpected exception on unload of a COMPOSITE member", e);
      }
    }
  }

  public void setConnectionState (AbstractConnectionState state) {
    // Only this connection's own state is recorded here. The members change state only through the
    // *Component methods above.
    cnxState = state;
    if (LOGGER.isLoggable(BasicLevel.INFO)) {
      StringBuffer buff = new StringBuffer(this.toString());
      buff.append(" set to ");
      buff.append(state.getStateName());
      LOGGER.log(BasicLevel.INFO, buff.toString());
    }
  }

  public AbstractConnectionState getConnectionState () {
    return cnxState;
  }

  public AbstractConnectionAttribute getAttribute () {
    return attribute;
  }

  /**
   * Nothing changes at run time.
   */
  public void update (Observable o, Object arg) {
  }
}
