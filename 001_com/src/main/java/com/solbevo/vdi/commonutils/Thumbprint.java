package com.solbevo.vdi.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * The digest of a certificate with the algorithm that made it, shown as colon-separated hex
 * pairs ("ab:cd:..."). Two thumbprints are equal when algorithm and digest are, however the hex
 * is separated or cased.
 */
public class Thumbprint {

    /**
     * A thumbprint algorithm; the constant name is the name stored in settings.
     */
    public enum Algorithm {
        SHA_1("SHA-1", 20),
        SHA_256("SHA-256", 32),
        SHA_384("SHA-384", 48),
        SHA_512("SHA-512", 64);

        /** JCA name of the digest. */
        public final String digest;
        /** Length of the digest in bytes. */
        public final int length;

        Algorithm(String digest, int length) {
            this.digest = digest;
            this.length = length;
        }

        /**
         * @param name the constant name or the JCA name, ignoring case
         * @return the algorithm, or null for an unknown name
         */
        public static Algorithm fromName(String name) {
            if (name == null) {
                return null;
            }
            String n = name.trim();
            for (Algorithm a : values()) {
                if (a.name().equalsIgnoreCase(n) || a.digest.equalsIgnoreCase(n)) {
                    return a;
                }
            }
            return null;
        }

        static Algorithm fromLength(int bytes) {
            for (Algorithm a : values()) {
                if (a.length == bytes) {
                    return a;
                }
            }
            return null;
        }
    }

    private final Algorithm algorithm;
    private final String thumbprint;

    /**
     * @param algorithm  the algorithm of the digest
     * @param thumbprint the digest as hex, with or without separators
     */
    public Thumbprint(Algorithm algorithm, String thumbprint) {
        if (algorithm == null || thumbprint == null) {
            throw new IllegalArgumentException("algorithm and thumbprint are required");
        }
        this.algorithm = algorithm;
        this.thumbprint = thumbprint;
    }

    /**
     * Computes the thumbprint of a certificate.
     */
    public static Thumbprint of(X509Certificate certificate, Algorithm algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm.digest).digest(certificate.getEncoded());
            return new Thumbprint(algorithm, toHex(digest));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException("cannot compute " + algorithm + " thumbprint", e);
        }
    }

    /**
     * Reads a thumbprint written as hex (any separators), optionally led by the algorithm name
     * and '=' (e.g. "SHA_256=ab:cd:..."); without a name the algorithm follows from the length.
     *
     * @throws IllegalArgumentException when the text is no thumbprint
     */
    public static Thumbprint fromString(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no thumbprint");
        }
        String t = text.trim();
        Algorithm algorithm = null;
        int eq = t.indexOf('=');
        if (eq > 0) {
            algorithm = Algorithm.fromName(t.substring(0, eq));
            if (algorithm == null) {
                throw new IllegalArgumentException("unknown thumbprint algorithm in " + text);
            }
            t = t.substring(eq + 1).trim();
        }
        String hex = normalise(t);
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("not a thumbprint: " + text);
        }
        if (algorithm == null) {
            algorithm = Algorithm.fromLength(hex.length() / 2);
            if (algorithm == null) {
                throw new IllegalArgumentException("no thumbprint algorithm has " + hex.length() / 2 + " bytes: " + text);
            }
        }
        return new Thumbprint(algorithm, t);
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * @return the digest as given
     */
    public String getThumbprint() {
        return thumbprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Thumbprint)) {
            return false;
        }
        Thumbprint other = (Thumbprint) o;
        return algorithm == other.algorithm && normalise(thumbprint).equals(normalise(other.thumbprint));
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode() * 31 + normalise(thumbprint).hashCode();
    }

    @Override
    public String toString() {
        return algorithm.name() + "=" + thumbprint;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    private static String normalise(String hex) {
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (c != ':' && c != ' ' && c != '-') {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
