package com.solbevo.vdi.broker.health;

import lombok.SneakyThrows;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/*
 * Utilities to parse and update current certificate from server conf and determine task action
 */
public abstract class AbstractSigningCertificateTaskAction {
   public enum TaskAction {
      PROMOTE_AS_CURRENT, // Promote a valid certificate from vault as current certificate to server conf
      RESET_CURRENT,      // Reset current certificate from server conf
      NO_ACTION    // No action required
   }

   private static final Logger logger = Logger.getLogger(AbstractSigningCertificateTaskAction.class);
   /**
    * Static and shared by every instance, so signing and encryption aliases of all subclasses go
    * through the same vault object.
    */
   private static KeyVault keyVault = new NativeKeyVault();
   private final AbstractCertificateHandler certificateHandler;
   private final String signingAlias;
   private final String encryptionAlias;
   /**
    * Snapshot of the signing alias certificates, cleared at the start of each determineTaskAction
    * so one decision sees one vault read. Sorting in getFirstValidCertificateFromVault reorders
    * this same array.
    */
   private X509Certificate[] endEntityCertificatesCache = null;

   /**
    * signingAlias is used for the candidate lookup and for purging; encryptionAlias is used only
    * for purging.
    */
   protected AbstractSigningCertificateTaskAction(final AbstractCertificateHandler certificateHandler, final String signingAlias, final String encryptionAlias) {
      this.certificateHandler = certificateHandler;
      this.signingAlias = signingAlias;
      this.encryptionAlias = encryptionAlias;
   }

   /**
    * Determines the task action based on the current and candidate certificates.
    * 
    * @return a Pair of TaskAction and X509Certificate. If the TaskAction is PROMOTE_AS_CURRENT, 
    * the X509Certificate can be the candidate certificate to promote as current certificate.
    * If the TaskAction is RESET_CURRENT, the X509Certificate will be null.
    * If the TaskAction is NO_ACTION, the X509Certificate will be null.
    */
   protected final Pair determineTaskAction() {
      // reset cached vault certificates
      endEntityCertificatesCache = null;

      // Fetch current certificate from server conf
      CertificateId currentCertId = getCurrentCertificateId();
      // Null when no id is set in server conf, when the vault has no certificate with that id, or
      // when the vault read fails.
      X509Certificate currentCert = findVaultCertificate(currentCertId);

      // Check if the current certificate needs rollover
      boolean needsRollover = false;
      if (currentCert == null) {
         needsRollover = true; // no current certificate, or not found in vault
      } else {
         // Lifetime is notAfter minus notBefore. toDays truncates, so a 47-hour certificate counts
         // as 1 day and is treated as short-lived; only lifetimes of 48 hours or more count as
         // long.
         long diffTime = currentCert.getNotAfter().getTime() - currentCert.getNotBefore().getTime();
         boolean hasLongExpiry = TimeUnit.MILLISECONDS.toDays(diffTime) > 1;
         final int rolloverDays = SslUtils.getManagedCertificateAdvanceRollOver();
         logger.trace("Current SAML signing certificate, lifetime: {} days, has long expiry: {}, advance rollover: {} days",
               TimeUnit.MILLISECONDS.toDays(diffTime), hasLongExpiry, rolloverDays);
         // Negative once the certificate has expired, which always triggers a rollover below.
         long remainingTime = currentCert.getNotAfter().getTime() - System.currentTimeMillis(); 
         if (hasLongExpiry) {
            // One extra day is added to the advance period. With rolloverDays 7 the limit is 8
            // days (691,200,000 ms), so rollover starts when less than 8 days remain.
            long rolloverTime = TimeUnit.DAYS.toMillis(rolloverDays + 1);
            needsRollover = remainingTime < rolloverTime;
         } else {
            // Short-lived certificates roll over when less than 10 minutes remain
            needsRollover = remainingTime < TimeUnit.MINUTES.toMillis(10);
         }
      }

      if (!needsRollover) {
         logger.trace("Current SAML signing certificate with id {} is valid, skipping promote action", currentCertId);
         return Pair.of(TaskAction.NO_ACTION, null);
      }

      // Fetch valid candidate certificate from vault
      X509Certificate validCandidateCert = getFirstValidCertificateFromVault();

      // Reaching here means the current certificate is missing or due for rollover.
      if (validCandidateCert == null) {
         // Nothing is set in server conf, so there is nothing to reset.
         if (currentCertId == null) {
            logger.trace("No current SAML signing certificate set and no valid candidate certificate found, skipping promote action");
            return Pair.of(TaskAction.NO_ACTION, null);
         }
         logger.debug("Current SAML signing certificate with id {} exists but no valid candidate certificate found, resetting current certificate", currentCertId);
         return Pair.of(TaskAction.RESET_CURRENT, null);
      }

      CertificateId candidateCertId = new CertificateId(validCandidateCert);

      // Check if candidate certificate is different from current certificate
      if (currentCert == null) {
         logger.debug("Current SAML signing certificate not found in vault, promoting candidate certificate id {}", candidateCertId);
         return Pair.of(TaskAction.PROMOTE_AS_CURRENT, validCandidateCert); // return the first valid candidate certificate to promote
      }
      currentCertId = new CertificateId(currentCert);
      // The candidate can equal the current certificate when it is still the best one left in the
      // vault. In that case the current setting is kept instead of being promoted again.
      if (!currentCertId.equals(candidateCertId)) {
         logger.debug("Promoting SAML signing certificate with id {} as current certificate", candidateCertId);
         return Pair.of(TaskAction.PROMOTE_AS_CURRENT, validCandidateCert); // return the first valid candidate certificate to promote
      }
      logger.trace("Current SAML signing certificate is valid and no rollover needed, skipping promote action");

      return Pair.of(TaskAction.NO_ACTION, null);
   }

