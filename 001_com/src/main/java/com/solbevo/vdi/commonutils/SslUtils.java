package com.solbevo.vdi.commonutils;

import javax.net.ssl.SSLContext;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The TLS and certificate settings of this process, set from the configuration and read by
 * everything that opens TLS connections or makes certificates. A setting set to null falls back
 * to its default.
 */
public final class SslUtils {

    /**
     * The side of a TLS connection a setting is for.
     */
    public enum sslRole {
        CLIENT("jdk.tls.client.SignatureSchemes"),
        SERVER("jdk.tls.server.SignatureSchemes");

        private final String signatureSchemesProperty;

        sslRole(String signatureSchemesProperty) {
            this.signatureSchemesProperty = signatureSchemesProperty;
        }
    }

    public static final String DEFAULT_PROTOCOL = "TLSv1.2";
    static final String[] DEFAULT_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};
    public static final int DEFAULT_RSA_KEY_LENGTH_BITS = 2048;
    /** Days before expiry a managed certificate is renewed. */
    public static final int DEFAULT_ADVANCE_ROLLOVER_DAYS = 30;
    static final String NAMED_GROUPS_PROPERTY = "jdk.tls.namedGroups";

    private static final Map<sslRole, String[]> cipherSuites = new EnumMap<>(sslRole.class);
    private static final Map<sslRole, String[]> secureProtocols = new EnumMap<>(sslRole.class);
    private static final Map<sslRole, String> preferredProtocols = new EnumMap<>(sslRole.class);
    private static final Map<sslRole, List<String>> signatureSchemes = new EnumMap<>(sslRole.class);
    private static volatile List<String> namedGroups;
    private static volatile boolean serverHonorsClientOrder = false;
    private static volatile boolean noManagedCertificate = false;
    private static volatile int managedCertificateAdvanceRollOver = DEFAULT_ADVANCE_ROLLOVER_DAYS;
    private static volatile int minimumRsaKeyLengthBits = DEFAULT_RSA_KEY_LENGTH_BITS;
    private static volatile int selfSignedCertRsaKeyLengthBits = DEFAULT_RSA_KEY_LENGTH_BITS;
    private static volatile Signature.Algorithm certificateSignatureAlgorithm = Signature.Algorithm.RSA_SHA256RSA;
    private static volatile List<Thumbprint.Algorithm> thumbprintAlgorithms = defaultThumbprintAlgorithms();
    private static volatile Thumbprint.Algorithm preferredThumbprintAlgorithm = Thumbprint.Algorithm.SHA_256;

    private SslUtils() {
    }

    // ---- protocols and cipher suites

    /**
     * @return the cipher suites for the role: the configured ones, else those the JRE enables
     */
    public static synchronized String[] getCipherSuites(sslRole role) {
        String[] suites = cipherSuites.get(role);
        if (suites != null) {
            return suites.clone();
        }
        try {
            return SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
        } catch (NoSuchAlgorithmException e) {
            return new String[0];
        }
    }

    public static synchronized void setCipherSuites(sslRole role, String[] suites) {
        putOrRemove(cipherSuites, role, suites == null || suites.length == 0 ? null : suites.clone());
    }

    /**
     * @return the protocol versions for the role: the configured ones, else TLS 1.3 and 1.2
     */
    public static synchronized String[] getSecureProtocols(sslRole role) {
        String[] protocols = secureProtocols.get(role);
        return (protocols != null ? protocols : DEFAULT_PROTOCOLS).clone();
    }

    public static synchronized void setSecureProtocols(sslRole role, String[] protocols) {
        putOrRemove(secureProtocols, role, protocols == null || protocols.length == 0 ? null : protocols.clone());
    }

    /**
     * @return the protocol an SSLContext for the role is made with
     */
    public static synchronized String getPreferredProtocol(sslRole role) {
        String p = preferredProtocols.get(role);
        return p != null ? p : DEFAULT_PROTOCOL;
    }

    public static synchronized void setPreferredProtocol(sslRole role, String protocol) {
        putOrRemove(preferredProtocols, role, protocol == null || protocol.isEmpty() ? null : protocol);
    }

    /**
     * Sets the signature schemes the JRE offers for the role (its system property
     * jdk.tls.client/server.SignatureSchemes); null or empty restores the JRE default.
     */
    public static synchronized void setSignatureSchemes(sslRole role, List<?> schemes) {
        List<String> list = toStrings(schemes);
        putOrRemove(signatureSchemes, role, list);
        setOrClearProperty(role.signatureSchemesProperty, list);
    }

    /**
     * Sets the key exchange groups the JRE offers (system property jdk.tls.namedGroups); null or
     * empty restores the JRE default.
     */
    public static void setNamedGroups(List<?> groups) {
        namedGroups = toStrings(groups);
        setOrClearProperty(NAMED_GROUPS_PROPERTY, namedGroups);
    }

    /**
     * @return true when a server picks the cipher suite in the client's order of preference
     */
    public static boolean getServerHonorsClientOrder() {
        return serverHonorsClientOrder;
    }

    public static void setServerHonorsClientOrder(Boolean honor) {
        serverHonorsClientOrder = honor != null && honor;
    }

    // ---- certificates

    /**
     * @return true when certificates are supplied by the administrator rather than made and
     *         renewed by the product
     */
    public static boolean isNoManagedCertificate() {
        return noManagedCertificate;
    }

    public static void setNoManagedCertificate(Boolean noManaged) {
        noManagedCertificate = noManaged != null && noManaged;
    }

    /**
     * @return days before expiry a managed certificate is renewed
     */
    public static int getManagedCertificateAdvanceRollOver() {
        return managedCertificateAdvanceRollOver;
    }

    public static void setManagedCertificateAdvanceRollOver(int days) {
        managedCertificateAdvanceRollOver = days > 0 ? days : DEFAULT_ADVANCE_ROLLOVER_DAYS;
    }

    public static int getMinimumRsaKeyLengthBits() {
        return minimumRsaKeyLengthBits;
    }

    public static void setMinimumRsaKeyLengthBits(int bits) {
        minimumRsaKeyLengthBits = bits > 0 ? bits : DEFAULT_RSA_KEY_LENGTH_BITS;
    }

    public static int getSelfSignedCertRsaKeyLengthBits() {
        return selfSignedCertRsaKeyLengthBits;
    }

    public static void setSelfSignedCertRsaKeyLengthBits(int bits) {
        selfSignedCertRsaKeyLengthBits = bits > 0 ? bits : DEFAULT_RSA_KEY_LENGTH_BITS;
    }

    /**
     * @return the algorithm self-signed certificates are signed with
     */
    public static Signature.Algorithm getCertificateSignatureAlgorithm() {
        return certificateSignatureAlgorithm;
    }

    /**
     * @param name a {@link Signature.Algorithm} name; null or an unknown name restores the default
     */
    public static void setCertificateSignatureAlgorithm(String name) {
        Signature.Algorithm a = Signature.Algorithm.fromLdapName(name);
        certificateSignatureAlgorithm = a != null ? a : Signature.Algorithm.RSA_SHA256RSA;
    }

    // ---- thumbprints

    /**
     * @return the thumbprint algorithms accepted when matching certificates
     */
    public static List<Thumbprint.Algorithm> getThumbprintAlgorithms() {
        return thumbprintAlgorithms;
    }

    /**
     * @param names {@link Thumbprint.Algorithm} names; unknown names are skipped, and null or no
     *              known name restores the default (all)
     */
    public static void setThumbprintAlgorithms(List<?> names) {
        List<Thumbprint.Algorithm> list = new ArrayList<>();
        if (names != null) {
            for (Object n : names) {
                Thumbprint.Algorithm a = Thumbprint.Algorithm.fromName(n == null ? null : n.toString());
                if (a != null && !list.contains(a)) {
                    list.add(a);
                }
            }
        }
        thumbprintAlgorithms = list.isEmpty() ? defaultThumbprintAlgorithms() : Collections.unmodifiableList(list);
    }

    /**
     * @return the algorithm new thumbprints are made with
     */
    public static Thumbprint.Algorithm getPreferredThumbprintAlgorithm() {
        return preferredThumbprintAlgorithm;
    }

    /**
     * @param name a {@link Thumbprint.Algorithm} name; null or an unknown name restores SHA_256
     */
    public static void setPreferredThumbprintAlgorithm(String name) {
        Thumbprint.Algorithm a = Thumbprint.Algorithm.fromName(name);
        preferredThumbprintAlgorithm = a != null ? a : Thumbprint.Algorithm.SHA_256;
    }

    /**
     * @return the thumbprint of the certificate with the given algorithm
     * @throws CertificateEncodingException when the certificate cannot be encoded
     */
    public static Thumbprint generateThumbprint(X509Certificate certificate, Thumbprint.Algorithm algorithm)
            throws CertificateEncodingException {
        try {
            return Thumbprint.of(certificate, algorithm);
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof CertificateEncodingException) {
                throw (CertificateEncodingException) e.getCause();
            }
            throw e;
        }
    }

    private static List<Thumbprint.Algorithm> defaultThumbprintAlgorithms() {
        return Collections.unmodifiableList(Arrays.asList(Thumbprint.Algorithm.values()));
    }

    private static List<String> toStrings(List<?> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object v : values) {
            if (v != null && !v.toString().trim().isEmpty()) {
                out.add(v.toString().trim());
            }
        }
        return out.isEmpty() ? null : Collections.unmodifiableList(out);
    }

    private static void setOrClearProperty(String property, List<String> values) {
        if (values == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, String.join(",", values));
        }
    }

    private static <V> void putOrRemove(Map<sslRole, V> map, sslRole role, V value) {
        if (value == null) {
            map.remove(role);
        } else {
            map.put(role, value);
        }
    }
}
