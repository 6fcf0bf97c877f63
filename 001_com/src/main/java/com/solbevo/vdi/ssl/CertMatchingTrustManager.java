/*
 * Decides whether a TLS peer's certificate chain is accepted. Server checks first run the full
 * validation (dates, PKIX path to the runtime's trusted roots without revocation, host name); if
 * that fails, the end-entity certificate's thumbprint is compared with the one the
 * ThumbprintManager trusts for the host and port in this thread's CertContext. The caller must put
 * host and port in the context before the handshake; the optional container is reset and then
 * filled with the certificate and which check passed. Client checks validate the chain only, with
 * no host name and no thumbprint fallback.
 */
package com.solbevo.vdi.ssl;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate chain that validates against the trusted root certificates of this
 * Java runtime and names the server, or, failing that, whose end-entity certificate matches the
 * thumbprint the {@link ThumbprintManager} trusts for the server. The server's host and port are
 * taken from this thread's {@link CertContext}; what was found is written to its container.
 */
public class CertMatchingTrustManager implements X509TrustManager {

    private static final Logger log = Logger.getLogger(CertMatchingTrustManager.class);

    private final ThumbprintManager thumbprintManager;

    /**
     * @param thumbprintManager the trusted thumbprints; null to use the default manager current
     *                          at the time of each check
     */
    public CertMatchingTrustManager(ThumbprintManager thumbprintManager) {
        this.thumbprintManager = thumbprintManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("missing cert chain");
        }
        // No host name is passed, so client chains are checked for dates and path only.
        validateCertificateChain(chain, authType, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("missing cert chain");
        }
        // peek does not create a context, so a thread without one gets a null host, port 0 and no
        // container.
        CertContext context = CertContext.peekThreadLocal();
        String hostname = context != null ? context.getHostName() : null;
        int port = context != null ? context.getPort() : 0;
        CertContext.CertContainer container = context != null ? context.getCertContainer() : null;
        // The container is reset before validation so flags from an earlier handshake on this
        // thread cannot remain.
        if (container != null) {
            container.certificate = chain[0];
            container.certValid = false;
            container.thumbprintMatched = false;
        }

