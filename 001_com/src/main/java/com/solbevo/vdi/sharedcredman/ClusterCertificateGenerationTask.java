/*
 * Keeps the cluster signing and encryption certificates current and services rekey requests that
 * arrive as public var changes. On each loop pass, looperContents reads certificate lifetimes from
 * LDAP, freshens both static certificate managers, and then waits for an interval chosen by
 * getWaitTime. varChanged runs the same LDAP read before rekeying one certificate and then removes
 * the var. Both paths take the single permit of a shared static semaphore, so a rekey and a
 * periodic check cannot run at the same time.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.VarListener;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDataFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * This task is responsible for keeping the cluster signing and encryption
 * certificates fresh. The certificate validity periods are read from
 * attributes stored in the Lightweight Directory Access Protocol (LDAP).
 * Rekey requests published as public vars are also handled here.
 */
public class ClusterCertificateGenerationTask extends SimpleLooperFederatedTask implements VarListener {
	private static final Logger log = Logger.getLogger(ClusterCertificateGenerationTask.class);
	public static final String SIGNING_CERT_REKEY = "signingCertRekey";
	public static final String ENCRYPTION_CERT_REKEY = "encCertRekey";

	// This controls the wait between certificate provisioning checks
	private static final long DEFAULT_KEY_CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(2);  // 7200000
	/**
	 * This setting is read in seconds and is accepted only from 60 to 28800 inclusive. Any value
	 * outside that range falls back to the two-hour default.
	 */
	private static final String KEY_CHECK_INTERVAL_SECS = "cluster-ssl-check-interval-secs";
	private static final int MINIMUM_OVERRIDE_KEY_CHECK_INTERVAL_SECS = 60;
	private static final long MAXIMUM_OVERRIDE_KEY_CHECK_INTERVAL_SECS = TimeUnit.HOURS.toSeconds(8); // 28800
	/**
	 * Holds the last interval in milliseconds, so the change is logged only when the effective
	 * interval differs.
	 */
	private long waitTimeMs = DEFAULT_KEY_CHECK_INTERVAL_MS;

	/**
	 * These defaults are also used as lower bounds in configureCertificateGeneration, so LDAP can
	 * lengthen a lifetime but never shorten it below them.
	 */
	public static final int DEFAULT_ENCRYPTION_CERT_VALIDITY_DAYS = 1;
	public static final int DEFAULT_SIGNING_CERT_VALIDITY_DAYS = 365;
	private static final String DEFAULT_ENCRYPTION_CERTIFICATE_FRIENDLY_NAME = "vdm.enc";
	private static final String DEFAULT_SIGNING_CERTIFICATE_FRIENDLY_NAME = "vdm.ec";

	private static final String ATTR_ENCRYPTION_PARAMS = "pae-ClusterEncryptionParams";
	private static final String ATTR_CREDPARAMS = "pae-ClusterCredParams";
	private static final String NVP_CERT_LIFETIME ="certLifetime";
	/**
	 * There is one permit and the field is static, so it is shared by every instance and
	 * serializes looperContents with varChanged.
	 */
	private static final Semaphore taskTriggerAllowed = new Semaphore(1);

	/**
	 * Assigned in setTaskManager. varChanged uses it to remove a rekey var once that request has
	 * been handled.
	 */
	TaskManager taskManager;

	public static void registerAndStart() {
		registerAndStart(new ClusterCertificateGenerationTask());
	}

