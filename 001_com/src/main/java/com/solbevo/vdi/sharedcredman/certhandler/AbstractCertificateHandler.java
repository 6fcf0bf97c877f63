/*
 * Keeps a node's certificate store, reached through a shared key vault, in step with certificate
 * data held in LDAP. `initialize` and `reconfigure` both count the usable certificates in the
 * store under the candidate and preferred friendly names, removing unusable ones along the way.
 * From those counts and the LDAP data they pick a `CredAction`, apply it to the store (import,
 * rename or create), and for export actions hand the result to the subclass's
 * `exportCertificatesFromCertStoreToLDAP`. `setCertificateDescriptor` must be called before either
 * entry point, because nearly every method reads the descriptor's names, subject and EKUs. The
 * current `certData` is shared state: `reconfigure` swaps it, and the certificate counts read its
 * cluster GUID and SAN index.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDescriptor;

import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractCertificateHandler<T extends CertificateData> implements CertificateHandler<T> {

    private static final Logger log = Logger.getLogger(AbstractCertificateHandler.class);

    /**
     * Fixed store name used only by the static `removeCertificate` and `getCertStoreName`;
     * instance methods use `certificateDescriptor.certStoreName` instead.
     */
    protected static final String CERT_STORE_NAME = "Solbevo Horizon Certificates";

    /**
     * Master key name used by `getMasterSecret` when the protection level is below 2 or when no
     * CMS generation is agreed.
     */
    private static final KeyName KEY_MASTER_LEGACY = new KeyName.Constant("SECURITYMGRSSO");
    /**
     * Hash algorithm passed with the master secret to `exportCertificates`.
     */
    private static final KeyVault.HashAlgorithm KEY_ALGORITHM = KeyVault.HashAlgorithm.SHA384;
    /**
     * Iteration count for the export protection, 10 * 1024 = 10240.
     */
    private static final int KEY_ITERATIONS = 10 * 1024;

    /**
	 * Key vault
	 */
	protected static final KeyVault kv = new NativeKeyVault();
    /**
     * Actions which export to LDAP
     */
    protected static final List<CredAction> EXPORT_ACTIONS = Arrays.asList(CredAction.EXPORT, CredAction.EXPORT_PREFERRED, CredAction.CREATE_CERTIFICATE, CredAction.CREATE_CERTIFICATE_BY_SCHEDULER, CredAction.RESET_REKEY);

    protected String dn;

    /**
     * This node's computer name, set by `initialize`; it is compared with the LDAP rekey node and
     * passed to `triggerRekey`, so it is null until `initialize` runs.
     */
    protected String self;

    /**
     * Last seen no-managed-certificate setting; `reconfigure` forces an export when it differs
     * from the live value, and `fetchCertificate` uses it to choose its error text.
     */
    protected boolean cacheNoManagedCert = false;

    /**
     * Last LDAP certificate data applied; volatile because `reconfigure` replaces it while other
     * threads may read it through `getCount`.
     */
    private volatile T certData;

    /**
     * Of these actions, only IMPORT, EXPORT_PREFERRED and CREATE_CERTIFICATE change the store in
     * `applyCertStoreUpdate`, and only members of `EXPORT_ACTIONS` lead to an export;
     * CREATE_CERTIFICATE_REKEY does neither here and only reaches `triggerTaskOnRekey`.
     */
    public enum CredAction {
        IMPORT,
        EXPORT,
        EXPORT_PREFERRED,
        CREATE_CERTIFICATE,
        CREATE_CERTIFICATE_REKEY,
        CREATE_CERTIFICATE_BY_SCHEDULER,
        RESET_REKEY,
        PROMOTE_PENDING_TO_CURRENT,
        NO_ACTION
    }

    public enum CertDeleteAction {
        MARKED_FOR_DELETE,
        RECOVER
    }

    // Do not initialize this field.
    protected volatile CertificateDescriptor certificateDescriptor;

    /**
     * LDAP access for certificate ids and the rekey flag; the methods below delegate to it
     * unchanged.
     */
    final CertLdapHandler certLdapHandler;

    protected AbstractCertificateHandler(final CertLdapHandler certLdapHandler) {
        // A null handler fails here at construction rather than later, on the first delegated
        // call.
        this.certLdapHandler = Objects.requireNonNull(certLdapHandler, "CertLdapHandler must not be null");
    }

    public CertificateId getCurrentCertId() throws NamingException {
        return certLdapHandler.getCurrentCertId();
    }

    public void updateServerCertParams(CertificateId certId) throws NamingException {
        certLdapHandler.updateServerCertParams(certId);
    }

    public CertificateId getServerCertId() throws NamingException {
        return certLdapHandler.getServerCertId();
    }

    public Set<CertificateId> getAllServerCertIds() throws NamingException {
        return certLdapHandler.getAllServerCertIds();
    }

    public Pair<Boolean, CertificateId> checkAllServersHaveSameCertId() {
        return certLdapHandler.checkAllServersHaveSameCertId();
    }

    public void resetCurrentCertId() throws NamingException {
        certLdapHandler.resetCurrentCertId();
    }

    public void resetServerCertId() throws NamingException {
        certLdapHandler.resetServerCertId();
    }

    public void promoteCertIdAsCurrent(CertificateId certId) throws NamingException {
        certLdapHandler.promoteCertIdAsCurrent(certId);
    }
    /**
     * Initialise
     *
     * @throws SharedCredException
     */
    @Override
    public void initialize(T certData) throws SharedCredException {
        log.debug("Initialising");
        self = WinAuthUtils.getNetBIOSComputerName();

        cacheNoManagedCert = SslUtils.isNoManagedCertificate();

        this.certData = certData;

        // Reads `certificateDescriptor` and the `certData` set just above, so both must be in
        // place; as a side effect, the count also deletes unusable certificates from the store.
        Pair<Integer, Integer> certCandidateCounts = getCertificateCounts();

        // act on the containers
        final CredAction certAction = evaluateInitAction(certData, certCandidateCounts);
        log.debug("Initialise action for {}: {}", certificateDescriptor.certCandidateFriendlyName, certAction);

        // Changes the store according to the action and returns the certificate that was renamed
        // or created, or the number imported from LDAP.
        CertStoreUpdate certStoreUpdateResult = applyCertStoreUpdate(certData, certAction);

        // Counted again so the log reports the store total after the update.
        certCandidateCounts = getCertificateCounts();

        log.debug("Imported {} certificates from LDAP, total={}", certStoreUpdateResult.certCount(), certCandidateCounts.getLeft());

        // IMPORT and NO_ACTION stop here; for EXPORT the certificate passed on is null because
        // `applyCertStoreUpdate` leaves the store untouched.
        if (EXPORT_ACTIONS.contains(certAction)) {
            exportCertificatesFromCertStoreToLDAP(certStoreUpdateResult.cert(), certAction);
        }
    }

    /**
     * Picks the start-up action from (candidate, preferred) counts and the LDAP blob length. For
     * example: (0,0) with an empty blob gives CREATE_CERTIFICATE when managed, else NO_ACTION;
     * (2,1) gives EXPORT_PREFERRED whatever LDAP holds; (2,0) with a non-empty blob gives IMPORT;
     * (2,0) with an empty blob gives EXPORT.
     */
    protected CredAction evaluateInitAction(T certData, Pair<Integer, Integer> certCandidatePreferredCounts) {

        log.debug("Evaluating certificate state");

        final int candidateCerts = certCandidatePreferredCounts.getLeft();
        final int preferredCerts = certCandidatePreferredCounts.getRight();

        // Any preferred certificate counts as a usable container, even when there are no
        // candidates.
        boolean newCert = preferredCerts > 0;
        boolean containerOk = newCert || candidateCerts > 0;
        boolean ldapOk = certData.certLength() > 0;

        if (!containerOk && !ldapOk) {
            if (!certData.shouldManageCerts()) {
                // Certificate not auto-managed and missing or invalid, action required
                log.error("ACTION REQUIRED: Certificate not auto-managed and missing or invalid");
                return CredAction.NO_ACTION;
            }

            // Scenario 1. No credential in container or LDAP, and auto managed
            log.debug("Scenario 1 - initialise certificate");
            return CredAction.CREATE_CERTIFICATE;
        } else if (newCert) {
            // Scenario 2. New certificate, export it
            log.debug("Scenario 2 - use container as primary source with preferred cert");
            return CredAction.EXPORT_PREFERRED;
        } else if (ldapOk) {
            // Scenario 3. LDAP certificate is valid
            log.debug("Scenario 3 - use LDAP as primary source");
            return CredAction.IMPORT;
        } else {
            // Scenario 4. LDAP certificate is invalid and export it
            log.debug("Scenario 4 - use container as primary source");
            return CredAction.EXPORT;
        }
    }

    @Override
    public synchronized void reconfigure(T newCertData) throws SharedCredException {

        // Whenever the no-managed certificate setting changes, we must export. Cache the current setting here
        boolean doExport = false;
        boolean forceExport = false;

        // A flip of the no-managed setting forces an export even when the LDAP data is unchanged.
        if (cacheNoManagedCert != SslUtils.isNoManagedCertificate()) {
            cacheNoManagedCert = SslUtils.isNoManagedCertificate();
            log.debug("Forcing export on change of NoManaged flag");
            forceExport = true;
        }

        // Hook that receives the old and new data before any comparison or store change.
        preReconfigure(certData, newCertData);

        // Defaults for a forced export without LDAP changes: a null certificate and a null action
        // are passed to the export.
        CertStoreUpdate certStoreUpdateResult = new CertStoreUpdate(null, 0);
        CredAction certAction = null;
        // Relies on `CertificateData.equals`; when it reports equal, no store work is done and
        // only the forced export and the rekey hook run.
        if (!newCertData.equals(certData)) {
            log.trace("LDAP attributes have changed");

            // Count certificates in the cert store
            Pair<Integer, Integer> certCandidateCounts = getCertificateCounts();

            // Uses the old `certData` so the new blob can be compared against what was last
            // applied.
            certAction = evaluateReconfigureAction(certData, newCertData, certCandidateCounts.getRight());

            // Called while `certData` still holds the old value, so the hook sees both versions.
            assureCertLifetime(certData, newCertData);

            // Swapped before the store update so the import reads the new blob and later counts
            // use the new cluster GUID and SAN index.
            certData = newCertData;

            log.debug("Reconfigure action for {}: {}", certificateDescriptor.certCandidateFriendlyName, certAction);

            certStoreUpdateResult = applyCertStoreUpdate(certData, certAction);

            certCandidateCounts = getCertificateCounts();
            log.debug("Imported {} {} certificates LDAP, total={}", certStoreUpdateResult.certCount(), certificateDescriptor.certCandidateFriendlyName, certCandidateCounts.getLeft());

            if (certAction == CredAction.RESET_REKEY) {
                // Clears the rekey request in LDAP so that an unmanaged node does not meet the
                // same request on every reconfigure.
                resetRekey();
            }

            if (EXPORT_ACTIONS.contains(certAction)) {
                doExport = true;
            }
        }

        if (doExport || forceExport) {
            log.debug("Exporting {} certificates", certificateDescriptor.certCandidateFriendlyName);
            exportCertificatesFromCertStoreToLDAP(certStoreUpdateResult.cert(), certAction);
        }

        // Runs on every reconfigure, with a null action when the LDAP data was unchanged.
        triggerTaskOnRekey(certAction, newCertData.getRekeyNode());
    }


    /**
     * Decides what a change in LDAP data means. A new non-null blob always wins as IMPORT. Without
     * the rekey flag nothing happens. With it, a preferred certificate in the store gives
     * EXPORT_PREFERRED. Otherwise a rekey naming this node gives CREATE_CERTIFICATE_REKEY when
     * managed, or RESET_REKEY when not. A rekey naming another node gives NO_ACTION. The
     * EXPORT_PREFERRED and RESET_REKEY branches also clear the rekey flag on `newCertData` itself.
     */
    protected CredAction evaluateReconfigureAction(T oldCertData, T newCertData, int preferredCertCount) {

        log.debug("Re-evaluating {} certificate state", certificateDescriptor.certCandidateFriendlyName);

        // .. Check LDAP has changed
        byte[] blob = newCertData.getCertificates();

        // A null blob never counts as new, so removing the certificates from LDAP does not clear
        // the store.
        boolean newBlob = blob != null && !Arrays.equals(blob, oldCertData.getCertificates());
        if (newBlob) {
            // Scenario 1.. new LDAP certificate values
            log.debug("Reconfiguring from LDAP");
            return CredAction.IMPORT;
        } else if (!newCertData.isRekey()) {
            return CredAction.NO_ACTION;
        } else {

            boolean newCert = preferredCertCount > 0;
            if (newCert) {

                // Scenario 2.. new preferred certificate in the cert store
                log.debug("Rekeying from provided {} certificate", certificateDescriptor.certCandidateFriendlyName);

                newCertData.resetRekey();
                return CredAction.EXPORT_PREFERRED;
            } else if (newCertData.isRekey() && self.equalsIgnoreCase(newCertData.getRekeyNode())) {

                // Scenario 3. Rekey triggered on THIS node .. but not configured for auto-management
                if (!newCertData.shouldManageCerts()) {
                    newCertData.resetRekey();
                    // Rekey has been requested but auto-managed is off, action required
                    log.warn("Certificate not auto-managed, ignoring regeneration request");
                    return CredAction.RESET_REKEY;
                }

                return CredAction.CREATE_CERTIFICATE_REKEY;
            }
        }
        return CredAction.NO_ACTION;
    }

    /**
     * Applies only the store-side part of an action; any other action returns a null certificate
     * and a zero count.
     */
    private CertStoreUpdate applyCertStoreUpdate(T certData, CredAction certAction) throws SharedCredException {
        X509Certificate cert = null;
        int certCount = 0;

        String certCandidateFriendlyName = certificateDescriptor.certCandidateFriendlyName;
        String certDeletedFriendlyName = certificateDescriptor.certDeletedFriendlyName;
        String certStoreName = certificateDescriptor.certStoreName;

        switch (certAction) {
            case IMPORT:
            {
                //Remember which certificates are currently marked as deleted
                //We then clear all certificates by name certCandidateFriendlyName and certDeletedFriendlyName
                //Finally, We import certificates and then mark the remembered certificates as deleted again
                List<CertificateId> certsMarkedDeleted = getDeletedCertIds(certDeletedFriendlyName, certStoreName);
                clearCredentials(certCandidateFriendlyName, certDeletedFriendlyName, certStoreName);
                certCount = importCertificatesFromLDAPToCertStore(certData.getCertificates());
                if(!certsMarkedDeleted.isEmpty()) {
                    markCertsAsDeletedInStore(certsMarkedDeleted, certCandidateFriendlyName, certDeletedFriendlyName, certStoreName);
                }

                break;
            }
            case EXPORT_PREFERRED: {
                // Moves the preferred certificate under the candidate name; the caller exports it.
                cert = renamePreferredCertificateInCertStore();
                break;
            }
            case CREATE_CERTIFICATE: {
                // Creates a self-signed certificate whose validity comes from the LDAP data's
                // lifetime.
                cert = createCertificateInCertStore(certData.getCertLifetime());
                break;
            }
            default:
                break;
        }

        return new CertStoreUpdate(cert, certCount);
    }

    /**
     * Result of a store update: the renamed or created certificate (else null) and the import
     * count (else 0).
     */
    private record CertStoreUpdate(X509Certificate cert, int certCount) {
    }

    /**
     * Hook for subclasses; it is called at the end of every `reconfigure`.
     */
    protected void triggerTaskOnRekey(CredAction certAction, String rekeyNode) {

    }

    // failsafe rekey in order to prevent loop if automatic certificate management switched off
    protected void resetRekey() {
        try {
            certLdapHandler.removeRekey();
        } catch (NamingException e) {
            log.warn("Error in resetting rekey node when automatic certificate management is disabled");
        }
    }

    protected void preReconfigure(T oldCertData, T newCertData) {
    }

    /**
     * Called by `initialize` and `reconfigure` for export actions and forced exports; `cert` and
     * `certAction` may be null on a forced export.
     */
    public abstract void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction certAction) throws SharedCredException;

    protected abstract String[] getCertEKUs();

	/**
	 * Exports the candidate certificates that match the descriptor's subject and EKUs, protected
	 * with the master secret chosen by `getMasterSecret`, SHA-384 and 10240 iterations.
	 */
	protected byte[] getExportCertificates() throws KeyVaultException {
		return kv.exportCertificates(
				certificateDescriptor.certCandidateFriendlyName,
                certificateDescriptor.certStoreName,
				certificateDescriptor.certSubjectName,
                certificateDescriptor.certEKUS,
				getMasterSecret(),
				KEY_ALGORITHM,
				KEY_ITERATIONS);
	}

	/**
	 * Chooses the key protecting exports. At protection level 0 or 1, and at level 2 or more when
	 * the CMS generation is 0 or below, the legacy constant is used. Otherwise it is the shared
	 * "CMS" key of that generation, so generation 3 gives the "CMS" name with gen 3.
	 */
	private KeyName getMasterSecret() {

		if (SecurityManagerUtil.getProtectionLevel() < 2) {
			return KEY_MASTER_LEGACY;
		}

		final int gen = SecurityManagerUtil.getCmsGeneration();

		if (gen < 1) {
			log.warn("No CMS generation consensus");
			return KEY_MASTER_LEGACY;
		}

		KeyName name = new KeyName(KeyVault.NameSpace.SHARED, "CMS");
		name.setGen(gen);
		return name;
	}

    protected X509Certificate renamePreferredCertificateInCertStore() throws SharedCredException {
        // When several chains match, the one whose certificate starts earliest is chosen, and
        // index 0 of that chain is taken as the certificate to rename.
        final X509Certificate cert = fetchCertificate(certificateDescriptor.certPreferredFriendlyName, KeyVault.ChainSelectionMode.EarliestStart);
		try {
			kv.setFriendlyName(cert, certificateDescriptor.certStoreName, certificateDescriptor.certCandidateFriendlyName);
			return cert;
		} catch (KeyVaultException kve) {
			throw new SharedCredException(kve);
		}
    }

    protected X509Certificate createCertificateInCertStore(int validity) throws SharedCredException {
		try {
            // The descriptor supplies the DN, RSA key length, friendly name and store; the
            // signature algorithm comes from `SslUtils`.
            return (X509Certificate) kv.addSelfSignedCertificate(certificateDescriptor.certDN, SslUtils.getCertificateSignatureAlgorithm(), certificateDescriptor.rsaKeyLength, validity, certificateDescriptor.certCandidateFriendlyName, certificateDescriptor.certStoreName, false);
		} catch (KeyVaultException kve) {
			throw new SharedCredException(kve);
		}
	}

    /**
     * Must be called before `initialize`; most methods dereference this descriptor without a null
     * check.
     */
    public void setCertificateDescriptor(CertificateDescriptor certificateDescriptor) {
        this.certificateDescriptor = certificateDescriptor;
    }

    /**
     * Get the number of certificates in the certificate store with the same certCandidateFriendlyName and certPreferredFriendlyName.
	 * Remove the invalid certificates.
     *
     * @return a pair where the left is the count of certCandidateFriendlyName certificates and the right is the count of certPreferredFriendlyName certificates
     * @throws SharedCredException
	 *
     */
    private Pair<Integer, Integer> getCertificateCounts() throws SharedCredException {

        // Unusable certificates are collected here and removed from the store below.
        Set<X509Certificate> unusableCerts = new HashSet<>();
        String certFriendlyName = certificateDescriptor.certCandidateFriendlyName;
        String certPreferredFriendlyName = certificateDescriptor.certPreferredFriendlyName;
        String certStoreName = certificateDescriptor.certStoreName;
        final int candidateCerts = getCount(certFriendlyName, null, unusableCerts, true);

        final int preferredCerts = getCount(certPreferredFriendlyName, null, unusableCerts, true);

        // Clean up the unusable certificates
        for (X509Certificate cert : unusableCerts) {
            CertificateId certificateId = new CertificateId(cert);
            try {
                kv.removeCertificate(cert, certStoreName);
                log.info("Removed unusable certificate " + certificateId);
            } catch (KeyVaultException kve) {
                log.warn("Cannot remove unusable certificate " + certificateId + ": "
                        + kve.getMessage());
            }
        }

        log.trace("Candidate certs: {}, Preferred certs: {}", candidateCerts, preferredCerts);
        return Pair.of(candidateCerts, preferredCerts);
    }

    /**
	 * Count usable certificates; self-signed certificates must have the
	 * cluster GUID in their host name and every certificate needs a loadable private key.
     *
     * @param alias           Friendly name
     * @param usableCerts     populated with valid certificates
     * @param unusableCerts   populated with invalid certificates
     * @param includeSelfSigned True to include self-signed certificates, false to exclude them
     * @return int count of usable certs matching friendly name
     * @throws SharedCredException
     */
    protected int getCount(String alias,
                         Set<X509Certificate> usableCerts,
                         Set<X509Certificate> unusableCerts,
                         boolean includeSelfSigned) throws SharedCredException {
        int count = 0;
        String subjectName = certificateDescriptor.certSubjectName;
        String clusterGUID = certData.getClusterGuid();
        String store = certificateDescriptor.certStoreName;
        int sanIndex = certData.getSanIndex();
        String[] intendedUse = certificateDescriptor.certEKUS;

        try {
            // Invalid certificates under this alias are purged from the store before counting, so
            // they never reach the loop.
            kv.purgeInvalidCertificates(alias, store);

            // Only end-entity certificates matching the descriptor's subject and EKUs are counted.
            for (Certificate certificate : kv.getEndEntityCertificates(alias, store, subjectName, intendedUse)) {
                X509Certificate cert = (X509Certificate) certificate;
				// Check for valid certificate
				String subj = kv.getCertificateHost(cert, store, sanIndex);
				// A skipped certificate is neither counted nor added to `usableCerts`, whatever
				// the reason for the skip.
				if (isInvalidSelfSignedCert(clusterGUID, unusableCerts, includeSelfSigned, cert, subj)) {
                    continue;
                }

                if (isPrivateKeyLoadable(store, usableCerts, unusableCerts, cert)) {
                    count++;
                }
            }

        } catch (KeyVaultException | NoSuchAlgorithmException e) {
            throw new SharedCredException(e);
        }

        log.trace("Certificate's with friendlyName: {} & subjectName: {}, count = {}", alias, subjectName, count);
        return count;
    }

    /**
     * Returns true when a self-signed certificate must be skipped. Certificates that are not
     * self-signed always return false. When self-signed certificates are excluded, the certificate
     * is skipped without being marked unusable. When they are included, one whose host does not
     * contain the cluster GUID (case-insensitively) is marked unusable and skipped.
     */
    private static boolean isInvalidSelfSignedCert(String clusterGUID, Set<X509Certificate> unusableCerts, boolean includeSelfSigned, X509Certificate cert, String subj) {

        if (isSelfSigned(cert)) {
            if (!includeSelfSigned) {
                return true;
            }

            CertificateId id = new CertificateId(cert);
			// Commons Lang's `contains` returns false when either argument is null, so a missing
			// host or GUID marks a self-signed certificate unusable.
			if (!Strings.CI.contains(subj, clusterGUID)) {
				log.warn("Self signed Certificate {}: wrong subject: '{}'", id, subj);
				if (unusableCerts != null) {
					unusableCerts.add(cert);
				}
				return true;
			}
		}
		return false;
	}

    /**
     * Only an `UnrecoverableKeyException` marks the certificate unusable; other key vault or
     * algorithm failures propagate and abort the whole count in `getCount`.
     */
    private static boolean isPrivateKeyLoadable(String store, Set<X509Certificate> usableCerts, Set<X509Certificate> unusableCerts, X509Certificate cert) throws KeyVaultException, NoSuchAlgorithmException {

        // See whether the certificate private key can be retrieved
        CertificateId id = new CertificateId(cert);
        try {
			kv.getCertificateKey(cert, store);
			if (usableCerts != null) {
				usableCerts.add(cert);
			}
			return true;
        } catch (UnrecoverableKeyException uke) {
            log.warn("Cannot load key for certificate " + id + ": " + uke.getMessage());
            if (unusableCerts != null) {
                unusableCerts.add(cert);
            }
            return false;
        }
    }

    /**
     * Verify a certificate is self-signed
     *
     * @param cert [in] Certificate to verify
     * @return true if certificate is self-signed
     */
    public static boolean isSelfSigned(X509Certificate cert) {

        // The cheap name comparison comes first; the signature check runs only when the issuer
        // equals the subject.
        if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
            return false;
        }

        try {
            // Any verification failure, including an unsupported key or algorithm, is treated as
            // not self-signed.
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes every certificate under both the candidate and the deleted names; a failed single
     * removal is only logged, but a failed listing aborts with a `SharedCredException`.
     */
    private void clearCredentials(String certCandidateName, String certDeletedFriendlyName, String certStoreName) throws SharedCredException {
         log.debug("Clearing credentials");

        try {
            for (Certificate cert : kv.getEndEntityCertificates(certCandidateName, certStoreName)) {
                X509Certificate xCert = (X509Certificate) cert;
                removeCertificateFromStore(certStoreName, xCert);
            }
        } catch (KeyVaultException kve) {
			throw new SharedCredException(kve);
        }

        try {
            for (Certificate cert : kv.getEndEntityCertificates(certDeletedFriendlyName, certStoreName)) {
                X509Certificate xCert = (X509Certificate) cert;
                removeCertificateFromStore(certStoreName, xCert);
            }
		} catch (KeyVaultException kve) {
			throw new SharedCredException(kve);
		}

    }

    //This method returns the list of certificates which are already there in certDeletedName
    private List<CertificateId> getDeletedCertIds(String certDeletedName, String certStoreName) throws SharedCredException {
        List<CertificateId> deletedCerts = new ArrayList<>();
        try {
            // Only the ids are kept, because the certificates themselves are removed from the
            // store before the import.
            for (Certificate cert : kv.getEndEntityCertificates(certDeletedName, certStoreName)) {
                X509Certificate xCert = (X509Certificate) cert;
                CertificateId certId = new CertificateId(xCert);
                deletedCerts.add(certId);
            }
        } catch (KeyVaultException kve) {
            throw new SharedCredException(kve);
        }
        log.debug("Count of certs to mark deleted={}", deletedCerts.size());
        return deletedCerts;
    }

    /**
     * Certificates whose ids did not come back in the import are silently left out; only
     * reimported ones are renamed to the deleted name.
     */
    private void markCertsAsDeletedInStore(List<CertificateId> certsToMarkDeleted, String certCandidateName, String certDeletedFriendlyName, String certStoreName) throws SharedCredException {
         log.debug("Renaming cert {} to {}", certCandidateName, certDeletedFriendlyName);

        try {
            for (Certificate cert : kv.getEndEntityCertificates(certCandidateName, certStoreName)) {
                X509Certificate xcert = (X509Certificate) cert;
                CertificateId certId = new CertificateId(xcert);
                if (certsToMarkDeleted.contains(certId)) {
                    kv.setFriendlyName(xcert, certStoreName, certDeletedFriendlyName);
                }
            }
        } catch (KeyVaultException kve) {
            throw new SharedCredException(kve);
        }
    }

    // Remove a certificate from the store, logging any failure
    private static void removeCertificateFromStore(String certStoreName, X509Certificate xcert) {
        try {
            // A failed removal is logged and ignored, so the caller carries on with the remaining
            // certificates.
            kv.removeCertificate(xcert, certStoreName);
        } catch (KeyVaultException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to remove existing certificate ");
            sb.append(xcert);
            sb.append(" from ").append(certStoreName);
            sb.append(": ").append(e.getMessage());
            log.warn(sb.toString());
        }
    }

    /**
     * A null or empty blob returns 0 without touching the key vault; otherwise the count is
     * whatever the vault reports for the import.
     */
    protected int importCertificatesFromLDAPToCertStore(byte[] blob) throws SharedCredException {
		log.trace("Importing certificates");
        int count = 0;
		try {
            if (ArrayUtils.isNotEmpty(blob)) {
				count = kv.importCertificates(blob, true);
			} else {
				log.debug("No certificates in LDAP to import");
			}
			return count;
		} catch (KeyVaultException e) {
			throw new SharedCredException(e);
        }
    }


    protected X509Certificate fetchCertificate(String certFriendlyName, KeyVault.ChainSelectionMode chainSelectionMode) throws SharedCredException {

        try {
            String certStore = certificateDescriptor.certStoreName;
            String certSubjectName = certificateDescriptor.certSubjectName;
            String[] certEKUS = certificateDescriptor.certEKUS;
			// The cast assumes the vault returns an `X509Certificate` array, and index 0 is taken
			// as the end-entity certificate.
			X509Certificate[] certs = (X509Certificate[]) kv.getCertificateChain(certFriendlyName,
					certStore, certSubjectName, certEKUS, chainSelectionMode);
			X509Certificate cert = certs[0];
			return cert;
		} catch (KeyVaultException kve) {
            // The vault exception is not attached; the message says only whether automatic
            // management is disabled.
            String errorMsg = cacheNoManagedCert 
            ? String.format("Automatic certificate management is disabled, no valid certificate found with friendly name %s", certFriendlyName) 
            : "No valid certificates exist" ;
            log.warn("{}", errorMsg);
            throw new SharedCredException(errorMsg);
        }
    }


    /**
     * Hook run by `reconfigure` on changed data, before `certData` is replaced.
     */
    protected void assureCertLifetime(T oldCertData, T newCertData) { }

    public abstract T getCertificateData();

    /**
	 * Synchronize the LDAP data with the certificate store data.
	 */
    public abstract void syncLdapAndCertStore() throws SharedCredException;

    /**
     * Resolves the certificate named by the current id in LDAP. It fails with a
     * `SharedCredException` when LDAP has no id or when no candidate certificate in the store
     * carries that id.
     */
    public final X509Certificate getPreferredCredential() throws SharedCredException {
        try {
            CertificateId currentCertId = certLdapHandler.getCurrentCertId();

            if (null == currentCertId) {
                String errorMsg = String.format("No current signing certificate set in LDAP attribute: %s, for certificate: %s", certLdapHandler.getConfig().attrParams(), certificateDescriptor.certCandidateFriendlyName);
                throw new SharedCredException(errorMsg);
            }

            X509Certificate currentSigningCert = getCertById(currentCertId);

            if (null == currentSigningCert) {
                String errorMsg = String.format("Current signing certificate with friendly name: %s, ID: %s, attribute: %s, not found in cert store", certificateDescriptor.certCandidateFriendlyName, currentCertId, certLdapHandler.getConfig().attrParams());
                throw new SharedCredException(errorMsg);
            }
            return currentSigningCert;
        }
		catch (NamingException | KeyVaultException e) {
			throw new SharedCredException(e);
		}
	}


    /**
     * Linear scan of the candidate certificates, comparing `CertificateId` values; returns null
     * rather than throwing when none match.
     */
    public X509Certificate getCertById(CertificateId certId) throws KeyVaultException {
        String certCandidateFriendlyName = certificateDescriptor.certCandidateFriendlyName;
        Certificate[] certificates = kv.getEndEntityCertificates(certCandidateFriendlyName, certificateDescriptor.certStoreName);
        for (Certificate cert : certificates) {
            X509Certificate x509Certificate = (X509Certificate) cert;
            if (certId.equals(new CertificateId(x509Certificate))) {
                return x509Certificate;
            }
        }

        log.warn("{} certificate with certID {} not found", certCandidateFriendlyName, certId);
        return null;
    }

    public static void removeCertificate(X509Certificate cert) throws KeyVaultException {
        // Uses the fixed store name, not the descriptor's, so it can run without a handler
        // instance.
        kv.removeCertificate(cert, CERT_STORE_NAME);
    }

    public static String getCertStoreName() {
        return CERT_STORE_NAME;
    }

    /**
	 * Request a rekey of the signing certificate, naming this node as the rekey node.
     */
    public void triggerRekey() throws NamingException {
        // Uses `self`, which is set only by `initialize`; called earlier, it passes null as the
        // rekey node.
        certLdapHandler.triggerRekey(self);
    }
}
