package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.CertificateStoreCounts;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.SharedCredException;

import java.security.cert.X509Certificate;

import javax.naming.NamingException;

/**
 * Handles the admin SAML signing certificate. The first exported certificate also has its ID
 * recorded in the server cert params.
 */
public class AdminSamlSigningCertHandler extends AbstractSamlCertificateHandler {

   private static final Logger log = Logger.getLogger(AdminSamlSigningCertHandler.class);

   // Common name of the LDAP entry holding the admin SAML (signing) certificate data.
   private static final String CN_NAME                            = "AdminSamlSig";
   static final CertLdapConfig LDAP_CONFIG = new CertLdapConfig("CN=AdminSamlSig,OU=Certificates,OU=Global,OU=Properties",
                                                                "pae-CertificateData",
                                                                "pae-NameValuePair",
                                                                "pae-CertificateParams",
                                                                "AdminSamlSig.certId",
                                                                "AdminSamlSig.certIssuer");

   // Friendly names for admin SAML (signing) certificates
   private static final String CANDIDATE_NAME                     = "adminsaml.sig";
   private static final String PREFERRED_NAME                     = "adminsaml.sig.new";
   protected static final String ADMIN_SAML_SIGNING_CERT_DELETED_NAME = "adminsaml.sig.delete";

   public AdminSamlSigningCertHandler() {
      super(new CertLdapHandler(LDAP_CONFIG));
   }

   @Override
   protected String getCandidateName() {
      return CANDIDATE_NAME;
   }

   @Override
   protected String getPreferredName() {
      return PREFERRED_NAME;
   }

   @Override
   protected String getDeletedName() {
      return ADMIN_SAML_SIGNING_CERT_DELETED_NAME;
   }

   @Override
   protected String getCertType() {
      return "signing";
   }

   @Override
   protected String[] getCertEKUs() {
      return EKU_SAML_SIGN_CERT;
   }
   
   /**
    * Export Signing certificates from the certificate store to the CertData blob.  For the first
    * certificate in the store, also store its certificate ID in the server cert params.
    * @param action
    * @param cert: the SAML signing certificate to be exported in terms of its serial number and 
    *              issuer.
    * @throws SharedCredException 
    */
   @Override
   public void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction action) throws SharedCredException {
      log.debug("Exporting Admin SAML {} certificates",getCertType());

      // If no certificate was given, fall back to the candidate certificate in the cert store.
      if (null == cert) {
         try {
            cert = fetchCertificate(certificateDescriptor.certCandidateFriendlyName, KeyVault.ChainSelectionMode.EarliestStart);
         } catch ( SharedCredException e ) {
            // The lookup failure is swallowed. cert stays null, so no certificate ID will be
            // recorded.
            log.debug("No Admin SAML {} certificate in cert store: {}",getCertType(),e.getMessage());
         }
      }

      byte[] exportedData = null;
      try {
         // With an empty store, exportedData stays null and a null blob is written to LDAP below.
         exportedData = getExportCertificates();
      } catch (KeyVaultException e) {
         log.debug("No Admin SAML {} certificate in cert store: {}", getCertType(),e.getMessage());
      }
      try {
          certificateData.setCertificates(exportedData);
          // If this handler is handling its first SAML signing certificate,
          //  save the cert ID in the cert LDAP parameters.
          if ((null != cert) && (CredAction.EXPORT_PREFERRED.equals(action)) && isFirstCertificateInStore()) {
             CertificateId certificateId = new CertificateId(cert);
             log.debug("First Admin SAML {} cert, setting current ID {}",getCertType(),certificateId);
             certificateData.setCertificateId(certificateId);
             certLdapHandler.updateServerCertParams(certificateId);
          }
          certLdapHandler.updateCertData(certificateData);
          // Unlike the encryption handler, rekey is cleared only after a successful data update.
          certLdapHandler.removeRekey();
      } catch (NamingException | KeyVaultException e) {
         String errorMsg = cacheNoManagedCert?"Error exporting Admin SAML signing certificate (auto-management disabled)":
                                              "Error exporting Admin SAML signing certificate data";
         throw new SharedCredException(errorMsg, e);
      }
   }
   
   /**
    * Counts valid certificates under the candidate name. 0 or 2 or more gives false, so only a
    * count of exactly 1 is "first".
    */
   private boolean isFirstCertificateInStore() throws KeyVaultException {
      // If only one valid candidate certificate exists in the cert store, it's the first.
      CertificateStoreCounts counts = kv.getCertificateCounts(getCandidateName(), "Solbevo Horizon Certificates");
      return ( 1 == counts.valid );
   }
   
}
