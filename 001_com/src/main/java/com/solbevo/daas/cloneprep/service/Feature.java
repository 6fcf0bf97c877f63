package com.solbevo.daas.cloneprep.service;

import java.math.BigInteger;

/**
 * Optional features of the vCenter clone engine. A feature set is a bit mask with one bit per
 * feature (bit = ordinal).
 */
public enum Feature {
    CBRC(true),
    EDRS(true),
    SINGLE_NODE_VSAN(true),
    SPBM_RW(true),
    SKIP_KMSERVER_VERIFICATION(false);

    private final boolean enabledByDefault;

    Feature(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public boolean isSupported(BigInteger featureSet) {
        return featureSet != null && featureSet.testBit(ordinal());
    }

    public BigInteger enable(BigInteger featureSet) {
        return (featureSet == null ? BigInteger.ZERO : featureSet).setBit(ordinal());
    }

    /** The features enabled unless configured otherwise. */
    public static BigInteger getDefaultFeatureSet() {
        BigInteger featureSet = BigInteger.ZERO;
        for (Feature feature : values()) {
            if (feature.enabledByDefault) {
                featureSet = feature.enable(featureSet);
            }
        }
        return featureSet;
    }
}