        try {
            validateCertificateChain(chain, authType, hostname);
            if (container != null) {
                container.certValid = true;
            }
        } catch (InvalidCertificateException ice) {
            // An injected manager takes precedence; otherwise the default is fetched anew on each
            // failing check.
            ThumbprintManager manager = thumbprintManager != null ? thumbprintManager : ThumbprintManager.getDefault();
            if (manager == null || manager.isThumbprintMatchingDisabled()) {
                log.debug("invalid certificate (and thumbprint matching is disabled) for {}:{}: {}", hostname, port,
                        ice.getMessage());
                // The original exception is rethrown unchanged, so callers see every validation
                // reason.
                throw ice;
            }
            // Without a host name no thumbprint can be looked up, and the chain is refused as
            // having no trusted thumbprint.
            Thumbprint expected = hostname != null ? manager.getTrustedThumbprint(hostname, port) : null;
            if (expected == null) {
                log.debug("invalid certificate (and no trusted thumbprint) for {}:{}: {}", hostname, port,
                        ice.getMessage());
                throw new NoTrustedThumbprintException(ice);
            }
            // The received thumbprint uses the expected one's algorithm so that equals compares
            // like with like.
            Thumbprint received = SslUtils.generateThumbprint(chain[0], expected.getAlgorithm());
            if (!expected.equals(received)) {
                log.debug("invalid certificate (doesn't match trusted thumbprint) for {}:{}: {}", hostname, port,
                        ice.getMessage());
                throw new MismatchedThumbprintException(ice);
            }
            log.debug("invalid certificate (trusted by thumbprint) for {}:{}: {}", hostname, port, ice.getMessage());
            // Returning normally accepts the chain; certValid stays false and thumbprintMatched
            // tells the caller why it was trusted.
            if (container != null) {
                container.thumbprintMatched = true;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustedRoots().clone();
    }

    /**
     * Validates the chain against the trusted roots of this Java runtime (revocation is not
     * checked) and, when a host name is given, checks that the end-entity certificate names it.
     *
     * @throws InvalidCertificateException telling every reason the chain is invalid
     */
    public void validateCertificateChain(X509Certificate[] chain, String authType, String hostname)
            throws InvalidCertificateException {
        // All checks run and every failure is collected. For example, an expired leaf from an
        // unknown issuer for the wrong host gives EXPIRED, NOT_TRUSTED and NAME_MISMATCH; the
        // EnumSet absorbs the second EXPIRED that the path validator reports for the same leaf.
        Set<InvalidCertificateException.Reason> reasons = EnumSet.noneOf(InvalidCertificateException.Reason.class);
        X509Certificate leaf = chain[0];
        try {
            leaf.checkValidity();
        } catch (CertificateExpiredException e) {
            reasons.add(InvalidCertificateException.Reason.EXPIRED);
        } catch (CertificateNotYetValidException e) {
            reasons.add(InvalidCertificateException.Reason.NOT_YET_VALID);
        }

        String chainReasons = null;
        Throwable cause = null;
        try {
            validatePath(chain);
        } catch (CertPathValidatorException e) {
            // CertPathValidatorException is caught before its supertype so its reason can be
            // mapped; any other security failure counts as NOT_TRUSTED.
            reasons.add(reasonOf(e.getReason()));
            chainReasons = e.getMessage();
            cause = e;
        } catch (GeneralSecurityException e) {
            reasons.add(InvalidCertificateException.Reason.NOT_TRUSTED);
            chainReasons = e.getMessage();
            cause = e;
        }

        // Skipped when no host name is given, as for client chains.
        if (hostname != null && !namesHost(leaf, hostname)) {
            reasons.add(InvalidCertificateException.Reason.NAME_MISMATCH);
        }
        if (!reasons.isEmpty()) {
            throw new InvalidCertificateException(reasons, chainReasons, cause);
        }
    }

    private static void validatePath(X509Certificate[] chain) throws GeneralSecurityException {
        // Roots are read again from the runtime on every validation. With no roots, the
        // PKIXParameters constructor rejects the empty anchor set and the chain ends up
        // NOT_TRUSTED.
        X509Certificate[] roots = trustedRoots();
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate root : roots) {
            anchors.add(new TrustAnchor(root, null));
        }
        // A chain may end with the root itself; the path handed to the validator stops below it.
        List<X509Certificate> path = new ArrayList<>(Arrays.asList(chain));
        // Trailing certificates that are trusted roots are dropped, keeping at least the leaf:
        // [leaf, intermediate, root] becomes [leaf, intermediate]. Without this the validator
        // would receive the anchor itself as part of the path.
        while (path.size() > 1 && Arrays.asList(roots).contains(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
        PKIXParameters params = new PKIXParameters(anchors);
        // Revocation is off, so no revocation lists or responders are consulted.
        params.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(certPath, params);
    }

    private static InvalidCertificateException.Reason reasonOf(CertPathValidatorException.Reason reason) {
        if (reason == CertPathValidatorException.BasicReason.EXPIRED) {
            return InvalidCertificateException.Reason.EXPIRED;
        } else if (reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
            return InvalidCertificateException.Reason.NOT_YET_VALID;
        } else if (reason == CertPathValidatorException.BasicReason.REVOKED) {
            return InvalidCertificateException.Reason.REVOKED;
        } else if (reason == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
            return InvalidCertificateException.Reason.CANT_CHECK_REVOKED;
        } else if (reason == PKIXReason.INVALID_KEY_USAGE) {
            return InvalidCertificateException.Reason.INVALID_USAGE;
        }
        // Any reason not listed above, including a null reason, becomes NOT_TRUSTED.
        return InvalidCertificateException.Reason.NOT_TRUSTED;
    }

    /**
     * The roots the runtime's default trust manager accepts (its cacerts or javax.net.ssl.trustStore).
     */
    private static X509Certificate[] trustedRoots() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the runtime's default trust store; the issuers
            // of the first X509 trust manager found are returned.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return ((X509TrustManager) tm).getAcceptedIssuers();
                }
            }
        } catch (GeneralSecurityException e) {
            log.warn("Unable to read the trusted root certificates: {}", e.getMessage());
        }
        // On failure an empty array is returned, so every path validation fails.
        return new X509Certificate[0];
    }

    /**
     * True when a DNS or IP subject alternative name of the certificate matches the host, or, if
     * it has no DNS names, its common name does. A leading "*." matches one label.
     */
    static boolean namesHost(X509Certificate cert, String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // Brackets are stripped so "[::1]" is compared as the address "::1".
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        boolean ipLiteral = h.matches("[0-9.]+") || h.indexOf(':') >= 0;
        boolean hasDnsName = false;
        try {
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    Integer type = (Integer) name.get(0);
                    String value = String.valueOf(name.get(1));
                    // Subject alternative name type 2 is a DNS name and type 7 an IP address; DNS
                    // names are only matched against non-IP hosts, and IP entries only against IP
                    // literals.
                    if (type == 2) {
                        hasDnsName = true;
                        if (!ipLiteral && nameMatches(value, h)) {
                            return true;
                        }
                    } else if (type == 7 && ipLiteral && sameAddress(value, h)) {
                        return true;
                    }
                }
            }
        } catch (CertificateParsingException e) {
            log.debug("Unparsable subject alternative names: {}", e.getMessage());
        }
        // Any DNS name in the certificate rules out the common name, even for an IP host whose IP
        // entries did not match.
        if (hasDnsName) {
            return false;
        }
        String cn = commonName(cert);
        return cn != null && (ipLiteral ? sameAddress(cn, h) : nameMatches(cn, h));
    }

    private static boolean nameMatches(String pattern, String host) {
        String p = pattern.toLowerCase(Locale.ROOT);
        if (p.startsWith("*.")) {
            int dot = host.indexOf('.');
            // The wildcard covers exactly one leading label: "*.example.com" matches
            // "a.example.com" (".example.com" equals ".example.com") but not "a.b.example.com" or
            // "example.com". dot > 0 rejects hosts without a dot or starting with one.
            return dot > 0 && host.substring(dot).equals(p.substring(1));
        }
        return p.equals(host);
    }

    private static boolean sameAddress(String a, String b) {
        // Only values that look like IP literals are compared, so a DNS common name never matches
        // an IP host.
        if (!(a.matches("[0-9.]+") || a.indexOf(':') >= 0)) {
            return false;
        }
        try {
            // Comparing parsed addresses makes "::1" equal "0:0:0:0:0:0:0:1"; if parsing fails, a
            // case-insensitive text comparison decides.
            return InetAddress.getByName(a).equals(InetAddress.getByName(b));
        } catch (UnknownHostException | SecurityException e) {
            return a.equalsIgnoreCase(b);
        }
    }

    private static String commonName(X509Certificate cert) {
        try {
            // LdapName lists RDNs from the right end of the name, so with several CN values the
            // one written last in the subject string is returned.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            log.debug("Unparsable subject: {}", e.getMessage());
        }
        return null;
    }
}
