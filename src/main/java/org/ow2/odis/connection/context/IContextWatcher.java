package org.ow2.odis.connection.context;

/**
 * Every component that want to be notify when a new extern context should be created
 * have to implement this interface.
 * The principle of using a such event is to enable each end user to be warned when the context peer is lost
 * to try to restore the transcient failure if necessary
 * (boolean state = false) and warned when the context is set for the first time. Obviously, this event code can not be
 * the same as when the context is lostand when the context is set.
 * In the case of waiting for a new context, this can also be useful to warn the peer which has the
 * address of the service mapped on the address.
 *
 */

public interface IContextWatcher {
    /**
     * This function is call when no instance of pExternContext is known.
     * @param pExternContext Context the context that is lost (or currrently in building)
     */
    void contextLost(Context pExternContext);

    /**
     * This function is call when an Instance of pExternContext have discover or create a service.
     * This is the first time this component see this context.
     * @param pExternContext Context the context that have been set (address of the object create on this context is know
     */
    void contextSet(Context pExternContext);

    /**
     * This function is call when an Instance of pOldExternContext have a discussion with
     * an instance of pNewExternContext.
     * pOldExternContext and pNewExternContext are an instance of the same object (context is the same,
     * the tech key is different).
     * @param pOldExternContext Context the old context of the object (the object that has new context is the same);
     * @param pNewExternContext Context the new context of the object (address of the object create on this context is know: not always due to redirection..);
     */
    void contextReplaced(Context pOldExternContext, Context pNewExternContext);
}
