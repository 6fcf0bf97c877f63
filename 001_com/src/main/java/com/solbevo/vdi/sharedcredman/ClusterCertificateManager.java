package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.certhandler.CertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterEncCertHandler;
import com.solbevo.vdi.ssl.CertificateManagerException;
import com.solbevo.vdi.ssl.CommonCertificateManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Manages X509 certificates for connection server cluster.
 */
public class ClusterCertificateManager extends CommonCertificateManager {

	private static final Logger log = Logger.getLogger(ClusterCertificateManager.class);

	private static final Thumbprint.Algorithm DEFAULT_THUMBPRINT_ALGORITHM = Thumbprint.Algorithm.SHA_256;

	private static final String ENCRYPTION_CERT_CANDIDATE_NAME = "vdm.enc";

	private static final String SIGNING_CERT_CANDIDATE_NAME = "vdm.ec";

	private static final ClusterEncCertHandler clusterEncHandler = CertificateHandlerRegistry.getInstance()
			.getHandler(ClusterEncCertHandler.class);

	/**
	 * Shared by every instance and reset by each constructor. If the guid lookup fails it keeps
	 * the previous value, or null if none was ever loaded.
	 */
	private static String clusterGuid;

	private final boolean isSigning;

	protected ClusterCertificateManager(int keySize, int validityDays, String friendlyName,
			String pendingCertFriendlyName, boolean isSigning) {
		super(DEFAULT_THUMBPRINT_ALGORITHM, "Solbevo Horizon Certificates", keySize, validityDays, friendlyName,
				pendingCertFriendlyName);
		// Re-read on every construction, so the most recently built manager decides the guid that
		// all instances use.
		initClusterGuid();
		this.isSigning = isSigning;
	}

	private static void initClusterGuid() {
		try {
			clusterGuid = SharedCredManager.getGuid();
		} catch (SharedCredException e) {
			log.error("Failed to get cluster guid: {}", e.getMessage());
			log.debug("Failed to get cluster guid", e);
		}
	}

	/**
	 * Refreshes the signing or encryption certificates of the cluster and, if
	 * certificates are managed automatically, purges invalid ones.
	 *
	 * @param name unused.
	 * @return always an empty {@link List}.
	 */
	@Override
	public List<Thumbprint> freshenCertificates(String name) {
		log.debug("Freshen cluster certificates when isSigning = {}", isSigning);
		try {
			if (isSigning) {
				tryRefreshingAndMarkingSigningCertCurrent(false);
			} else {
				tryRefreshingAndMarkingEncryptionCertCurrent();
			}

			if (!SslUtils.isNoManagedCertificate()) {
				log.trace("Purging main certificates.");
				log.trace("Advance days : {}", advanceDays);
				vaultInstance.purgeInvalidCertificates(certificateFriendlyName, keyStoreName, advanceDays);
			}
		} catch (KeyVaultException e) {
			log.warn("Failed to purge old current certificates: {}", e.getMessage());
			log.debug("Failed to purge old current certificates: ", e);
		}

		log.trace("Finished freshen certificates when isSigning = {}", isSigning);
		return Collections.emptyList();

	}

