package org.ow2.odis.connection.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Singleton that keeps, per context, the watchers to tell when its peer is lost or set, and the
 * session (the object that holds the peer, for example its connection) known for it.
 */
public class ContextManager {

  static final Logger LOGGER = Monolog.initialize().getLogger(ContextManager.class.getName());

  private static ContextManager instance = new ContextManager();

  /** Context -> List of IContextWatcher */
  private final Map mapWatchers = new HashMap();

  /** Context -> session */
  private final Map mapSessions = new HashMap();

  private ContextManager () {
  }

  public static ContextManager getInstance () {
    return instance;
  }

  /**
   * @param ctx
   *          the context to watch
   * @param watcher
   *          told by notifyContextChange for this context
   */
  public synchronized void addContextWatcher (Context ctx, IContextWatcher watcher) {
    List watchers = (List) mapWatchers.get(ctx);
    if (watchers == null) {
      watchers = new ArrayList();
      mapWatchers.put(ctx, watchers);
    }
    if (!watchers.contains(watcher)) {
      watchers.add(watcher);
    }
  }

  /**
   * @param ctx
   *          the context
   * @param session
   *          the object holding the peer of this context, null to forget it
   */
  public synchronized void setSessionForContext (Context ctx, Object session) {
    if (session == null) {
      mapSessions.remove(ctx);
    } else {
      mapSessions.put(ctx, session);
    }
  }

  /**
   * @param ctx
   *          the context
   * @return the session holding the context, null if none is known
   */
  public synchronized Object getSessionForContext (Context ctx) {
    return mapSessions.get(ctx);
  }

  /**
   * Tells the watchers of ctx that its peer is lost (contextLost, and its session is forgotten)
   * or set (contextSet). Watchers are called outside the lock.
   * 
   * @param ctx
   *          the context that changed
   * @param lost
   *          true when the peer is lost, false when it is set
   */
  public void notifyContextChange (Context ctx, boolean lost) {
    List watchers = null;
    synchronized (this) {
      if (lost) {
        mapSessions.remove(ctx);
      }
      List registered = (List) mapWatchers.get(ctx);
      if (registered != null) {
        watchers = new ArrayList(registered);
      }
    }
    if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
      LOGGER.log(BasicLevel.DEBUG, new StringBuffer().append("Context ").append(ctx).append(
          lost ? " lost" : " set").append(", watchers : ").append(watchers).toString());
    }
    if (watchers != null) {
      Iterator it = watchers.iterator();
      while (it.hasNext()) {
        IContextWatcher watcher = (IContextWatcher) it.next();
        if (lost) {
          watcher.contextLost(ctx);
        } else {
          watcher.contextSet(ctx);
        }
      }
    }
  }
}
