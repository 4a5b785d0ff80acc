package org.ow2.odis.connection;

import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**
 * Builds the connections and the attributes of one connection type (registered in
 * ConnectionFactory under the type name). A direction it does not provide gives null.
 */
public interface IConnectionFactory {

  /**
   * @param attribut
   *          the connection declaration
   * @return the incoming connection, null if not provided
   */
  IConnectionIn newConnectionIn (AbstractConnectionAttribute attribut);

  /**
   * @param attribut
   *          the connection declaration
   * @return the outgoing connection, null if not provided
   */
  IConnectionOut newConnectionOut (AbstractConnectionAttribute attribut);

  /**
   * @param attribut
   *          the connection declaration
   * @return the contextual outgoing connection, null if not provided
   */
  IContextualConnectionOut newContextualConnectionOut (AbstractConnectionAttribute attribut);

  /**
   * @param parent
   *          the parent attribute (the domain's)
   * @return a new attribute of this type with default values
   */
  AbstractConnectionAttribute newAttribute (AbstractAttribute parent);
}