	/**
	 * Chooses the current and pending signing certificates and publishes them
	 * if they changed.
	 *
	 * 1) If the current certificate is about to expire, the pending one (or
	 * the latest expiry one) is promoted to current.
	 * 2) If the pending certificate is about to expire, the latest expiry one
	 * becomes pending.
	 * 3) If the chosen certificate needs rotation, a new one is created when
	 * certificates are managed automatically; otherwise an alert is logged.
	 *
	 * @param reKey whether this is called during rekey
	 */
	protected void tryRefreshingAndMarkingSigningCertCurrent(boolean reKey) {
		try {

			CertificateId currentCertificateIdToMatch = SharedCredManager.getSignCertId();

			CertificateId pendingCertificateIdToMatch = SharedCredManager.getSignPendingCertId();

			Triple<X509Certificate, X509Certificate, X509Certificate> triple = getCurrentAndLatestExpiryCert(
				currentCertificateIdToMatch, pendingCertificateIdToMatch);

			X509Certificate currentX509Certificate = triple.getLeft();

			X509Certificate pendingCertificate = triple.getMiddle();

			X509Certificate latestCertificate = triple.getRight();

			X509Certificate certToBePromotedCurrent = currentX509Certificate;
			X509Certificate certToBePromotedPending = pendingCertificate;

			// A null current certificate counts as needing change. The pending certificate moves
			// up to current and the latest one moves to pending, which may leave pending empty.
			// With no pending certificate, the latest one becomes current and pending stays empty.
			if (isCertNeedsChange(currentX509Certificate)) {
				if (pendingCertificate != null) {
					certToBePromotedCurrent = pendingCertificate;
					certToBePromotedPending = latestCertificate;
				} else if (latestCertificate != null) {
					certToBePromotedCurrent = latestCertificate;
				}
			} else if (isCertNeedsChange(pendingCertificate)) {
				if (latestCertificate != null) {
					certToBePromotedPending = latestCertificate;
				}
			}

			// The newer slot decides rotation: pending if one was chosen, otherwise current.
			X509Certificate certificateToConsiderToCreateNewCertificate = (certToBePromotedPending != null)
				? certToBePromotedPending : certToBePromotedCurrent;

			// An empty slot becomes CertificateId(null, null) so the equality checks below work
			// without null handling.
			CertificateId certIdForPromotedPending = (certToBePromotedPending == null) ? new CertificateId(null, null)
				: new CertificateId(certToBePromotedPending);
			CertificateId certIdForPromotedCurrent = (certToBePromotedCurrent == null) ? new CertificateId(null, null)
				: new CertificateId(certToBePromotedCurrent);

			if (isSigningCertNeedsRotation(certificateToConsiderToCreateNewCertificate)) {

				if (!SslUtils.isNoManagedCertificate()) {
					int validityPeriod = getAdjustedCertValidityPeriod();

					String logMsg;
					if (reKey) {
						logMsg = String.format(
								"No Signing certificate found during rekey. Generating new one with friendly name: %s, validity period: %d",
								certificateFriendlyName, validityPeriod);
					} else {
						logMsg = String.format(
								"No Long dated signing certificate found. Generating new one with friendly name: %s, validity period: %d",
								certificateFriendlyName, validityPeriod);
					}
					log.debug(logMsg);

					X509Certificate latestCertificateImported = SharedCredManager.getInstance()
							.createSigningCertificate(validityPeriod);

					SharedCredManager.getInstance().exportSigningCertificateData(latestCertificateImported, reKey);

					// The new certificate fills an empty slot, current first. If both slots are
					// filled, it is only exported and not marked.
					if (certToBePromotedCurrent == null) {
						certIdForPromotedCurrent = new CertificateId(latestCertificateImported);
					} else if (certToBePromotedPending == null) {
						certIdForPromotedPending = new CertificateId(latestCertificateImported);
					}
				} else {
					if (certificateToConsiderToCreateNewCertificate == null) {
						log.error(
								"Alert : No valid Signing Certificate with friendly name (vdm.ec) available in certificate store");
					} else {
						log.error("Alert: Signing certificate (vdm.ec) about to expire");
					}
				}

			}

			// Publishes only when either slot differs from the stored ids. This avoids needless
			// updates on each freshen.
			if (!SharedCredManager.getCertificateId().equals(certIdForPromotedCurrent)
				|| !SharedCredManager.getSignPendingCertId().equals(certIdForPromotedPending)) {
				SharedCredManager.getInstance().updateCurrentSigningCertificate(certIdForPromotedCurrent,
						certIdForPromotedPending);
			}

		} catch (SharedCredException | KeyVaultException e) {
			log.error("Failed to mark Signing Certificate Current {}", e);
		}

	}

