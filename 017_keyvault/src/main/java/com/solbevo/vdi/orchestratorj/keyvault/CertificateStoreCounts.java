package com.solbevo.vdi.orchestratorj.keyvault;

/**
 * How many certificates of a store carry a friendly name: all of them, the valid ones and the
 * ones outside their validity period.
 */
public class CertificateStoreCounts {

    /** Certificates checked. */
    public int total;

    /** Certificates that are currently valid. */
    public int valid;

    /** Certificates that are expired or not yet valid. */
    public int exValidityPeriod;

    public CertificateStoreCounts(final int total, final int valid, final int exValidityPeriod) {
        this.total = total;
        this.valid = valid;
        this.exValidityPeriod = exValidityPeriod;
    }
}
