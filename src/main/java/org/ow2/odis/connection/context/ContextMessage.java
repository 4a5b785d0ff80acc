package org.ow2.odis.connection.context;

/**
 * A message as received or sent on a link, with the context of its peer.
 */
public class ContextMessage {

  private final byte[] payload;

  private final Context context;

  /**
   * @param pPayload
   *          the message bytes
   * @param pContext
   *          the peer's context
   */
  public ContextMessage (byte[] pPayload, Context pContext) {
    payload = pPayload;
    context = pContext;
  }

  public byte[] getPayload () {
    return payload;
  }

  public Context getContext () {
    return context;
  }
}
