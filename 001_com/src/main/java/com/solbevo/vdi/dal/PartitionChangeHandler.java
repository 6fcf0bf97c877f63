package com.solbevo.vdi.dal;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Handles partition change notifications from the Tomcat work item.
 *
 * On a notification, this handler refreshes partition information and the
 * LDAP context pools.
 *
 * @see com.solbevo.vdi.ldapcontextpool.LdapContextManager#refreshPools(boolean)
 * @see com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil#refreshPartitionCache()
 */
public class PartitionChangeHandler implements IReconfigureNotification {

	private static final Logger log = Logger.getLogger(PartitionChangeHandler.class);
	/**
	 * Eagerly created singleton. The constructor is private, so getInstance() is the only way in.
	 */
	private static final PartitionChangeHandler INSTANCE = new PartitionChangeHandler();
	/**
	 * Keeps register() from adding this handler to TomcatWorkItem twice, and unregister() from
	 * removing when not added.
	 */
	private boolean registered = false;

	private PartitionChangeHandler() {
		log.info("Initializing PartitionChangeHandler");
	}

	public static PartitionChangeHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Register this handler for partition change notifications.
	 */
	public void register() {
		if (!registered) {
			log.info("Registering PartitionChangeHandler for partition change notifications");
			TomcatWorkItem.addPartitionChangeClient(this);
			registered = true;
			log.info("PartitionChangeHandler registered successfully");
		} else {
			log.debug("PartitionChangeHandler already registered, skipping");
		}
	}

	/**
	 * Unregister this handler from partition change notifications.
	 */
	public void unregister() {
		if (registered) {
			log.info("Unregistering PartitionChangeHandler from partition change notifications");
			TomcatWorkItem.removePartitionChangeClient();
			registered = false;
			log.info("PartitionChangeHandler unregistered and cleaned up");
		} else {
			log.debug("PartitionChangeHandler not registered, skipping unregister");
		}
	}

	/**
	 * Refresh the appropriate LDAP context pools based on ldapType.
	 *
	 * This method:
	 * 1. Refreshes the partition cache
	 * 2. Determines if this is a global pool change
	 * 3. Refreshes the matching LDAP context pools
	 * 4. Clears pooled contexts from VDIContext
	 *
	 * @param ldapType the type of LDAP partition changed
	 */
	private void refreshCaches(String ldapType) {
		LdapPartitionUtil.getInstance().refreshPartitionCache();
		// Case-insensitive. Any other value, including an empty one, refreshes the non-global
		// pools.
		boolean isGlobal = "global".equalsIgnoreCase(
		ldapType);
		LdapContextManager.getInstance().refreshPools(isGlobal);
		// Runs last, after the partition cache and pools have been refreshed.
		VDIContext.clearPooledContext();
	}

	/**
	 * Callback invoked when partitions change.
	 *
	 * @param eventName the notification name
	 * @param params PropertyBag with the "LdapType" key set to the ldap type value
	 */
	@Override
	public void onReconfigure(String eventName, PropertyBag params) {
		// An empty LdapType falls through to a non-global refresh.
		String ldapTypeValue = params.get("LdapType", "");

		log.debug("PartitionChangeHandler received PartitionChange event for LdapType: {}",
		ldapTypeValue);

		// Failures are logged and not rethrown, so the notifier never sees an exception from a
		// refresh.
		try {
			refreshCaches(ldapTypeValue);
		} catch (Exception e) {
			log.error("Error handling partition change for LdapType: " + ldapTypeValue,
			e);
		}
	}
}
