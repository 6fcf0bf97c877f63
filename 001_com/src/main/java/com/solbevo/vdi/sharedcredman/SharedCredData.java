package com.solbevo.vdi.sharedcredman;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Cluster Certificate Data.
 */
public class SharedCredData {

    private static final int HASHCODE_INIT = 9;

    private static final int SIGNING_RSA_KEY_LIFE_DAYS = 365;
    private static final int ENCRYPTION_RSA_KEY_LIFE_DAYS = 1;

    private final String clusterGuid;
    private byte[] credentials;
    private byte[] encryptionData;
    private volatile CertificateId certId;
    private CertificateId pendingCertId;
    private CertificateId encCertId;

    private volatile boolean rekey;
    private String rekeyNode;
    private boolean encryptionRekey;
    private String encryptionRekeyNode;

    private int sanIndex;
    private int encryptionSanIndex;

    private int signingCertLifetime;
    private int encryptionCertLifetime;

    private boolean manageCerts;



    public SharedCredData(String guid, byte[] creds, byte[] encData,
            String certIssuer, String certSerial, String pendingCertIssuer, String pendingCertSerial, String encCertIssuer, String encCertSerial,
                          String rekeyNode, String encryptionRekeyNode, int sanIndex, int encryptionSanIndex, int signingCertLifetime, int encryptionCertLifetime,
                          boolean managementDisabled) {
        this.clusterGuid = guid;
        this.credentials = creds;
        this.certId = new CertificateId(certIssuer, certSerial);
        this.pendingCertId = new CertificateId(pendingCertIssuer, pendingCertSerial);
        this.encCertId = new CertificateId(encCertIssuer, encCertSerial);
        this.encryptionData = encData;
        this.rekey = rekeyNode != null;
        this.rekeyNode = rekeyNode;
        this.encryptionRekey = encryptionRekeyNode != null;
        this.encryptionRekeyNode = encryptionRekeyNode;
        this.sanIndex = sanIndex;
        this.encryptionSanIndex = encryptionSanIndex;
        this.signingCertLifetime = signingCertLifetime;
        this.encryptionCertLifetime = encryptionCertLifetime;
        this.manageCerts = !managementDisabled;
    }

    /**
     * Sets the credentials.
     * 
     * @param credentials
     *            the new credentials
     */
    void setCredentials(byte[] credentials) {
        this.credentials = credentials;
    }

    /**
     * Sets the id.
     * 
     * @param id
     *            the new id
     */
    void setId(CertificateId id) {
        this.certId = id;
    }

    /**
     * Gets the GUID.
     * 
     * @return the GUID
     */
    String getGuid() {
        return this.clusterGuid;
    }

    /**
     * Creds length.
     * 
     * @return the length of the credentials, 0 if there are none
     */
    int credsLength() {
        return this.credentials == null ? 0 : this.credentials.length;
    }

    /**
     * Encryption data length.
     *
     * @return the length of the encryption data, 0 if there is none
     */
    int encryptionDataLength() {
        return this.encryptionData == null ? 0 : this.encryptionData.length;
    }

    /**
     * Gets the credentials.
     * 
     * @return the credentials
     */
    byte[] getCreds() {
        return this.credentials;
    }

    /**
     * Gets the encryption data.
     *
     * @return the encryptionData
     */
    byte[] getEncryptionData() {
        return this.encryptionData;
    }

    /**
     * Sets the encryptionData.
     *
     * @param encryptionData
     *            the new encryptionData
     */
    void setEncryptionData(byte[] encryptionData) {
        this.encryptionData = encryptionData;
    }

    /**
     * Gets the ID.
     * 
     * @return the ID
     */
    CertificateId getId() {
        return this.certId;
    }

    /**
     * Gets the rekey status.
     * 
     * @return the rekey status
     */
    String getRekey(boolean signing) {
        if (signing) {
            return Boolean.toString(this.rekey);
        } else {
            return Boolean.toString(this.encryptionRekey);
        }
    }

    /**
     * Gets the node requesting rekey.
     * 
     * @return the node -null = none.
     */
    String getRekeyNode(boolean signing) {
        if (signing) {
            return this.rekeyNode;
        } else {
            return this.encryptionRekeyNode;
        }
    }

    /**
     * Returns the requested state for this type of cert creator.
     * 
     * @param signing
     *            signing or encryption
     * @return true, if is rekey
     */
    boolean isRekey(boolean signing) {
        if (signing) {
            return this.rekey;
        } else {
            return this.encryptionRekey;
        }
    }

