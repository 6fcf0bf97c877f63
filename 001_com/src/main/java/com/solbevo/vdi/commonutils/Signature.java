package com.solbevo.vdi.commonutils;

/**
 * Signature algorithms of certificates and tokens.
 */
public final class Signature {

    /**
     * An RSA signature algorithm; the constant name is the name stored in LDAP and settings.
     */
    public enum Algorithm {
        RSA_SHA1RSA("SHA1withRSA", "SHA-1"),
        RSA_SHA256RSA("SHA256withRSA", "SHA-256"),
        RSA_SHA384RSA("SHA384withRSA", "SHA-384"),
        RSA_SHA512RSA("SHA512withRSA", "SHA-512");

        /** JCA name of the signature algorithm. */
        public final String jcaName;
        /** JCA name of its digest. */
        public final String digest;

        Algorithm(String jcaName, String digest) {
            this.jcaName = jcaName;
            this.digest = digest;
        }

        /**
         * @param name the constant name (ignoring case) or the JCA name
         * @return the algorithm, or null for an unknown name
         */
        public static Algorithm fromLdapName(String name) {
            if (name == null) {
                return null;
            }
            String n = name.trim();
            for (Algorithm a : values()) {
                if (a.name().equalsIgnoreCase(n) || a.jcaName.equalsIgnoreCase(n)) {
                    return a;
                }
            }
            return null;
        }
    }

    private Signature() {
    }
}