	/**
	 * Finds the current, the pending and the latest expiry signing
	 * certificates. The latest expiry certificate is the one having cluster
	 * guid and the cluster certificate EKU.
	 *
	 * @param currentCertificateIdToMatch CertificateId which is matching with signing certificate
	 * @param pendingCertificateIdToMatch CertificateId which is matching with signing pending certificate
	 * @return the current, pending and latest expiry certificates; each may be
	 *         null, and the latest is null if it equals the current or pending one
	 * @throws SharedCredException
	 */
	private Triple<X509Certificate, X509Certificate, X509Certificate> getCurrentAndLatestExpiryCert(
			CertificateId currentCertificateIdToMatch, CertificateId pendingCertificateIdToMatch)
			throws KeyVaultException, SharedCredException {

		X509Certificate currentCert = null;

		X509Certificate pendingCert = null;

		X509Certificate latestCert = null;

		try {
			X509Certificate[] latestExpiryCert = (X509Certificate[]) vaultInstance.getCertificateChain(
				certificateFriendlyName, keyStoreName, clusterGuid, CertificateHandler.EKU_CLUSTER_CERT,
				KeyVault.ChainSelectionMode.LatestExpiry);

			// Element 0 is the end-entity certificate. If no chain is found, there is simply no
			// latest certificate.
			latestCert = latestExpiryCert[0];
		} catch (KeyVaultException e) {
			// No latest expiry certificate available
		}
		// Candidates are looked up by the fixed signing name, not by certificateFriendlyName.
		Certificate[] certs = vaultInstance.getEndEntityCertificates(SIGNING_CERT_CANDIDATE_NAME,
				"Solbevo Horizon Certificates");

		for (Certificate cert : certs) {
			X509Certificate x509Certificate = (X509Certificate) cert;
			CertificateId x509CertificateCertID = new CertificateId(x509Certificate);
			if (x509CertificateCertID.equals(currentCertificateIdToMatch)) {
				currentCert = x509Certificate;
			} else if (x509CertificateCertID.equals(pendingCertificateIdToMatch)) {
				pendingCert = x509Certificate;
			}

			// if we found both certificates then break out
			if ((currentCert != null) && (pendingCert != null)) {
				break;
			}
		}

		// The latest certificate is dropped when it equals the current or pending one. This stops
		// the caller from putting the same certificate in both slots.
		return Triple.of(currentCert, pendingCert,
			((latestCert == null) || latestCert.equals(currentCert) || latestCert.equals(pendingCert)) ? null
				: latestCert);
	}

	/**
	 * Checks whether a new signing certificate has to be created. A self
	 * signed certificate whose subject lacks the cluster guid is removed.
	 *
	 * @param x509Certificate certificate to check, may be null
	 * @return true if the certificate is missing, about to expire or removed
	 */
	private boolean isSigningCertNeedsRotation(X509Certificate x509Certificate)
			throws SharedCredException, KeyVaultException {
		if (x509Certificate == null) {
			return true;
		}
		// Rotation starts earlier than isCertNeedsChange by one extra
		// getNumberOfHoursForMakingCurrent period. With advanceDays 30 and 24 hours, a new
		// certificate is made when 32 days remain. The current one is only replaced at 31 days.
		long certToBeRenewedBeforeExpiry = x509Certificate.getNotAfter().getTime()
				- TimeUnit.DAYS.toMillis(advanceDays)
				- TimeUnit.HOURS.toMillis(SharedCredManager.getNumberOfHoursForMakingCurrent() * 2L);

		if (Instant.now().toEpochMilli() >= certToBeRenewedBeforeExpiry) {
			return true;
		}

		// Side effect: in managed mode, a self-signed certificate without the guid in its subject
		// is deleted from the vault.
		if (!SslUtils.isNoManagedCertificate() && SharedCredManager.isSelfSignedCertificate(x509Certificate)) {
			String subj = x509Certificate.getSubjectX500Principal().getName("RFC1779");
			// containsIgnoreCase returns false for a null guid. So if the guid never loaded, every
			// self-signed candidate is removed.
			if (!StringUtils.containsIgnoreCase(subj, clusterGuid)) {
				CertificateId id = new CertificateId(x509Certificate);
				log.warn("Signing Certificate {}: wrong subject: '{}'", id, subj);
				vaultInstance.removeCertificate(x509Certificate, keyStoreName);
				return true;
			}
		}

		return false;
	}

	private boolean isCertNeedsChange(X509Certificate x509Certificate) throws SharedCredException {

		if (x509Certificate == null) {
			return true;
		}

		int numberOfHoursForMarkingSigningCertCurrent = SharedCredManager.getNumberOfHoursForMakingCurrent();

		// For example, with advanceDays 30 and 24 hours, a certificate needs change once it
		// expires within 31 days from now.
		return x509Certificate.getNotAfter().getTime() <= (Instant.now().toEpochMilli()
				+ TimeUnit.DAYS.toMillis(advanceDays)
				+ TimeUnit.HOURS.toMillis(numberOfHoursForMarkingSigningCertCurrent));

	}

