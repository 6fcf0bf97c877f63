package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.SharedCredManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;

/**
 * Admin SAML identity holder.
 *
 * Each instance represents one SAML identity (one entity ID). Loads certificates from the native key vault using
 * the adminsaml.sig and adminsaml.enc aliases, with fallback to vdm.ec and vdm.enc respectively.
 */
public class AdminSamlIdentity {

    private static final Logger logger = Logger.getLogger(AdminSamlIdentity.class);
    /**
     * Formatter for {@code validUntil} in IdP federation metadata.
     * See {@link #getMetadataValidUntil(List, List)}.
     */
    private static final DateTimeFormatter instantFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss.000'Z'")
            .withZone(DateTimeZone.UTC);

    /**
     * One vault instance shared by all identities and threads.
     */
    private static final NativeKeyVault keyVault = new NativeKeyVault();

    private final String entityId;
    private final List<X509Credential> signingCredentials;
    private final X509Credential preferredSigningCredential;
    private final List<X509Credential> encryptionCredentials;

    private AdminSamlIdentity(String entityId,
                              List<X509Credential> signingCredentials,
                              X509Credential preferredSigningCredential,
                              List<X509Credential> encryptionCredentials) {
        this.entityId = entityId;
        this.signingCredentials = signingCredentials;
        this.preferredSigningCredential = preferredSigningCredential;
        this.encryptionCredentials = encryptionCredentials;
    }

    /**
     * Build an instance for login: uses only the preferred signing certificate.
     *
     * @param entityId the SAML entity-ID.
     * @return a new instance.
     * @throws AdminSamlIdentityException if the preferred signing certificate is unavailable.
     */
    public static AdminSamlIdentity buildForLogin(String entityId) {
        // A private key is required. Failure throws the unchecked AdminSamlIdentityException
        // rather than returning an identity that cannot sign.
        X509Credential preferred = loadPreferredSigningCredential();
        return new AdminSamlIdentity(entityId, List.of(preferred), preferred, Collections.emptyList());
    }

    /**
     * Build an instance for SSO: uses only encryption certificates with private keys.
     *
     * @param entityId the SAML entity-id.
     * @return a new instance.
     */
    public static AdminSamlIdentity buildForSso(String entityId) {
        // Per-certificate failures are caught in loadCredentials. A missing key therefore gives an
        // empty or shorter list, possibly from the fallback alias, instead of an exception.
        return new AdminSamlIdentity(entityId,
                Collections.emptyList(),
                null,
                loadEncryptionCredentials(true));
    }

    /**
     * Build an instance for metadata: uses all available certificates (signing + encryption).
     *
     * @param entityId the SAML entity ID.
     * @return a new instance.
     */
    public static AdminSamlIdentity buildForMetadata(String entityId) {
        // Certificates only, so no private-key lookups are made. The preferred signing credential
        // is null.
        return new AdminSamlIdentity(entityId,
                loadSigningCredentials(false),
                null,
                loadEncryptionCredentials(false));
    }

    /**
     * Load the preferred signing credential together with its private key.
     *
     * @throws AdminSamlIdentityException if no preferred signing credential is available.
     */
    private static X509Credential loadPreferredSigningCredential() {
        X509Certificate cert;
        try {
            cert = SharedCredManager.getPreferredAdminSamlSigningCredentialWithFallback();
        } catch (SharedCredException e) {
            throw new AdminSamlIdentityException(
                    "Cannot get preferred Admin SAML signing credential: " + e.getMessage(), e);
        }
        if (cert == null) {
            throw new AdminSamlIdentityException(
                    "No preferred Admin SAML signing credential available");
        }
        return createCredential(cert, UsageType.SIGNING, true);
    }

    /**
     * Create an OpenSAML credential from a certificate.
     *
     * If a private key is required, it is loaded from the key vault and the credential is created with it;
     * failing to load it throws. Otherwise the credential is created without the private key.
     *
     * @param cert            the signing/encryption certificate.
     * @param usageType       the {@link UsageType}.
     * @param requirePrivateKey whether to load the private key.
     * @return the converted credential.
     */
    private static X509Credential createCredential(
            X509Certificate cert,
            UsageType usageType,
            boolean requirePrivateKey) {
        PrivateKey privateKey = null;
        if (requirePrivateKey) {
            try {
                privateKey = keyVault.getCertificateKey(
                        cert, "Solbevo Horizon Certificates", true);
            } catch (Exception e) {
                throw new AdminSamlIdentityException(
                        "Error loading private key for cert: " + e.getMessage(), e);
            }

            if (privateKey == null) {
                throw new AdminSamlIdentityException(
                        "Private key is required but could not be loaded for cert");
            }
        }


        // Without a key, the credential carries only the public certificate.
        BasicX509Credential credential = privateKey != null
                ? new BasicX509Credential(cert, privateKey)
                : new BasicX509Credential(cert);
        credential.setUsageType(usageType);
        return credential;
    }