   /**
    * Get the current certificate id from server conf
    * 
    * @return                         the current certificate id or null if not set
    */
   @SneakyThrows
   private CertificateId getCurrentCertificateId() {
      logger.trace("Fetching current SAML signing certificate from server LDAP");
      return certificateHandler.getServerCertId();
   }

   /**
    * Find the certificate with the given certificate id in the vault
    * 
    * @param certificateId            the certificate id to find
    * @return                         the certificate with the given id or null if not found
    */
   private X509Certificate findVaultCertificate(CertificateId certificateId) {
      logger.trace("Fetching current SAML signing certificate from vault with id {}", certificateId);
      if (certificateId == null) {
         return null;
      }

      // Look the certificate up in the (cached) end entity certificates
      try {
         // Served from the cache after the first read. A null result from the vault is not cached,
         // so it is read again on the next call.
         X509Certificate[] certificatesToStore = getEndEntityCertificates();
         return certificatesToStore == null ? null :
            Arrays.stream(certificatesToStore)
            .filter(cert -> new CertificateId(cert).equals(certificateId)) // Check if the certificate id matches
            .findFirst()
            .orElse(null);
      } catch (KeyVaultException e) {
         // A vault failure here is reported as "not found", which leads to the rollover path. The
         // next vault read in getFirstValidCertificateFromVault rethrows its failure to the
         // caller.
         logger.warn("Failed to fetch current SAML signing certificates from vault {}", e.getMessage());
      }
      return null; // not found
   }

   /**
    * Find the first valid candidate certificate from the vault
    * 
    * @return                         the first valid certificate or null if not found
    */
   @SneakyThrows
   public X509Certificate getFirstValidCertificateFromVault() {
      logger.trace("Fetching SAML signing certificate to promote from vault");
      try {
         X509Certificate[] certificatesToStore = getEndEntityCertificates();

         X509Certificate validCandidateCert = null;

         if (certificatesToStore != null && certificatesToStore.length > 0) {
            final int rolloverDays = SslUtils.getManagedCertificateAdvanceRollOver();
            logger.trace("Found {} SAML signing certificates in vault. Advance rollover: {} days", certificatesToStore.length, rolloverDays);
            // Sort the certificates by not-before to get the oldest valid
            Arrays.sort(certificatesToStore, Comparator.comparing(X509Certificate::getNotBefore));
            // Uses the same "rolloverDays + 1" window as determineTaskAction, so a promoted
            // long-lived certificate does not immediately qualify for rollover again.
            long currentTimePlusRolloverMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(rolloverDays + 1);
            long currentTimePlusGraceMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);

            // Find the first valid certificate in the sorted list, check that it expires 
            // after the advance rollover period or, failing that, 
            // has at least the grace period left before expiry
            for (X509Certificate cert : certificatesToStore) {
               // Returns the first certificate that outlives the rollover window. Otherwise the
               // earliest one with more than 10 minutes left is kept as a fallback. Example with
               // rolloverDays 7: A expires in 5 days and B in 30 days, so B is returned; without
               // B, A is returned.
               if (cert.getNotAfter().getTime() > currentTimePlusRolloverMillis) {
                  return cert;
               } else if (validCandidateCert == null && cert.getNotAfter().getTime() > currentTimePlusGraceMillis) {
                  validCandidateCert = cert;
               }
            }
         } else {
            logger.trace("No SAML signing certificates found in vault");
         }
         return validCandidateCert;
      } catch (KeyVaultException e) {
         logger.warn("Failed to fetch SAML signing certificates from vault {}", e.getMessage());
         throw e;
      }
   }

   /**
    * Promote certificate in vault as current certificate in server conf
    * 
    * @param vaultCert             the certificate to promote
    */
   public final void promoteAsCurrent(X509Certificate vaultCert) {
      // Update server certificate params.
      try {
         // Failures are logged and not rethrown, so the caller cannot tell whether the promotion
         // took effect.
         certificateHandler.updateServerCertParams(new CertificateId(vaultCert));
      } catch (Exception e) {
         logger.error("Failed to promote SAML signing certificate as current {}", e.getMessage());
      }
   }

   /**
    * Reset current certificate id in the server conf
    */
   public final void resetCurrentCertificate() {
      logger.debug("Resetting current SAML signing certificate in server LDAP");
      try {
         // Failures are logged and not rethrown.
         certificateHandler.resetServerCertId();
      } catch (Exception e) {
         logger.error("Failed to reset current SAML signing certificate {}", e.getMessage());
      }
   }

   /**
    * Remove invalid certificates from the signing and encryption keystores
    */
   public final void purgeInvalidCertificates() {
      final int rolloverDays = SslUtils.getManagedCertificateAdvanceRollOver();
      try {
         // Both aliases use the same advance rollover days. A failure on the signing alias skips
         // the encryption alias.
         keyVault.purgeInvalidCertificates(signingAlias, "Solbevo Horizon Certificates", rolloverDays);
         keyVault.purgeInvalidCertificates(encryptionAlias, "Solbevo Horizon Certificates", rolloverDays);
      } catch (KeyVaultException e) {
         // swallow exception
         logger.warn("Failed to purge invalid SAML certificates from vault", e);
      }
   }

   private X509Certificate[] getEndEntityCertificates() throws KeyVaultException {
      if (endEntityCertificatesCache == null) {
         // Only the signing alias is cached; encryptionAlias is never read here.
         endEntityCertificatesCache = (X509Certificate[]) keyVault.getEndEntityCertificates(signingAlias,
                  "Solbevo Horizon Certificates");
      }
      return endEntityCertificatesCache;
   }

}
