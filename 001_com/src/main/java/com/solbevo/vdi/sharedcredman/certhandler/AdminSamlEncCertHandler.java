/*
 * Admin SAML encryption certificate handler. It supplies the LDAP location, friendly names, type
 * label and EKU setting that the SAML base class uses, and it exports the cert store's
 * certificates to LDAP. On export, a missing certificate in the store leaves LDAP unchanged, and
 * an LDAP write failure becomes a SharedCredException. removeRekey is attempted in every case.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.SharedCredException;

import java.security.cert.X509Certificate;

import javax.naming.NamingException;

public class AdminSamlEncCertHandler extends AbstractSamlCertificateHandler {

   private static final Logger log = Logger.getLogger(AdminSamlEncCertHandler.class);

   // Common name of the LDAP entry holding the admin SAML (encryption) certificate data.
   private static final String CN_NAME                            = "AdminSamlEnc";
   /**
    * Entry and attribute names used by the CertLdapHandler built in the constructor. This RDN
    * differs from the one ldapAttributes checks, so the data and params attributes are not added
    * there.
    */
   static final CertLdapConfig LDAP_CONFIG = new CertLdapConfig("CN=AdminSamlEnc,OU=Certificates,OU=Global,OU=Properties",
                                                                "pae-CertificateData",
                                                                "pae-NameValuePair",
                                                                "pae-CertificateParams",
                                                                "AdminSamlEnc.certId",
                                                                "AdminSamlEnc.certIssuer");

   // Friendly names for admin SAML (encryption) certificates
   private static final String CANDIDATE_NAME                     = "adminsaml.enc";
   private static final String PREFERRED_NAME                     = "adminsaml.enc.new";
   /**
    * Protected, unlike the other names, so subclasses and code in the same package can reference
    * the deleted friendly name.
    */
   protected static final String ADMIN_SAML_ENC_CERT_DELETED_NAME = "adminsaml.enc.delete";

   public AdminSamlEncCertHandler() {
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
      return ADMIN_SAML_ENC_CERT_DELETED_NAME;
   }

   @Override
   protected String getCertType() {
      return "encryption";
   }

   @Override
   protected String[] getCertEKUs() {
      // The descriptor gets null for EKUs here, whereas the signing handler supplies
      // EKU_SAML_SIGN_CERT.
      return null;
   }

   @Override
   public void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction action) throws SharedCredException {
      log.debug("Exporting Admin SAML {} certificate",getCertType());

      byte[] exportedData = null;
      try {
         // The blob is set and written only when the export succeeds.
         exportedData = getExportCertificates();
          certificateData.setCertificates(exportedData);
          certLdapHandler.updateCertData(certificateData);
      } catch (KeyVaultException e) {
         // Unlike syncLdapAndCertStore, an empty store leaves both the cached blob and LDAP
         // untouched.
         log.debug("No Admin SAML {} certificate in cert store: {}", getCertType(), e.getMessage());
      } catch (NamingException ne) {
         String errorMsg = cacheNoManagedCert?"Error exporting Admin SAML encryption certificate (auto-management disabled)":
                                              "Error exporting Admin SAML encryption certificate data";
         throw new SharedCredException(errorMsg, ne);
      } finally {
         try {
            // Runs after a success, a missing certificate or an LDAP failure. Its own failure is
            // only logged, so it cannot hide the exception from the update.
            certLdapHandler.removeRekey();
         } catch (NamingException ne) {
            log.error("Error clearing rekey for Admin SAML {}: {}",getCertType(),ne.getMessage());
         }
      }
   }
   
}