    private static List<X509Credential> loadCredentialsWithFallback(
            String primaryAlias, String fallbackAlias,
            UsageType usageType, boolean requirePrivateKey) {
        List<X509Credential> credentials = loadCredentials(
                primaryAlias, usageType, requirePrivateKey);

        // The fallback runs only when the primary alias yields nothing. A partial primary list is
        // kept, and the two aliases are never merged.
        if (credentials.isEmpty()) {
            logger.debug("No '{}' credentials found; falling back to '{}'",
                    primaryAlias, fallbackAlias);
            credentials = loadCredentials(
                    fallbackAlias, usageType, requirePrivateKey);
        }

        // Callers get a read-only view.
        return Collections.unmodifiableList(credentials);
    }

    /**
     * Load signing credentials: tries adminsaml.sig first, then falls back to vdm.ec.
     *
     * @param requirePrivateKey whether to load private keys.
     */
    private static List<X509Credential> loadSigningCredentials(
            boolean requirePrivateKey) {
        return loadCredentialsWithFallback(
                "adminsaml.sig", "vdm.ec",
                UsageType.SIGNING, requirePrivateKey);
    }

    /**
     * Load encryption credentials: tries adminsaml.enc first, then falls back to vdm.enc.
     *
     * @param requirePrivateKey whether to load private keys.
     */
    private static List<X509Credential> loadEncryptionCredentials(
            boolean requirePrivateKey) {
        return loadCredentialsWithFallback(
                "adminsaml.enc", "vdm.enc",
                UsageType.ENCRYPTION, requirePrivateKey);
    }

    /**
     * Load credentials from an alias.
     *
     * @param keyAlias        the keystore alias.
     * @param usage           the credential usage type.
     * @param requirePrivateKey whether to load private keys.
     * @return list of loaded credentials.
     */
    private static List<X509Credential> loadCredentials(
            String keyAlias, UsageType usage, boolean requirePrivateKey) {

        List<X509Credential> credentials = new ArrayList<>();

        try {
            Certificate[] certs =
                    keyVault.getEndEntityCertificates(
                            keyAlias, "Solbevo Horizon Certificates");

            // Null or no certificates give an empty list, which triggers the fallback alias.
            if (ArrayUtils.isEmpty(certs)) {
                return credentials;
            }

            // A non-X509 certificate fails the cast. That exception is caught below like any
            // other.
            for (Certificate cert : certs) {
                X509Credential credential =
                        createCredential((X509Certificate) cert, usage, requirePrivateKey);
                credentials.add(credential);
            }

        } catch (Exception e) {
            // Credentials loaded before the failure are returned. Later certificates under this
            // alias are not tried.
            logger.error("Error loading credentials for '{}': {}", keyAlias, e.getMessage());
        }

        return credentials;
    }

    /** Returns the SAML entity ID for this identity. */
    public String getEntityId() {
        return entityId;
    }

    /** Returns the loaded signing credentials. Empty list if none are available. */
    public List<X509Credential> getSigningCredentials() {
        return signingCredentials;
    }

    /** Returns the preferred signing credential, or {@code null} if unavailable. */
    public X509Credential getPreferredSigningCredential() {
        return preferredSigningCredential;
    }

    /** Returns the loaded encryption credentials. Empty list if none are available. */
    public List<X509Credential> getEncryptionCredentials() {
        return encryptionCredentials;
    }

    /** Returns the admin ACS URLs. */
    public List<AssertionConsumerService> getAllCsAcsUrls() {
        return SamlUtil.getAdminAcsUrls("/auth/saml/sso");
    }

    /**
     * Returns the ACS URL for the local (self) FQDN. */
    public String getSelfCsAcsUrl() {
        return SamlUtil.getSelfCsAcsUrl("/auth/saml/sso");
    }

