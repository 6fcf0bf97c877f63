/*
 * Keeps one static manager that registers the ProtoRedir and SSO password encryption keypair
 * services, initialises each one, and subscribes to reconfigure notifications. A Properties change
 * on the common global params DN triggers a reconfigure of every registered service on a single
 * background thread, not on the thread that delivers the notification. A volatile flag is set only
 * after initialisation succeeds and is cleared first during deregistration, so notifications that
 * arrive in between are dropped.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class SharedKeyPairManager implements IReconfigureNotification {

	private static final Logger log = Logger.getLogger(SharedKeyPairManager.class);

	private static String getParamsDn() {
		return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(true);
	}

	/**
	 * Null until register runs, and reset to null by deregister, so a second deregister does
	 * nothing.
	 */
	private static SharedKeyPairManager INSTANCE = null;
	private ExecutorService reconfigExecutor;

	private static volatile boolean processLDAPNotifications = false;

	/**
	 * The manager subscribes before it initialises, so notifications can arrive early, but the
	 * flag makes them be ignored. On failure it deregisters and then rethrows.
	 */
	public static void initAndRegister() throws Exception {
		register();
		try {
			INSTANCE.initialize();
			processLDAPNotifications = true;
		} catch (Exception e) {
			log.error("Cannot initialise shared keypair manager: " + e.getMessage());
			log.debug("Cannot initialise shared keypair manager", e);
			deregister();

			throw e;
		}
	}

	private static void register() {
		log.debug("Registering shared keypair manager");

		INSTANCE = new SharedKeyPairManager();
		INSTANCE.reconfigExecutor = Executors.newSingleThreadExecutor();

		TomcatWorkItem.AddClient(INSTANCE);
	}

	public static void deregister() {
		if (INSTANCE != null) {
			// The flag is cleared before the client is removed, so a notification that arrives
			// during teardown is dropped instead of being queued.
			processLDAPNotifications = false;

			log.debug("Deregistering shared keypair manager");

			TomcatWorkItem.RemoveClient(INSTANCE);
			// shutdown rejects new tasks but lets reconfigure tasks that are already queued run to
			// completion.
			INSTANCE.reconfigExecutor.shutdown();
			INSTANCE = null;
		}
	}

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		final String category = parameters.get("Category", "");
		final String targetDn = parameters.get("Target", "");

		if ("Properties".equalsIgnoreCase(category) && getParamsDn().equalsIgnoreCase(Util.normaliseDN(targetDn))) {
			if (!processLDAPNotifications) {
				if (log.isTraceEnabled()) {
					log.trace("Ignoring reconfigure of shared keypair manager during registration/de-registration.");
				}
				return;
			}

			log.debug("Reconfiguring");

			// The single-thread executor runs one full reconfigure pass per notification, in
			// arrival order and never overlapping.
			reconfigExecutor.execute(new Runnable() {

				@Override
				public void run() {
					for (KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> service : KeyPairServiceFactory
							.getAllKeyPairServices()) {
						// Each service is caught on its own, so one failure does not stop the
						// others from being reconfigured.
						try {
							service.reconfigure();
						} catch (Exception e) {
							log.error("{}: Cannot reconfigure keypair service: {}",
									new Object[] { service.getServiceName(), e.getMessage() });
							log.debug("{}: Cannot reconfigure keypair service",
									new Object[] { service.getServiceName(), e });
						}
					}
				}
			});
		}
	}

	private void initialize() throws Exception {
		log.debug("Initialising");

		// These calls load the service classes, whose static blocks add the services to the
		// factory before the loop below lists them.
		ProtoRedirKeyPairService.registerService();
		SsoPwdEncKeyPairService.registerService();

		for (KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> service : KeyPairServiceFactory
				.getAllKeyPairServices()) {
			log.debug("{}: Initialising keypair service", new Object[] { service.getServiceName() });

			// An exception here stops the remaining services from initialising and propagates to
			// initAndRegister, which then deregisters.
			service.initialize();
		}
	}
}
