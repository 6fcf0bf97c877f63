package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.SharedCredException;

import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/**
 * This class contains the functionality for including node's SAML encryption certificate in the
 * per-node shared credential blob. The per-node SAML encryption certificate is the private key
 * which can be used to decrypt the message encrypted by per-node SAML assertions acting as cluster
 * assertion encryption public key
 * 
 *
 */
public class SamlEncCertHandler extends AbstractSamlCertificateHandler {

    private static final Logger log = Logger.getLogger(SamlEncCertHandler.class);

    /**
     * Certificate location in keystore to locate node's encryption certificate
     */
    protected static final String ENC_SAML_CERT_CANDIDATE_NAME = "saml.enc";

    /**
     * The common name used for identifying candidate certificates after they are imported into a
     * certificate store. We use a more transient name since once the cluster has chosen a
     * certificate, it is no longer a candidate.
     */
    protected static final String ENC_SAML_CERT_PREFERRED_NAME = "saml.enc.new";

    /**
     * The common name used for identifying cluster certificates prior to deletion from an LDAP
     * store, and/or certificate store. We use a more transient name since once marked for deletion,
     * a certificate is no longer a candidate.
     */
    protected static final String ENC_SAML_CERT_DELETED_NAME = "saml.enc.delete";

    /**
     * Configuration parameters for accessing SAML encryption cert data in LDAP
     */
    static final CertLdapConfig LDAP_CONFIG = new CertLdapConfig("cn=common,ou=global,ou=properties", "pae-SamlEncryptionCert", "pae-SamlEncryptionCertParams", // saml
                                                                                                                                                                  // credentials
                                                                                                                                                                  // param
                                                                                                                                                                  // attributes
                                                                                                                                                                  // param
                                                                                                                                                                  // attributes
            "pae-SamlEncryptionCertParams", "certId", "certIssuer"); // server saml
                                                                     // certificate-specific
                                                                     // param
                                                                     // attributes

    public SamlEncCertHandler() {
        super(new CertLdapHandler(LDAP_CONFIG));
    }

    @Override
    protected String getCandidateName() {
        return ENC_SAML_CERT_CANDIDATE_NAME;
    }

    @Override
    protected String getPreferredName() {
        return ENC_SAML_CERT_PREFERRED_NAME;
    }

    @Override
    protected String getDeletedName() {
        return ENC_SAML_CERT_DELETED_NAME;
    }

    @Override
    protected String getCertType() {
        return "encryption";
    }

    @Override
    protected String[] getCertEKUs() {
        // No extended key usages are supplied for the encryption certificate descriptor.
        return null;
    }

    /**
     * Exports the certificates in the certificate store to LDAP and always clears the rekey flag
     * afterwards.
     * 
     * @param cert Not used by this handler.
     * 
     * @throws SharedCredException
     */
    @Override
    public void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction certAction)
            throws SharedCredException {

        // cert and certAction are not used. The whole candidate export is written, and the cert ID
        // is never changed here.
        log.debug("Exporting SAML {} certificate credentials", getCertType());
        try {
            byte[] exportedData = getExportCertificates();
            this.certificateData.setCertificates(exportedData);
            certLdapHandler.updateCertData(this.certificateData);
        } catch (KeyVaultException e) {
            // An empty store is only logged. LDAP is not written, and the method returns normally.
            log.debug("No SAML {} certificate exists in cert store: {}", getCertType(), e.getMessage());
        } catch (NamingException kve) {
            String errorMsg = cacheNoManagedCert
                    ? "Error in exporting certificate data when automatic certificate management is disabled"
                    : "Error in exporting certificate data";
            throw new SharedCredException(errorMsg, kve);
        } finally {
            // The rekey flag is cleared in every case: success, empty store, and LDAP failure. Its
            // own failure is only logged, so it never hides the SharedCredException thrown above.
            try {
                certLdapHandler.removeRekey();
            } catch (NamingException e) {
                log.error("Error in clearing rekey flag for SAML {} certificate: {}", getCertType(),
                        e.getMessage());
            }
        }
    }
}