	/**
	 * Process the signing certificate upon rekey. Removes the current
	 * certificate and then refreshes and marks a signing certificate current,
	 * creating a new one if needed.
	 */
	public void handleRekeyForSigningCertificate() {
		try {
			SharedCredManager.resetRekeyNode(true);
			SharedCredManager.setCertificateLifetime(true, getCertValidityPeriod());

			X509Certificate currentCert = SharedCredManager.getSigningCertificate();
			if (currentCert != null) {
				CertificateId certID = new CertificateId(currentCert);

				try {
					SharedCredManager.getInstance().removeCertificate(currentCert);
					log.debug("Rekey action, removed current signing certificate : {}", certID);
				} catch (Exception e) {
					log.debug("Exception while removing the current Signing Certificate: {}", certID, e);
					// The stored current id is left unchanged, and no replacement is attempted.
					return;
				}
			}

			// reKey true only changes the log text and the export flag.
			tryRefreshingAndMarkingSigningCertCurrent(true);

		} catch (SharedCredException | KeyVaultException e) {
			log.error("Failed to handle rekey for signing certificate: {}", e.getMessage());
		}
	}

	private void tryRefreshingAndMarkingEncryptionCertCurrent() {
		try {

			// A certificate is promoted only when every server reports the same certificate id.
			// Otherwise the current one stays.
			Pair<Boolean, CertificateId> pair = clusterEncHandler.checkAllServersHaveSameCertId();

			if (pair.getKey()) {
				CertificateId certID = pair.getValue();
				X509Certificate x509Certificate = SharedCredManager.getEncryptionCert(certID);
				if (x509Certificate != null) {
					if (!certID.equals(SharedCredManager.getEncCertificateId())) {
						SharedCredManager.getInstance().updateCurrentEncryptionCertificate(x509Certificate);
					}
				}
			} else {
				log.debug(
						"Failed to mark the Encryption certificate as current as the connection servers in the pod has not imported the same certificate");
			}

			// Runs even when the servers disagree, so new certificates can still be created and
			// spread.
			if (!SslUtils.isNoManagedCertificate()) {
				refreshEncryptionCertificates();
			}

		} catch (SharedCredException | KeyVaultException e) {
			log.error("Failed to mark Encryption Certificate Current: {}", e.getMessage());

		} catch (CertificateManagerException e) {
			String errorMsg = String.format("Failed to refresh encryption certificate: %s", e.getMessage());
			log.debug(errorMsg, e);
		}
	}

	/**
	 * Process the Encryption certificate upon rekey. Removes the current
	 * certificate, then promotes an available certificate or, if certificates
	 * are managed automatically, creates a new one, and marks it current.
	 */
	public void handleRekeyForEncryptionCertificate() {
		try {
			SharedCredManager.resetRekeyNode(false);
			SharedCredManager.setCertificateLifetime(false, getCertValidityPeriod());
			CertificateId encCertificateId = clusterEncHandler.getCurrentCertId();
			// Stays null when there is no current certificate. promoteFromAvailableCerts then
			// returns null, so a new certificate is created in managed mode.
			Date currentCertExpiry = null;
			if (encCertificateId != null) {
				//If the current certificate is valid. Get the current certificate's expiry as the minimum
				// expiry for new certificate to be used during rekey
				X509Certificate currentCert = SharedCredManager.getEncryptionCert(encCertificateId);
				if (currentCert != null) {
					currentCertExpiry = currentCert.getNotAfter();
					try {
						SharedCredManager.getInstance().removeCertificate(currentCert);
						log.debug("Rekey action, removed current encryption certificate : {}",
							new CertificateId(currentCert));
					} catch (Exception e) {
						log.debug("Exception while removing the current Encryption Certificate", e);
						// Aborts the rekey. The removed certificate's successor is never chosen.
						return;
					}
				}
			}

			X509Certificate rekeyedCertificate = promoteFromAvailableCerts(currentCertExpiry);

			if (null != rekeyedCertificate) {
				CertificateId certIDToUpdate = new CertificateId(rekeyedCertificate);
				// Only a promoted certificate updates the server certificate parameters. A newly
				// created one skips this step.
				clusterEncHandler.updateServerCertParams(certIDToUpdate);
			} else {

				if (!SslUtils.isNoManagedCertificate()) {
					int validityPeriod = getAdjustedCertValidityPeriod();
					log.debug(
							"No Encryption certificate found during rekey. Generating new one with friendly name: {}, validity period: {}",
							certificateFriendlyName, validityPeriod);
					try {
						rekeyedCertificate = SharedCredManager.getInstance()
								.createEncryptionCertificate(validityPeriod);
					} catch (SharedCredException e) {
						log.error("Failed to create / export encryption certificate during rekey: {}", e.getMessage());
						log.debug("Failed to create / export encryption certificate during rekey", e);
					}
				} else {
					log.debug(
							"No Encryption certificate found during rekey and auto-management of certificates is disabled. Not generating new certificate");
				}
			}

			if (null != rekeyedCertificate) {
				// Save the new rekeyed certificate
				SharedCredManager.getInstance().exportEncryptionCertificateData(rekeyedCertificate, true);
				SharedCredManager.getInstance().updateCurrentEncryptionCertificate(rekeyedCertificate);
			}
		} catch (SharedCredException | KeyVaultException e) {
			log.error("Failed to handle rekey for encryption certificate: {}", e.getMessage());
		} catch (NamingException e) {
			log.error("Failed to handle rekey for encryption certificate due to LDAP error: {}", e.getMessage());
		}
	}

