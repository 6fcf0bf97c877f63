/*
 * Keeps the cluster encryption certificate consistent between the key vault certificate store and
 * LDAP, with the generic store and LDAP work left to the parent handler. The LDAP attributes are
 * turned into a CertificateData by createCertificateData, and initialize keeps that object and
 * builds the certificate descriptor from the constants and the cluster GUID. After each import,
 * creation or rename, the id of the chosen certificate is written to the LDAP params. Export and
 * sync refresh the certificate blob from the store and write data and params back. A rekey request
 * is handed to the cluster certificate generation task.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.ClusterCertificateGenerationTask;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDataFactory;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDescriptor;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class ClusterEncCertHandler extends AbstractCertificateHandler<CertificateData> {
    private static final Logger log = Logger.getLogger(ClusterEncCertHandler.class);

    protected static final String ENCRYPTION_CERT_CANDIDATE_NAME = "vdm.enc";//The name of the secondary encryption certificate
    protected static final String ENCRYPTION_CERT_PREFERRED_NAME = "vdm.enc.new";//The name of the encryption certificate
    protected static final String ENCRYPTION_CERT_DELETED_NAME = "vdm.enc.delete";//The name of the encryption certificate which is being deleted
    protected static final String ENCRYPTION_CERT_SUBJECT_NAME = null;//Subject name left null; the cluster GUID is supplied as the DN.
    private static final int RSA_ENCRYPTION_KEY_LEN = 3072; //The recommended key lengths for Encryption Key.

    public static final int MIN_ENCRYPTION_CERT_LIFETIME = 1;//Minimum allowable lifetime of encryption certificate in days
    public static final int MAX_ENCRYPTION_CERT_LIFETIME = 540;//Maximum allowable lifetime of encryption certificate in days

    /**
     * Assigned only by initialize and null until then. Export, sync, updateCurrentEncryptionCert
     * and getDistinguishedName all read or change this same object.
     */
    CertificateData encryptionCertificateData;
    /**
     * Obtained once when the class loads and shared by all instances. Only triggerTaskOnRekey uses
     * it.
     */
    private static final TaskController controller = TaskAccess.getTaskController();

    /**
     * The data and params attribute names given here are the same ones that ldapAttributes lists
     * and createCertificateData reads.
     */
    static final CertLdapConfig LDAP_CONFIG = new CertLdapConfig(
            "cn=common,ou=global,ou=properties",
            "pae-ClusterEncryptionData",
            "pae-ClusterEncryptionParams",
            "pae-ClusterEncryptionParams",
            "certId", "certIssuer");

    public ClusterEncCertHandler() {
        super(new CertLdapHandler(LDAP_CONFIG));
    }

    @Override
    public void initialize (CertificateData encryptionCertificateData) throws SharedCredException {
        // Must be assigned before the builder runs, because .certDN calls getDistinguishedName,
        // which dereferences this field; in the other order the builder would throw a
        // NullPointerException.
        this.encryptionCertificateData = encryptionCertificateData;
        CertificateDescriptor encCertDescriptor = new CertificateDescriptor.CertificateDescriptorBuilder()
                .certSubjectName(ENCRYPTION_CERT_SUBJECT_NAME)
                .certCandidateFriendlyName(ENCRYPTION_CERT_CANDIDATE_NAME)
                .certPreferredFriendlyName(ENCRYPTION_CERT_PREFERRED_NAME)
                .certDeletedFriendlyName(ENCRYPTION_CERT_DELETED_NAME)
                .certStoreName("Solbevo Horizon Certificates")
                .rsaKeyLength(RSA_ENCRYPTION_KEY_LEN)
                .minCertLifetime(MIN_ENCRYPTION_CERT_LIFETIME)
                .maxCertLifetime(MAX_ENCRYPTION_CERT_LIFETIME)
                .certDN(getDistinguishedName())
                .certEKUS(getCertEKUs())
                .build();
        super.setCertificateDescriptor(encCertDescriptor);
        super.initialize(encryptionCertificateData);
    }

    /**
     * Because the subject name constant is null, the cluster GUID is what identifies the
     * certificate as its DN.
     */
    public String getDistinguishedName () {return encryptionCertificateData.getClusterGuid();}

    @Override
    protected int importCertificatesFromLDAPToCertStore (byte [] blob) throws SharedCredException {
        try {
            // The imported count is returned unchanged. The LDAP params are then pointed at
            // whichever candidate certificate in the store has the latest expiry, which is not
            // necessarily one that was just imported.
            int count = super.importCertificatesFromLDAPToCertStore(blob);
            ldapServerUpdate(null);
            return count;
        } catch (NamingException e) {
            throw new SharedCredException(e);
        }
    }

    @Override
    protected X509Certificate createCertificateInCertStore(int validity) throws SharedCredException {
        try {
            // The id of the new certificate is pushed to LDAP right after creation. If that write
            // fails, the certificate stays in the store while the caller gets a
            // SharedCredException.
            X509Certificate cert = super.createCertificateInCertStore(validity);
            ldapServerUpdate(cert);
            return cert;
        } catch (NamingException e) {
            throw new SharedCredException(e);
        }
    }

    @Override
    protected X509Certificate renamePreferredCertificateInCertStore() throws SharedCredException {
        try {
            // Same pattern as creation: the renamed certificate's id goes to LDAP, and a
            // NamingException is logged before it is wrapped.
            X509Certificate cert = super.renamePreferredCertificateInCertStore();
            ldapServerUpdate(cert);
            return cert;
        } catch (NamingException e) {
            log.error("Failed to update latest imported Encryption Certificate {}", e.getMessage());
            throw new SharedCredException(e);
        }
    }

    /**
     * Writes only the certificate id params. A null argument means "pick the latest-expiring
     * candidate certificate". If that lookup throws, the error is only logged at debug and nothing
     * is written, so callers never see a failure for an empty store.
     */
    private void ldapServerUpdate (X509Certificate cert) throws NamingException {
        CertificateId certIDToUpdate = null;
        if (cert == null) {//No certificate given: use the one with the latest expiry in the cert store.
            try {
                cert = fetchCertificate(certificateDescriptor.certCandidateFriendlyName,
                        KeyVault.ChainSelectionMode.LatestExpiry);
            } catch (SharedCredException e) {
                log.debug("No encryption certificate exists in cert store to update latest imported certificate: {}", e.getMessage());
            }
            if (cert != null) {
                certIDToUpdate = new CertificateId(cert);
            }
        } else {
            certIDToUpdate = new CertificateId(cert);
        }
        if (certIDToUpdate != null) {
            // Only the id params are sent here; the certificate blob is not.
            certLdapHandler.updateServerCertParams(certIDToUpdate);
        }
    }


    @Override
    public void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction certAction) throws SharedCredException {
        log.debug("Exporting cluster encryption certificates");
        if (null == cert) {
            log.debug("Choosing preferred credential");
            cert = fetchCertificate(certificateDescriptor.certCandidateFriendlyName, KeyVault.ChainSelectionMode.LatestExpiry);
        }

        log.debug("Exporting encryption credentials");
        try {
            // The blob exported from the store replaces the in-memory certificates before anything
            // is written, so LDAP always gets the current store contents.
            encryptionCertificateData.setCertificates(getExportCertificates());
            // The id params are updated only for an EXPORT action. Other actions still write the
            // data and params below, but with the id already held in encryptionCertificateData.
            if (CredAction.EXPORT.equals(certAction)){
                ldapServerUpdate(cert) ;
            }

            certLdapHandler.updateCertDataAndParams(encryptionCertificateData);
        } catch (KeyVaultException | NamingException kve) {
            // The message only records whether automatic certificate management is disabled. The
            // original exception stays attached as the cause.
            String errorMsg = cacheNoManagedCert ? "Error in exporting certificate data when automatic certificate management is disabled" : "Error in exporting certificate data";
            throw new SharedCredException(errorMsg, kve);
        }
    }

    @Override
    protected void preReconfigure(CertificateData oldCertData, CertificateData newCertData) {
        log.trace("Pre-Reconfigure encryption certificates");
        // Afterwards the old data carries the new id, so later comparisons between old and new no
        // longer see an id change.
        if (!oldCertData.getCertificateId().equals(newCertData.getCertificateId())) {
            oldCertData.setCertificateId(newCertData.getCertificateId());
        }
    }

    @Override
    protected void assureCertLifetime(CertificateData oldCertData, CertificateData newCertData) {
        // Check encryption cert lifetime in case it has been changed
        if (oldCertData.getCertLifetime() != newCertData.getCertLifetime()) {
            // Only a changed lifetime is checked, and the valid range is 1 to 540 days inclusive.
            // For example, old 365 and new 600 restores 365; old 365 and new 540 keeps 540. An
            // unchanged value is never range-checked.
            int newCertLifetime = newCertData.getCertLifetime();
            if (newCertLifetime < MIN_ENCRYPTION_CERT_LIFETIME ||
                    newCertLifetime > MAX_ENCRYPTION_CERT_LIFETIME) {
                log.debug("Encryption certificate lifetime {} not in range", newCertLifetime);
                newCertData.setCertLifetime(oldCertData.getCertLifetime());
            }
        }
    }

    @Override
    public CertificateData getCertificateData() {
        return encryptionCertificateData;
    }

    @Override
    protected void triggerTaskOnRekey (CredAction certAction, String rekeyNode) {
        // Only a CREATE_CERTIFICATE_REKEY action with a non-null node submits anything; every
        // other call does nothing.
        if (certAction == CredAction.CREATE_CERTIFICATE_REKEY && null != rekeyNode) {
            try {
                // The task is found by the simple class name of ClusterCertificateGenerationTask.
                // The node travels to it as the public variable "encCertRekey".
                Task task = controller.lookup(ClusterCertificateGenerationTask.class.getSimpleName());
                log.debug("Submit rekey request for encryption certificate, task state {}", task.getState().name());
                task.addPublicVar("encCertRekey", rekeyNode);
            } catch (Exception e) {
                log.error("Cannot process rekey request on node {}: {}", rekeyNode, e.getMessage());
                super.resetRekey();
            }
        }
    }

    /**
     * Create an encryption cert in the cert store
     *
     * @param validity: The number of days for which the certificate is valid.
     * @return: the newly generated certificate
     * @throws SharedCredException - If there was a problem creating the encryption certificate
     */
    public X509Certificate createEncryptionCertificate (int validity) throws SharedCredException {
        // Goes through the overridden createCertificateInCertStore, so the new certificate's id is
        // also written to LDAP.
        return createCertificateInCertStore(validity);
    }

    /**
     * Returns the CN field value of Subject name for newly created vdm.enc certificate.
     *
     * @return: Common Name (Subject) required in the encryption certificate
     */
    public String getCertSubjectName() {
        return certificateDescriptor.certSubjectName;
    }

    /**
     * Sets the current certificate id from the given certificate and saves it in LDAP.
     *
     * @param x509Certificate X509Certificate whose id has to be set.
     * @throws SharedCredException If there is some problem in saving the id
     */
    public void updateCurrentEncryptionCert (X509Certificate x509Certificate) throws SharedCredException {
        try {
            // The in-memory id changes before the LDAP write. If the write fails, the object keeps
            // the new id even though LDAP does not.
            encryptionCertificateData.setCertificateId(new CertificateId(x509Certificate));
            // Only the params are written, not the certificate blob.
            certLdapHandler.updateCertParams(encryptionCertificateData);
        } catch (NamingException e) {
            throw new SharedCredException(e);
        }
    }

    /**
     * Return the certificate in the certificate store that has the latest expiry, or null if there is none.
     */
    public X509Certificate lastExpiringCert() throws KeyVaultException {
        Certificate[] certificates = kv.getEndEntityCertificates(certificateDescriptor.certCandidateFriendlyName, certificateDescriptor.certStoreName);
        X509Certificate latestCert = null;
        Date latestExpiry = null;
        // A linear scan keeps the certificate with the greatest notAfter. Because after() is
        // strict, a tie keeps the one listed first; for example, two certificates both expiring on
        // the same day leave the earlier array entry selected.
        for (Certificate cert : certificates) {
            X509Certificate x509Certificate = (X509Certificate) cert;
            Date notAfter = x509Certificate.getNotAfter();
            if (latestCert == null || notAfter.after(latestExpiry)) {
                latestCert = x509Certificate;
                latestExpiry = notAfter;
            }
        }
        // latestCert stays null only when the store returned no candidate certificates.
        if (latestCert != null) {
            return latestCert;
        }

        log.warn("No encryption certificate found in the certificate store with the longest expiry");
        return null;
    }

    /**
     * Each candidate certificate's public key is paired with its private key from the vault, in
     * the order the vault returns them. Any key retrieval failure throws and discards the whole
     * list.
     */
    public List<KeyPair> getKeyPairs() throws KeyVaultException, UnrecoverableKeyException, NoSuchAlgorithmException {
        List<KeyPair> keyPairs = new ArrayList<>();
        Certificate[] certs = kv.getEndEntityCertificates(certificateDescriptor.certCandidateFriendlyName, certificateDescriptor.certStoreName);

        for (Certificate cert : certs) {
            X509Certificate x509Certificate = (X509Certificate) cert;
            PrivateKey key = kv.getCertificateKey(x509Certificate, certificateDescriptor.certStoreName, true);
            keyPairs.add(new KeyPair(x509Certificate.getPublicKey(), key));
        }

        return keyPairs;
    }

    @Override
    public CertificateData createCertificateData(Attributes attrs) {
        String guid = null;
        boolean noMgmt = false;
        byte[] encryptionData = null;
        Map<String, String> encryptionParams = new HashMap<>();

        if (attrs != null) {
            guid = Util.processStringAttr(attrs, null, "pae-GUID", true);
            // The flag defaults to false when the attribute is absent.
            noMgmt = Util.parseBooleanAttr(attrs, "pae-NoManagedCertificate", false);
            encryptionData = Util.processBinaryAttr(attrs, "pae-ClusterEncryptionData");
            encryptionParams.putAll(Util.processNameValuePairsAttr(attrs, null, "pae-ClusterEncryptionParams", false));
        }
        return  CertificateDataFactory.createCertData(guid, noMgmt, encryptionData, encryptionParams, 1);
    }

    @Override
    public Set<String> ldapAttributes() {
        // The set is immutable and names exactly the four attributes that createCertificateData
        // reads.
        return Set.of("pae-GUID", "pae-ClusterEncryptionData", "pae-ClusterEncryptionParams", "pae-NoManagedCertificate");
    }

    @Override
    protected String[] getCertEKUs() {
        return EKU_CLUSTER_ENC_CERT;
    }

    @Override
    public synchronized void syncLdapAndCertStore() throws SharedCredException {
        log.debug("Sync LDAP upon cluster encryption certificate (vdm.enc) deletion");
        try {
            byte[] exportedData = getExportCertificates();
            encryptionCertificateData.setCertificates(exportedData);
        } catch (KeyVaultException e) {
            // A KeyVaultException is treated as "no certificate". The blob is cleared to null so
            // that LDAP stops holding data for a deleted certificate, and the LDAP write below
            // still runs.
            log.debug("No cluster encryption certificate exists in cert store: {}", e.getMessage());
            encryptionCertificateData.setCertificates(null);
        }

        try {
            certLdapHandler.updateCertDataAndParams(encryptionCertificateData);
        } catch (NamingException kve) {
            String errorMsg = cacheNoManagedCert ? "Error in syncing vdm.enc certificate data when automatic certificate management is disabled" : "Error in syncing vdm.enc certificate data";
            throw new SharedCredException(errorMsg, kve);
        }
    }
}
