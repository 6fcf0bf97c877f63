/*
 * Holds one cluster's shared certificate credential: the certificate bytes, the current and
 * pending certificate ids, a rekey flag with its node, a SAN index and a lifetime in days, plus a
 * fallback lifetime. Instances are made only through the nested builder, which the constructor
 * copies field by field. After that, only the ids, bytes and lifetime can be replaced, and
 * resetRekey clears the rekey pair. Equality and hashing cover the bytes, SAN index, raw lifetime
 * and rekey pair, but not the ids, cluster guid or management flag.
 */
package com.solbevo.vdi.sharedcredman.certdata;

import com.solbevo.vdi.sharedcredman.CertificateId;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Certificate data held as a shared credential, with its certificate id,
 * pending certificate id, rekey state, SAN index and lifetime.
 */
public class CertificateData {

    protected boolean manageCerts;
    protected final String clusterGuid;
    /**
     * Volatile, so a thread reading the id sees the latest value stored by setCertificateId
     * without locking; pendingCertId has no such guarantee.
     */
    protected volatile CertificateId certId;
    private CertificateId pendingCertId;
    protected byte[] certificates;
    protected volatile boolean rekey;
    protected String rekeyNode;
    protected int sanIndex;
    protected int certLifetime;
    /**
     * Fallback lifetime that getCertLifetime returns when certLifetime is zero or negative; it is
     * fixed at build time and left out of equals and hashCode.
     */
    private final int DEFAULT_RSA_KEY_LIFE_DAYS;

    protected CertificateData(CertificateDataBuilder builder) {
        this.certificates = builder.certificates;
        this.certId = builder.certId;
        this.pendingCertId = builder.pendingCertId;
        this.rekey = builder.rekey;
        this.rekeyNode = builder.rekeyNode;
        this.sanIndex = builder.sanIndex;
        this.certLifetime = builder.certLifetime;
        this.manageCerts = builder.manageCerts;
        this.clusterGuid = builder.clusterGuid;
        this.DEFAULT_RSA_KEY_LIFE_DAYS = builder.defaultRsaKeyLifeDays;
    }

    public CertificateId getCertificateId() {
        return certId;
    }

    public void setCertificateId(CertificateId certId) {
        this.certId = certId;
    }

    public CertificateId getPendingCertId() {
        return pendingCertId;
    }

    public void setPendingCertId(CertificateId pendingCertId) {
        this.pendingCertId = pendingCertId;
    }

    public byte[] getCertificates() {
        return certificates;
    }

    public void setCertificates(byte[] certificates) {
        this.certificates = certificates;
    }

    public boolean isRekey() {
        return rekey;
    }

    /**
     * Gives "true" or "false", which toString prints when no rekey node is set.
     */
    public String getRekey() {
        return Boolean.toString(rekey);
    }

    public String getRekeyNode() {
        return rekeyNode;
    }

    public int getSanIndex() {
        return sanIndex;
    }

    /**
     * A non-positive stored value counts as unset: with certLifetime 0 and the builder's default
     * of 1 this returns 1, while 30 returns 30. equals still compares the raw field, so 0 and an
     * explicit 1 are unequal even though both report 1 here.
     */
    public int getCertLifetime() {
        return certLifetime > 0 ? certLifetime : defaultCertLifetime();
    }

    public void setCertLifetime(int certLifetime) {
        this.certLifetime = certLifetime;
    }

    public String getClusterGuid() {
        return this.clusterGuid;
    }

    public boolean shouldManageCerts() {
        return this.manageCerts;
    }
    
    /**
     * A null array counts as length 0, so toString can report a size without its own null check.
     */
    public int certLength() {
        return this.certificates == null ? 0 : (this.certificates.length);
    }

    /**
     * Clears both fields together, so toString then prints rekey=false rather than an old node
     * name.
     */
    public void resetRekey() {
        this.rekey = false;
        this.rekeyNode = null;
    }

