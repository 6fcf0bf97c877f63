/*
 * Describes one certificate to be handled: its subject and distinguished names, the candidate,
 * preferred and deleted friendly names, the store name, the RSA key length, the lifetime bounds
 * and the extended key usages. Values are gathered on the mutable builder and copied into public
 * final fields by the constructor. build does no validation, so unset strings stay null and unset
 * integers stay 0, and the lifetime bounds are stored as given.
 */
package com.solbevo.vdi.sharedcredman.certdata;

public class CertificateDescriptor {

    public final String certSubjectName;
    public final String certCandidateFriendlyName;
    public final String certPreferredFriendlyName;
    public final String certDeletedFriendlyName;
    public final String certStoreName;
    public final int rsaKeyLength;
    public final int minCertLifetime;
    public final int maxCertLifetime;
    public final String certDN;
    /**
     * The reference is final, but anyone holding the descriptor can still change the array's
     * elements.
     */
    public final String[] certEKUS; // NOPMD

    /**
     * Public, so a descriptor can be made from a builder directly as well as through build. The
     * EKU array is taken from the builder as is, so descriptors built from one builder share that
     * array.
     */
    public CertificateDescriptor(CertificateDescriptorBuilder builder) {
        this.certSubjectName = builder.certSubjectName;
        this.certCandidateFriendlyName = builder.certCandidateFriendlyName;
        this.certPreferredFriendlyName = builder.certPreferredFriendlyName;
        this.certDeletedFriendlyName = builder.certDeletedFriendlyName;
        this.certStoreName = builder.certStoreName;
        this.rsaKeyLength = builder.rsaKeyLength;
        this.minCertLifetime = builder.minCertLifetime;
        this.maxCertLifetime = builder.maxCertLifetime;
        this.certDN = builder.certDN;
        this.certEKUS = builder.certEKUS;
    }

    /**
     * Each setter returns the builder itself so calls can chain; a setter called twice keeps its
     * last value.
     */
    public static class CertificateDescriptorBuilder {

        private String certSubjectName;
        private String certCandidateFriendlyName;
        private String certPreferredFriendlyName;
        private String certDeletedFriendlyName;
        private String certStoreName;
        private int rsaKeyLength;
        private int minCertLifetime;
        private int maxCertLifetime;
        private String certDN;
        private String[] certEKUS; // NOPMD

        public CertificateDescriptorBuilder certSubjectName(String certSubjectName) {
            this.certSubjectName = certSubjectName;
            return this;
        }
        public CertificateDescriptorBuilder certCandidateFriendlyName(String certCandidateFriendlyName) {
            this.certCandidateFriendlyName = certCandidateFriendlyName;
            return this;
        }
        public CertificateDescriptorBuilder certPreferredFriendlyName(String certPreferredFriendlyName) {
            this.certPreferredFriendlyName = certPreferredFriendlyName;
            return this;
        }
        public CertificateDescriptorBuilder certDeletedFriendlyName(String certDeletedFriendlyName) {
            this.certDeletedFriendlyName = certDeletedFriendlyName;
            return this;
        }
        public CertificateDescriptorBuilder certStoreName(String certStoreName) {
            this.certStoreName = certStoreName;
            return this;
        }
        public CertificateDescriptorBuilder rsaKeyLength(int rsaKeyLength) {
            this.rsaKeyLength = rsaKeyLength;
            return this;
        }
        public CertificateDescriptorBuilder minCertLifetime(int minCertLifetime) {
            this.minCertLifetime = minCertLifetime;
            return this;
        }
        public CertificateDescriptorBuilder maxCertLifetime(int maxCertLifetime) {
            this.maxCertLifetime = maxCertLifetime;
            return this;
        }
        public CertificateDescriptorBuilder certDN(String certDN) {
            this.certDN = certDN;
            return this;
        }
        public CertificateDescriptorBuilder certEKUS(String[] certEKUS) { // NOPMD
            // Clones the caller's array so later changes to it do not reach the builder; a null
            // argument leaves the field null instead of throwing.
            this.certEKUS = certEKUS != null ? certEKUS.clone() : null; // NOPMD
            return this;
        }

        public CertificateDescriptor build() {
            return new CertificateDescriptor(this);
        }
    }
}
