package org.ow2.odis.connection.context;

import java.io.Serializable;

/**
 * Identifies the peer a message comes from or goes to: identity names the peer (for a socket its
 * address, for a memory link the link name) and subIdentity is its technical key (for a socket
 * the remote port, empty when there is none). Two contexts are equal when both parts are.
 */
public class Context implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String identity;

  private final String subIdentity;

  /**
   * @param pIdentity
   *          the peer name
   * @param pSubIdentity
   *          the technical key of the peer, "" if none
   */
  public Context (String pIdentity, String pSubIdentity) {
    identity = pIdentity;
    subIdentity = pSubIdentity;
  }

  public String getIdentity () {
    return identity;
  }

  public String getSubIdentity () {
    return subIdentity;
  }

  /**
   * A context is implicit when it carries a technical key (for example a socket peer's port): the
   * same peer comes back under another key, so its buffer may be dropped at once or moved to the
   * new context. A context named only by its identity is explicit.
   * 
   * @return true if subIdentity is not empty
   */
  public boolean isImplicit () {
    return subIdentity != null && subIdentity.length() != 0;
  }

  public boolean equals (Object obj) {
    if (!(obj instanceof Context)) {
      return false;
    }
    Context other = (Context) obj;
    return same(identity, other.identity) && same(subIdentity, other.subIdentity);
  }

  private static boolean same (String a, String b) {
    return (a == null) ? b == null : a.equals(b);
  }

  public int hashCode () {
    int result = (identity == null) ? 0 : identity.hashCode();
    return 31 * result + ((subIdentity == null) ? 0 : subIdentity.hashCode());
  }

  /**
   * For example "/127.0.0.1!4321".
   */
  public String toString () {
    return new StringBuffer().append(identity).append("!").append(subIdentity).toString();
  }
}