    protected int defaultCertLifetime() {
        return DEFAULT_RSA_KEY_LIFE_DAYS;
    }

    /**
     * Serves as both the initial value and the multiplier; HashCodeBuilder requires both to be
     * odd, which 9 is.
     */
    protected static final int HASHCODE_INIT = 9;

    @Override
    public int hashCode() {
        // Must append the same fields as equals so that equal objects hash alike; appending the
        // byte array hashes its contents, not its identity.
        HashCodeBuilder hcb = new HashCodeBuilder(HASHCODE_INIT, HASHCODE_INIT);
        hcb.append(certificates);
        hcb.append(sanIndex);
        hcb.append(certLifetime);
        hcb.append(rekey);
        hcb.append(rekeyNode);
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof CertificateData) {
            CertificateData pd = (CertificateData) o;
            EqualsBuilder eqb = new EqualsBuilder();
            // Compares the certificate arrays element by element rather than by reference.
            eqb.append(certificates, pd.certificates);
            eqb.append(sanIndex, pd.sanIndex);
            eqb.append(certLifetime, pd.certLifetime);
            eqb.append(rekey, pd.rekey);
            eqb.append(rekeyNode, pd.rekeyNode);
            return eqb.isEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CertificateData:[");
        sb.append("certificate(size)=").append(certLength());
        sb.append(",certId=").append(this.certId);
        sb.append(",pendingCertId=").append(this.pendingCertId);
        sb.append(",sanIndex=").append(getSanIndex());
        sb.append(",signCertLifetime=").append(getCertLifetime());
        sb.append(",rekey=");
        // A rekey node, when present, is printed in place of the flag, for example rekey=nodeA;
        // otherwise the output reads rekey=true or rekey=false.
        String node = getRekeyNode();
        if (node != null) {
            sb.append(node);
        } else {
            sb.append(getRekey());
        }
        sb.append(']');
        return sb.toString();
    }

    public static class CertificateDataBuilder {
        private final String clusterGuid;
        private boolean manageCerts;
        private byte[] certificates;
        private CertificateId certId;
        private CertificateId pendingCertId;
        private boolean rekey;
        private String rekeyNode;
        private int sanIndex;
        private int certLifetime;
        /**
         * Used when defaultRsaKeyLifeDays is never called, so an unset lifetime then reports 1
         * day.
         */
        private int defaultRsaKeyLifeDays = 1;

        /**
         * The guid is the only value required up front, because the built object keeps it in a
         * final field with no setter.
         */
        public CertificateDataBuilder(String clusterGuid) {
            this.clusterGuid = clusterGuid;
        }

        public CertificateDataBuilder certificates(byte[] certificates) {
            this.certificates = certificates;
            return this;
        }

        public CertificateDataBuilder certificateId(CertificateId certId) {
            this.certId = certId;
            return this;
        }

        public CertificateDataBuilder pendingCertId(CertificateId pendingCertId) {
            this.pendingCertId = pendingCertId;
            return this;
        }

        public CertificateDataBuilder rekey(boolean rekey) {
            this.rekey = rekey;
            return this;
        }

        public CertificateDataBuilder rekeyNode(String rekeyNode) {
            this.rekeyNode = rekeyNode;
            return this;
        }

        public CertificateDataBuilder sanIndex(int sanIndex) {
            this.sanIndex = sanIndex;
            return this;
        }

        public CertificateDataBuilder certLifetime(int certLifetime) {
            this.certLifetime = certLifetime;
            return this;
        }

        public CertificateDataBuilder manageCerts(boolean manageCerts) {
            this.manageCerts = manageCerts;
            return this;
        }

        public CertificateDataBuilder defaultRsaKeyLifeDays(int defaultRsaKeyLifeDays) {
            this.defaultRsaKeyLifeDays = defaultRsaKeyLifeDays;
            return this;
        }
        public CertificateData build() {
            return new CertificateData(this);
        }
    }
}