	/**
	 * Picks the available encryption certificate with the furthest start date,
	 * if it expires after the removed current certificate.
	 *
	 * @param currentCertExpiry expiry of the removed current certificate, may be null
	 * @return the certificate to use for rekey, or null if none fits
	 */
	private X509Certificate promoteFromAvailableCerts(Date currentCertExpiry) {
		X509Certificate[] certs = null;
		try {
			certs = (X509Certificate[]) vaultInstance.getEndEntityCertificates(ENCRYPTION_CERT_CANDIDATE_NAME,
					"Solbevo Horizon Certificates");
		} catch (KeyVaultException ex) {
			log.debug("No encryption certificates found during rekey");
		}

		if (null != certs && certs.length > 0) {
			// Sorted newest start first. Only certs[0] is considered, so if it does not outlive
			// the removed certificate, none is chosen, even if another would.
			Arrays.sort(certs, Comparator.comparing(X509Certificate::getNotBefore).reversed());
			// Must expire strictly after the removed certificate.
			if (null != currentCertExpiry && certs[0].getNotAfter().after(currentCertExpiry)) {
				X509Certificate rekeyedCertificate = certs[0];
				log.debug("Picking the furthest start encryption certificate during rekey: {}",
					new CertificateId(rekeyedCertificate));
				return rekeyedCertificate;
			}
		}

		log.debug("No valid encryption certificate found to promote during rekey");
		return null;
	}

	/**
	 * Refreshes the encryption certificates in the vault. If no certificate
	 * has more than half of its lifetime plus the advance days remaining, a
	 * new encryption certificate is created and exported.
	 * @throws CertificateManagerException
	 */
	private void refreshEncryptionCertificates() throws CertificateManagerException {

		boolean foundLongCert = false;

		try {
			SharedCredManager sharedCredManager = SharedCredManager.getInstance();

			X509Certificate[] certs = (X509Certificate[]) vaultInstance.getEndEntityCertificates(certificateFriendlyName,
					keyStoreName, sharedCredManager.encCertSubjectName(), null);

			log.trace("Found {} encryption certificates in the vault for friendly name: {}", certs.length,
					certificateFriendlyName);
			for (X509Certificate cert : certs) {
				// For example, take a 365-day certificate with advanceDays 30. It counts as long
				// only while more than 212.5 days remain, that is, until about 152.5 days after it
				// starts.
				long halfLifetime = (cert.getNotAfter().getTime() -
					cert.getNotBefore().getTime()) / 2;
				long remainingDuration = cert.getNotAfter().getTime() -
					Instant.now().toEpochMilli();
				long advanceMillis = TimeUnit.DAYS.toMillis(advanceDays);
				if (remainingDuration > halfLifetime + advanceMillis) {
					foundLongCert = true;
					break;
				}
			}

			// An empty vault also leads to creation.
			if (!foundLongCert) {
				int validityPeriod = getAdjustedCertValidityPeriod();
				log.debug(
						"No Long dated encryption certificate found. Generating new one with friendly name: {}, validity period: {}",
						certificateFriendlyName, validityPeriod);

				X509Certificate newEncCert = SharedCredManager.getInstance().createEncryptionCertificate(validityPeriod);
				SharedCredManager.getInstance().exportEncryptionCertificateData(newEncCert, false);
			}
		} catch (KeyVaultException | SharedCredException e) {
			throw new CertificateManagerException("Failed to freshen encryption certificate: " + e.getMessage(), e);
		}
	}

}