    /**
     * Clears the rekey request for the specified type of certificate (signing or encryption).
     *
     * @param signing
     *            signing or encryption
     */
    void resetRekey(boolean signing) {
        if (signing) {
            this.rekey = false;
            this.rekeyNode = null;
        } else {
            this.encryptionRekey = false;
            this.encryptionRekeyNode = null;
        }
    }

    /**
     * Gets the SAN index for the specified type of certificate.
     * 
     * @return the sAN index
     */
    int getSanIndex(boolean signing) {
        if (signing) {
            return this.sanIndex;
        } else {
            return this.encryptionSanIndex;
        }
    }

    /**
     * Returns the number of days to set for the certificate creation.
     * 
     * Falls back to a default lifetime when no positive value is set.
     *
     * @param signing
     *            signing or encryption
     * @return the Cert lifetime
     */
    int getCertLifetime(boolean signing) {
        if (signing) {
            return this.signingCertLifetime > 0 ? this.signingCertLifetime : SIGNING_RSA_KEY_LIFE_DAYS;
        } else {
            return this.encryptionCertLifetime > 0 ? this.encryptionCertLifetime : ENCRYPTION_RSA_KEY_LIFE_DAYS;
        }
    }


    /**
     * Sets the certificate lifetime value.
     *
     * @param signing
     *            signing or encryption
     * @param lifetime
     *            the new certificate lifetime
     */
    void setCertLifetime(boolean signing, int lifetime) {
        if (signing) {
            this.signingCertLifetime = lifetime;
        } else {
            this.encryptionCertLifetime = lifetime;
        }
    }

    /**
     * Returns true if certificate management logic should be done.
     * 
     * @return true if cert maintenance should be done.
     */
    boolean shouldManageCerts() {
        return this.manageCerts;
    }


    public CertificateId getPendingCertId() {
        return pendingCertId;
    }
    public void setPendingCertId(CertificateId pendingCertId) {
        this.pendingCertId = pendingCertId;
    }
    public CertificateId getEncCertId() {
        return encCertId;
    }
    public void setEncCertId(CertificateId encCertId) {
        this.encCertId = encCertId;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder(HASHCODE_INIT, HASHCODE_INIT);
        hcb.append(this.clusterGuid);
        hcb.append(this.credentials);
        hcb.append(this.sanIndex);
        hcb.append(this.signingCertLifetime);
        hcb.append(this.rekey);
        hcb.append(this.rekeyNode);
        hcb.append(this.encryptionData);
        hcb.append(this.encryptionSanIndex);
        hcb.append(this.encryptionCertLifetime);
        hcb.append(this.encryptionRekey);
        hcb.append(this.encryptionRekeyNode);
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SharedCredData pd)) {
            return false;
        }

        EqualsBuilder eqb = new EqualsBuilder();
        eqb.append(this.clusterGuid, pd.clusterGuid);
        eqb.append(this.credentials, pd.credentials);
        eqb.append(this.sanIndex, pd.sanIndex);
        eqb.append(this.signingCertLifetime, pd.signingCertLifetime);
        eqb.append(this.rekey, pd.rekey);
        eqb.append(this.rekeyNode, pd.rekeyNode);
        eqb.append(this.encryptionData, pd.encryptionData);
        eqb.append(this.encryptionSanIndex, pd.encryptionSanIndex);
        eqb.append(this.encryptionCertLifetime, pd.encryptionCertLifetime);
        eqb.append(this.encryptionRekey, pd.encryptionRekey);
        eqb.append(this.encryptionRekeyNode, pd.encryptionRekeyNode);
        return eqb.isEquals();
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClusterCertData:[");
        sb.append("clusterGuid=").append(getGuid());
        sb.append(",credentials(size)=").append(credsLength());
        sb.append(",certIssuer=").append(certId.issuerAsString());
        sb.append(",certSerial=").append(certId.serialAsString());
        sb.append(",sanIndex=").append(getSanIndex(true));
        sb.append(",signCertLifetime=").append(getCertLifetime(true));
        sb.append(",rekey=");
        String reknode = getRekeyNode(true);
        if (reknode != null) {
            sb.append(reknode);
        } else {
            sb.append(getRekey(true));
        }
        sb.append(",encdata(size)=").append(encryptionDataLength());
        sb.append(",encSanIndex=").append(getSanIndex(false));
        sb.append(",encCertLifetime=").append(getCertLifetime(false));
        sb.append(",encRekey=");
        String encreknode = getRekeyNode(false);
        if (encreknode != null) {
            sb.append(encreknode);
        } else {
            sb.append(getRekey(false));
        }


        sb.append(']');
        return sb.toString();

    }
}