    /**
     * Compute the latest safe time to cache IdP federation metadata for the current certificate set.
     *
     * Uses the earliest certificate expiration ({@code min(notAfter)}) across signing and encryption credentials,
     * subtracts the configured managed certificate advance roll-over days, and then applies
     * {@link #computeRolloverAdjustment(long)} (0.5% of the remaining time). The value is normalized to whole
     * seconds in UTC.
     *
     * @param signingCredentials   signing certs (may be empty).
     * @param encryptionCredentials encryption certs (may be empty).
     * @return end-of-cache instant for published Federation Metadata.
     * @throws IllegalArgumentException if both lists are empty or null
     */
    public static DateTime getMetadataValidUntil(List<X509Credential> signingCredentials,
                                                   List<X509Credential> encryptionCredentials) {
        // Either list alone is enough. Only both null or empty is rejected.
        if ((signingCredentials == null || signingCredentials.isEmpty())
                && (encryptionCredentials == null || encryptionCredentials.isEmpty())) {
            throw new IllegalArgumentException(
                    "At least one signing or encryption credential must be provided");
        }
        // Takes the latest notAfter within each list, then the earlier of the two. Example:
        // signing expiring on days 100 and 200 and encryption on day 150 give day 150.
        Date latestSigning = getLatestNotAfter(signingCredentials);
        Date latestEncryption = getLatestNotAfter(encryptionCredentials);

        Date earliestExpiry;
        if (latestSigning != null && latestEncryption != null) {
            earliestExpiry = latestSigning.before(latestEncryption)
                    ? latestSigning : latestEncryption;
        } else if (latestSigning != null) {
            earliestExpiry = latestSigning;
        } else {
            earliestExpiry = latestEncryption;
        }

        // Apply rollover adjustment to account for certificate refresh
        Instant now = Instant.now();
        long remainingTime = earliestExpiry.getTime() - now.toEpochMilli();
        int managedCertificateAdvanceRollOver =
                SslUtils.getManagedCertificateAdvanceRollOver();
        logger.trace("Configured managedCertificateAdvanceRollOver: {}",
                managedCertificateAdvanceRollOver);

        // Clamped at zero, so within the roll-over window or after expiry there is no adjustment.
        // The roll-over days only shrink the base of the 0.5% cut and are not subtracted from the
        // result. Example: 365 days left with 30 roll-over days gives 335 days = 482,400 min, and
        // the result is expiry minus 2,412 min.
        remainingTime = Math.max(0,
                remainingTime - TimeUnit.DAYS.toMillis(managedCertificateAdvanceRollOver));
        var rollOver = computeRolloverAdjustment(remainingTime);
        logger.debug("{} minutes adjusted when certificates expire in {} minutes", TimeUnit.MILLISECONDS.toMinutes(rollOver), TimeUnit.MILLISECONDS.toMinutes(remainingTime));
        var earliestExpiryAdjusted = earliestExpiry.toInstant().minusMillis(rollOver);

        // The pattern prints milliseconds as a literal "000". Printing and parsing back truncates
        // to whole seconds in UTC.
        DateTime dt = new DateTime(Date.from(earliestExpiryAdjusted));
        // Normalize to second-precision UTC
        return instantFormatter.parseDateTime(instantFormatter.print(dt));
    }

    /**
     * Returns null for a null or empty list.
     */
    private static Date getLatestNotAfter(List<X509Credential> credentials) {
        if (credentials == null || credentials.isEmpty()) {
            return null;
        }

        Date latest = null;
        for (X509Credential cred : credentials) {
            X509Certificate cert = cred.getEntityCertificate();
            Date notAfter = cert.getNotAfter();
            if (latest == null || notAfter.after(latest)) {
                latest = notAfter;
            }
        }
        return latest;
    }

    /**
     * Calculate rollover adjustment time as 0.5% of the remaining certificate validity.
     */
    private static long computeRolloverAdjustment(long remainingTime) {
        double REDUCE_PERCENT = 0.005; // 0.5%

        // The cast truncates toward zero. remainingTime is never negative here, so neither is the
        // result.
        return (long) (remainingTime * REDUCE_PERCENT);
    }

    /**
     * Thrown when an {@link AdminSamlIdentity} cannot be built
     * (e.g. the preferred signing credential is unavailable).
     */
    public static class AdminSamlIdentityException extends RuntimeException {
        /**
         * Unchecked, so the build methods need no throws clause.
         */
        public AdminSamlIdentityException(String message) {
            super(message);
        }

        public AdminSamlIdentityException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
