package com.solbevo.vdi.broker.health;

import lombok.SneakyThrows;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.CertificateHandlerRegistry;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlSigningCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlSigningCertHandler;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Looper task that runs about once a minute. It keeps the common SAML signing cert IDs in line
 * with the servers' cert IDs and refreshes the cluster certificate health tracker.
 */
public class ManageSAMLCertificateTask extends SimpleLooperFederatedTask {
	private static final Logger logger = Logger.getLogger(ManageSAMLCertificateTask.class);
	/**
	 * One minute, 60,000 ms; toIntExact would throw rather than silently truncate.
	 */
	private static final int looperIntervalMillis = Math.toIntExact(TimeUnit.MINUTES.toMillis(1));

	/**
	 * Cycles through 0..4; certificates are evaluated only when it is 0.
	 */
	private int cycleCount = 0;
	private static final SamlSigningCertHandler samlSigningCertHandler = CertificateHandlerRegistry
			.getInstance().getHandler(SamlSigningCertHandler.class);
	private static final AdminSamlSigningCertHandler adminSamlSigningCertHandler = CertificateHandlerRegistry
			.getInstance().getHandler(AdminSamlSigningCertHandler.class);
	private List<AbstractClusterCertificateHealth> healthChecks;

	private enum TaskAction {
		PROMOTE_AS_CURRENT, RESET_CURRENT, NO_ACTION
	}

	public static void startTask() {
		registerAndStart(new ManageSAMLCertificateTask());
	}

	@Override
	protected void looperStartup() {
		logger.debug("Starting {}", new Object[] { this.getTaskName() });
		// The same check objects are reused on every cycle. Their order is the order in which they
		// write to the tracker updater.
		healthChecks = List.of(new ClusterSigningCertificateHealth(), new ClusterEncryptionCertificateHealth(),
				new SamlSigningCertificateHealth("saml.sig", samlSigningCertHandler,
						SamlSigningCertificateHealth.SAML_SIGNING_TRACKER_ATTRIBUTES),
				new SamlEncryptionCertificateHealth("saml.enc", SamlEncryptionCertificateHealth.SAML_ENCRYPTION_TRACKER_ATTRIBUTES),
				new SamlSigningCertificateHealth("adminsaml.sig", adminSamlSigningCertHandler,
						SamlSigningCertificateHealth.ADMIN_SAML_SIGNING_TRACKER_ATTRIBUTES),
				new SamlEncryptionCertificateHealth("adminsaml.enc", SamlEncryptionCertificateHealth.ADMIN_SAML_ENCRYPTION_TRACKER_ATTRIBUTES));
	}

	@Override
	protected void looperContents() {
		if (!isRunning()) {
			return;
		}

		// Cert actions are evaluated on every fifth cycle only
		if (cycleCount == 0) {
			evaluateCertificates(samlSigningCertHandler, "SAML signing");
			evaluateCertificates(adminSamlSigningCertHandler, "Admin SAML signing");
		}
		// With the one-minute wait this means evaluation happens on the first cycle and then about
		// every five minutes.
		if (++cycleCount == 5) {
			cycleCount = 0;
		}

		// Health is updated on every cycle, whether or not the certificates were evaluated.
		getCertificatesHealth();

		// The wait comes after the work, so the interval is measured from the end of one cycle.
		looperWait(looperIntervalMillis);
	}

	@Override
	protected void looperTeardown() {
		logger.debug("Stopping {}", new Object[] { getTaskName() });
	}

	/**
	 * Any failure is logged and swallowed, so one handler failing does not block the other handler
	 * or the health update.
	 */
	private void evaluateCertificates(AbstractCertificateHandler certHandler, String certType) {
		try {
			Pair<TaskAction, CertificateId> duty = ManageSAMLCertificateTask.determineAction(certHandler.getCurrentCertId(),
					certHandler.getAllServerCertIds());
			logger.trace("{} certificate action: {}", new Object[] { certType, duty.getLeft() });

			ManageSAMLCertificateTask.applyAction(duty, certHandler, certType);
		} catch (Exception e) {
			logger.debug("Error evaluating {} cert action", new Object[] { certType, e });
		}
	}

	/**
	 * Decides what to do with the common cert ID, based on the cert IDs of all
	 * the servers.
	 *
	 * No server cert IDs: reset the common cert ID if one exists.
	 * Different server cert IDs: reset the common cert ID if one exists.
	 * One server cert ID for all: promote it as current unless it already
	 * matches the common cert ID.
	 *
	 * @param commonCertId the common cert ID, may be null
	 * @param serverCertIds the cert IDs of all the servers
	 * @return the action to take, with the cert ID to promote if any
	 */