	@Override
	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
		// Call the base implementation
		super.setTaskManager(this.taskManager);
	}

	/**
	 * Both managers are static, so every instance of this task drives the same certificate state.
	 */
	private static final ClusterCertificateManager signingCertificateManager = new ClusterCertificateManager(
			SslUtils.getSelfSignedCertRsaKeyLengthBits(),
			DEFAULT_SIGNING_CERT_VALIDITY_DAYS,
			DEFAULT_SIGNING_CERTIFICATE_FRIENDLY_NAME,	// alias
			DEFAULT_SIGNING_CERTIFICATE_FRIENDLY_NAME,	// friendlyName
			true);

	private static final ClusterCertificateManager encryptionCertificateManager = new ClusterCertificateManager(
			SslUtils.getSelfSignedCertRsaKeyLengthBits(),
			DEFAULT_ENCRYPTION_CERT_VALIDITY_DAYS,
			DEFAULT_ENCRYPTION_CERTIFICATE_FRIENDLY_NAME,	// alias
			DEFAULT_ENCRYPTION_CERTIFICATE_FRIENDLY_NAME,	// friendlyName
			false);

	@Override
	protected void looperContents() {
		// If the wait for the permit is interrupted, the whole check is skipped, but looperWait
		// below still runs so the loop keeps going.
		boolean permitAcquired = acquireTaskPermit();
		if (permitAcquired) {
			try {
				// Read the certificate validity settings
				configureCertificateGeneration();
				// Check/create the signing/encryption certificates
				signingCertificateManager.freshenCertificates(null);
				encryptionCertificateManager.freshenCertificates(null);
				// The encryption certificate is still freshened first. Its certificates under the
				// non-signing distinguished name are then purged when certificates are not
				// auto-managed.
				if (SslUtils.isNoManagedCertificate()) {
					log.debug("Not auto-managing certificates");
					// remove cluster encryption certificates
					encryptionCertificateManager.purgeCertificates(SharedCredManager.getDistinguishedName(false));
				}
			} catch (Exception e) {
				log.error("Unexpected failure in Cluster certificate management: {}", e.getMessage());
				log.debug("Unexpected failure in Cluster certificate management:", e);
			} finally {
				// Releasing the permit in finally means a failing manager cannot block later
				// checks or rekey requests.
				taskTriggerAllowed.release();
			}
		}
		looperWait(getWaitTime());
	}

	private int getWaitTime() {
		long interval = DEFAULT_KEY_CHECK_INTERVAL_MS;
		// The default is passed in seconds (7200) as the fallback when the setting is absent.
		interval = CommonConfigCache.getInstance().getLongNVP(KEY_CHECK_INTERVAL_SECS,
				TimeUnit.MILLISECONDS.toSeconds(interval));
		try {
			// For example, a setting of 30 is rejected and 7200000 ms is used instead, while 600
			// becomes 600000 ms.
			if (interval < MINIMUM_OVERRIDE_KEY_CHECK_INTERVAL_SECS || interval > MAXIMUM_OVERRIDE_KEY_CHECK_INTERVAL_SECS) {
				throw new Exception("Override check interval " + interval + " not in allowed range");
			}
			interval *= 1000;
		} catch (Exception e) {
			log.warn("Failed to override Cluster SSL check interval: {}", e);
			log.debug("Stack", e);
			interval = DEFAULT_KEY_CHECK_INTERVAL_MS;
		}
		if (interval != waitTimeMs) {
			waitTimeMs = interval;
			log.info("Cluster SSL check interval changed to {} ms", waitTimeMs);
		}
		// The largest allowed value, 28800000 ms, fits in an int, so this conversion does not
		// overflow.
		return Math.toIntExact(waitTimeMs);
	}

	@Override
	public void varChanged(String varName, String varValue) {
		// This blocks until any running periodic check releases the permit.
		boolean permitAcquired = acquireTaskPermit();
		if (!permitAcquired) {
			return;
		}
    	try {
    		switch(varName) {
    			case SIGNING_CERT_REKEY:
    				log.info("Received rekey request for vdm.ec certificate from node: {}", varValue);
    				// Refresh the certificate validity days from attributes
    				configureCertificateGeneration();
    				signingCertificateManager.handleRekeyForSigningCertificate();
    				// The var is removed only after the rekey succeeds. If the rekey throws, the
    				// catch below skips this line and the var stays published.
    				taskManager.removePublicVar(varName);
    				break;
    			case ENCRYPTION_CERT_REKEY:
    				log.info("Received rekey request for vdm.enc certificate from node: {}", varValue);
    				// Refresh the certificate validity days from attributes
    				configureCertificateGeneration();
    				encryptionCertificateManager.handleRekeyForEncryptionCertificate();
    				taskManager.removePublicVar(varName);
    				break;
    			default:
    				// Ignore all other varChanged events
    				log.debug("Ignoring unrelated varChanged event: {}={}", varName, varValue);
    				break;
    		}
    	} catch (Exception e) {
    		log.error("Error handling {} rekey request: {}", varName, e.getMessage());
    		log.debug("Error handling {} rekey request", varName, e);
    	} finally {
    		// The permit is released on every path, including ignored var names.
    		taskTriggerAllowed.release();
    	}
	}

	private boolean acquireTaskPermit() {
		try {
			taskTriggerAllowed.acquire();
			return true;
		} catch (InterruptedException e) {
			log.debug("Interrupted acquiring taskTriggerAllowed");
		}
		// This returns false only when the thread was interrupted while waiting.
		return false;
	}

	@Override
	public void varRemoved(String varName) {
		// Nothing to do
	}

	@Override
	protected void looperStartup() {
		log.debug("Starting {}", getTaskName());
	}

	@Override
	protected void looperTeardown() {
		log.debug("Stopping {}", getTaskName());
	}

	private void configureCertificateGeneration() {
		try {
			Attributes commonAttrs = SharedCredManager.fetchCommonAttributes(Set.of(
					ATTR_ENCRYPTION_PARAMS,
					ATTR_CREDPARAMS));
			// Returning here keeps the validity periods that were set on an earlier pass, or the
			// constructor defaults.
			if (commonAttrs == null) {
				log.warn("No certificate generation parameters returned from LDAP; keeping existing/default settings");
				return;
			}
			Map<String, String> params = new HashMap<>(Util.processNameValuePairsAttr(commonAttrs, null,
					ATTR_ENCRYPTION_PARAMS, false));
			// Lifetimes are floored at the default. For example, an LDAP value of 0 yields 1 day,
			// while 7 yields 7 days.
			int validityDays = Math.max(
					CertificateDataFactory.getInt(params, NVP_CERT_LIFETIME),
					DEFAULT_ENCRYPTION_CERT_VALIDITY_DAYS);
			encryptionCertificateManager.setCertValidityPeriod(validityDays, TimeUnit.DAYS);

			// Parse certificate generation parameter attribute from LDAP
			params.clear();
			params.putAll(Util.processNameValuePairsAttr(commonAttrs, null,
					ATTR_CREDPARAMS, false));
			// The signing floor is 365, so an LDAP lifetime of 30 still gives 365 days, while 730
			// gives 730 days.
			validityDays = Math.max(
					CertificateDataFactory.getInt(params, NVP_CERT_LIFETIME),
					DEFAULT_SIGNING_CERT_VALIDITY_DAYS);
			signingCertificateManager.setCertValidityPeriod(validityDays, TimeUnit.DAYS);
		} catch (NamingException e) {
			log.error("Failed to retrieve certificate generation parameters from LDAP: {}", e.getMessage());
		}
	}
}
