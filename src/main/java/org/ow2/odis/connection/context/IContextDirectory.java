package org.ow2.odis.connection.context;

/**
 * This interface implements the contract between the internal context management of
 * connections and the real directory service used by the user (LDAP, DNS, ...).
 *
 */
public interface IContextDirectory {

	/**
	 * Initializes the connection with the directory.
	 * @param args String[] arguments of the implementation. One possible implementation using LDAP connect
	 * to an LDAP directory at :
	 * String ldapUrl = args[1];
	 * String login = args[2];
	 * String password = args[3];
	 * @return boolean true if the initialization has succeeded.
	 */
	boolean init(String[] args);

	/**
	 * If the directory has been updated, the context has to be refreshed.
	 * Be warned : depending on the implementation of
	 * the directory this method can be:
	 * <UL>
	 *  <LI>a short time consumer if the directory is updated through events.</LI>
	 *  <LI>a consumer of time  if this method has to relist the entire directory to check for updates or if synchronize is expensive</LI>
	 * </UL>
	 * The developer has to deal with this technical consideration.
	 * @return boolean true if the refresh has succeeded.
	 */
	boolean refresh();

	/**
	 * Get the Context store in the directory regarding the pUsageId.(pUsageId come from an ODIS connection Name)
	 *
	 * @param pCurrentContext Context the current context of use.
	 * @param pUsageId String the external id to get the (sub)context for
	 * @return context associated (null of no context found)
	 */
	Context getAddress(Context pCurrentContext, String pUsageId);

	/**
	 * Put in the directory the new address where we can found the connection associated ot pUsageId.
	 *
	 * @param pCurrentContext Context the current context of use.
	 * @param pUsageId String the external id to put into the directory (to set the (sub)connection mapped on pSubCntContext)
	 * @param pSubCntContext String the external address (sub)context to link with pUsageId
	 * @return boolean true if the add has succeeded.
	 */
	boolean addAddress(Context pCurrentContext, String pUsageId, Context pSubCntContext);

}