	private static Pair<TaskAction, CertificateId> determineAction(CertificateId commonCertId, Set<CertificateId> serverCertIds) {
		boolean noCertExists = serverCertIds.isEmpty();
		boolean noCommonCertId = (commonCertId == null);
		// A set holds each ID once, so more than one entry means the servers disagree.
		boolean notSameCertIdForAllServers = serverCertIds.size() > 1;

		if (noCertExists) {
			if (noCommonCertId) {
				logger.trace("No SAML signing certs found, and no current exists");
				return Pair.of(ManageSAMLCertificateTask.TaskAction.NO_ACTION, null);
			}
			logger.debug("No SAML signing certs found, resetting common certID {}", new Object[] { commonCertId });
			return Pair.of(ManageSAMLCertificateTask.TaskAction.RESET_CURRENT, null);
		} else {
			// certs exist
			if (notSameCertIdForAllServers) {
				if (noCommonCertId) {
					return Pair.of(ManageSAMLCertificateTask.TaskAction.NO_ACTION, null);
				}
				// Server cert IDs are inconsistent, so the common one is reset
				logger.debug("Not all servers have same current SAML signing certID set");
				return Pair.of(ManageSAMLCertificateTask.TaskAction.RESET_CURRENT, null);
			} else {
				// all servers have the same certId
				CertificateId serverCertId = serverCertIds.iterator().next();
				logger.trace("All servers have same SAML signing certID: {}", new Object[] { serverCertId });
				if (serverCertId.equals(commonCertId)) {
					// no need to do anything, server and common match
					return Pair.of(ManageSAMLCertificateTask.TaskAction.NO_ACTION, null);
				}
				// common is missing or differs, so promote the server cert ID
				return Pair.of(ManageSAMLCertificateTask.TaskAction.PROMOTE_AS_CURRENT, serverCertId);
			}
		}
	}

	/**
	 * Only PROMOTE_AS_CURRENT reads the cert ID; the other actions carry null.
	 */
	@SneakyThrows
	private static void applyAction(Pair<TaskAction, CertificateId> dutyPair, AbstractCertificateHandler certHandler,
			String certType) {
		TaskAction duty = dutyPair.getLeft();
		switch (duty) {
		case PROMOTE_AS_CURRENT: {
			CertificateId serverCertId = dutyPair.getRight();
			logger.debug("Promoting {} cert {} as current", new Object[] { certType, serverCertId });
			certHandler.promoteCertIdAsCurrent(serverCertId);
			break;
		}
		case NO_ACTION: {
			break;
		}
		case RESET_CURRENT: {
			logger.debug(("Resetting current {} cert from common LDAP"), new Object[] { certType });
			certHandler.resetCurrentCertId();
			break;
		}
		}
	}

	private void getCertificatesHealth() {
		// Nothing is written to the tracker until the cluster GUID is known.
		String podId = CommonConfigCache.getInstance().getClusterGUID();
		if (podId == null) {
			logger.debug("CommonConfigCache not initialized with cluster GUID yet, skipping certificate health update");
			return;
		}

		TrackerObject trackerObject = ClusterCertificateHealthMonitor.clusterCertificateHealthTracker.getTrackerObject(podId);
		TrackerObject.Updater updater;
		try {
			// A new tracker object is added to the tracker before any updates are pushed to it.
			if (trackerObject == null) {
				trackerObject = new TrackerObject(podId);
				logger.debug("Adding new tracker object for podId {} in {} tracker",
						new Object[] { podId, "ClusterCertificateHealth" });
				ClusterCertificateHealthMonitor.clusterCertificateHealthTracker.addTrackerObject(trackerObject, false);
			}
			updater = trackerObject.getUpdater();
			updater.setString(ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_POD_ID.toString(), podId);
			// One updater collects the attributes from every check, and they are pushed in a
			// single call.
			healthChecks.forEach(certHealth -> {
				certHealth.updateTrackerAttributes(updater);
			});
			trackerObject.pushUpdates(updater);
			logger.trace("Cert health tracker successfully updated for all certificates");

		} catch (Exception e) {
			logger.error(("Error updating Cluster cert health tracker: {}"), new Object[] { e.getMessage() });
		}
	}
}
