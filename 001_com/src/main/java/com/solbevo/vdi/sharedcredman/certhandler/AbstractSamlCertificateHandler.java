/*
 * Shared base for SAML signing and encryption certificate handlers that import or export
 * certificates but never create them. initialize caches the certificate data and builds the store
 * descriptor from the friendly names and EKUs each subclass supplies. Creation is refused: the
 * create hook throws, and a base decision to create becomes no action. A changed LDAP certificate
 * blob forces an import on reconfigure. LDAP attributes are turned into certificate data here, and
 * syncLdapAndCertStore writes the cert store's current export back to LDAP.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDataFactory;
import com.solbevo.vdi.sharedcredman.certdata.CertificateDescriptor;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractSamlCertificateHandler extends AbstractCertificateHandler<CertificateData> {

   private static final Logger log = Logger.getLogger(AbstractSamlCertificateHandler.class);

   /**
    * Cached data set by initialize and read by getDistinguishedName and getCertificateData;
    * syncLdapAndCertStore replaces its certificate bytes before writing it to LDAP.
    */
   protected CertificateData certificateData;

   protected AbstractSamlCertificateHandler(CertLdapHandler certLdapHandler) {
      super(certLdapHandler);
   }

   /**
    * Each subclass supplies these values; the three names go into the descriptor, and the type
    * label is used only in log and error text.
    */
   protected abstract String getCandidateName();
   protected abstract String getPreferredName();
   protected abstract String getDeletedName();
   protected abstract String getCertType();
   
   @Override
   public void initialize(CertificateData certData) throws SharedCredException {
      
      // Assigned first because getDistinguishedName, called while the descriptor is built, reads
      // it; a null certData fails there with a NullPointerException.
      certificateData = certData;
      CertificateDescriptor descriptor =
              new CertificateDescriptor.CertificateDescriptorBuilder()
              .certCandidateFriendlyName(getCandidateName())
              .certPreferredFriendlyName(getPreferredName())
              .certDeletedFriendlyName(getDeletedName())
              .certStoreName("Solbevo Horizon Certificates")
              .certDN(getDistinguishedName())
              .certEKUS(getCertEKUs())
              .build();
      setCertificateDescriptor(descriptor);
      super.initialize(certData);
   }

   /**
    * The cluster GUID serves as the certificate DN, so this is valid only after initialize has set
    * certificateData.
    */
   protected String getDistinguishedName() {
      return certificateData.getClusterGuid();
   }

   /**
    * Creating SAML encryption and signing certificates is not supported.
    *
    * @param validity
    * @throws SharedCredException always
    */
   @Override
   protected X509Certificate createCertificateInCertStore(int validity) throws SharedCredException {
      throw new SharedCredException("Create SAML " + getCertType() + " certificate not supported");
   }

   /**
    * SAML certificate (signing/encryption) specific evaluation: SAML certificates are
    * never created here, so where the base evaluation would create a certificate,
    * no action is taken instead.
    * 
    * @param certData
    * @param certCandidatePreferredCounts
    * @return action
    */
   @Override
   protected CredAction evaluateInitAction(CertificateData certData, Pair<Integer, Integer> certCandidatePreferredCounts) {
      CredAction certAction=super.evaluateInitAction(certData, certCandidatePreferredCounts);
      // Only CREATE_CERTIFICATE is rewritten; any other action from the base evaluation passes
      // through unchanged.
      if(certAction==CredAction.CREATE_CERTIFICATE){
         certAction=CredAction.NO_ACTION;
      }
      return certAction;
   }

   @Override
   public abstract void exportCertificatesFromCertStoreToLDAP(X509Certificate cert, CredAction action) throws SharedCredException;

   @Override
   protected CredAction evaluateReconfigureAction(CertificateData oldCertData, CertificateData newCertData, int preferredCertCount) {
      // Arrays.equals compares content, so two null blobs count as equal, while a blob added,
      // removed or changed triggers IMPORT; equal blobs defer to the base evaluation.
      boolean newBlob = ! Arrays.equals(newCertData.getCertificates(), oldCertData.getCertificates());
      if ( newBlob ) {
         log.debug("Reconfiguring from LDAP");
         return CredAction.IMPORT;
      } 
      return super.evaluateReconfigureAction(oldCertData, newCertData, preferredCertCount);
   }

   /** 
    * @return cached certificateData
    */
   @Override
   public CertificateData getCertificateData() {
      return certificateData;
   }

   @Override
   public CertificateData createCertificateData(Attributes attrs) {
      String guid = null;
      // noMgmt is never changed, so every CertificateData built here has it set to true.
      boolean noMgmt = true;
      byte[] certData = null;
      Map<String, String> certParams = new HashMap<String, String>();
      // With null attrs the GUID stays null, but the cert attributes are still resolved from them
      // below.
      if (attrs != null) {
         guid = Util.processStringAttr(attrs, null, "pae-GUID", true);
      }

      final CertLdapConfig cfg = certLdapHandler.getConfig();

      try {
         Attributes certAttrs = certLdapHandler.resolveCertAttributes(attrs);
         // If no cert attributes are resolved, certData stays null and the params map stays empty.
         if (certAttrs != null) {
            certData    = Util.processBinaryAttr(certAttrs, cfg.attrData());
            certParams.putAll(Util.processNameValuePairsAttr(certAttrs, null, cfg.attrParams(), false));
         } 
      } catch (NamingException e) {
         log.warn("Failed to resolve cert attributes; keeping existing certificate data", e);
         // On a lookup failure the cached data is kept rather than replaced; only when nothing is
         // cached yet is fresh data built, with no certificate bytes.
         return (certificateData != null) ? certificateData
                 : CertificateDataFactory.createCertData(guid, noMgmt, null, certParams, 1);
      }
      return CertificateDataFactory.createCertData(guid, noMgmt, certData, certParams, 1);
   }

   @Override
   public Set<String> ldapAttributes() {
      Set<String> attrs = new HashSet<>();
      attrs.add("pae-GUID");

      final CertLdapConfig cfg = certLdapHandler.getConfig();
      // The data and params attributes are requested only when the configured RDN equals this
      // exact string; otherwise the set holds only pae-GUID.
      if (cfg.targetRdn().equals("cn=common,ou=global,ou=properties")) {
         attrs.add(cfg.attrData());
         attrs.add(cfg.attrParams());
      }
      return attrs;
   }

   /**
    * synchronized so that two syncs on one handler do not interleave the update of certificateData
    * with its LDAP write.
    */
   @Override
   public synchronized void syncLdapAndCertStore() throws SharedCredException {
      log.debug("Sync LDAP upon SAML {} certificate deletion",getCertType());
      byte[] exportedData = null;
      try {
         exportedData = getExportCertificates();
         certificateData.setCertificates(exportedData);
      } catch (KeyVaultException e) {
         log.debug("No SAML {} certificate exists in cert store: {}",getCertType(), e.getMessage());
         // A KeyVaultException counts as an empty store: the cached blob is set to null, and that
         // is still written to LDAP below.
         certificateData.setCertificates(null);
      }
      try {
         certLdapHandler.updateCertData(certificateData);
      } catch (NamingException e) {
         // The two messages differ only by the inherited cacheNoManagedCert flag; the
         // NamingException is kept as the cause.
         String errorMsg = cacheNoManagedCert?"Error in syncing certificate data when automatic certificate management is disabled":"Error in syncing certificate data";
         throw new SharedCredException(errorMsg, e);
      } 
   }

}
