/*
 * Holds vCenter connection data: an identity made of endpoint and user, and a spec that adds
 * credentials, a certificate thumbprint, a feature bit mask and compute policies.
 */
package com.solbevo.daas.cloneprep.service;

import java.math.BigInteger;
import java.util.Objects;
import java.util.Set;

/**
 * vCenter connection settings.
 */
public class VcConfig {

    public static class VcConnectionId {
        public String urlEndPoint;
        public String userName;

        /**
         * Two ids are equal when both endpoint and user match, with null matching null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof VcConnectionId other)) {
                return false;
            }
            return Objects.equals(urlEndPoint, other.urlEndPoint) && Objects.equals(userName, other.userName);
        }

        /**
         * Hashes the same two fields that equals compares, so equal ids always produce equal hash
         * codes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(urlEndPoint, userName);
        }

        @Override
        public String toString() {
            return "VcConnectionId{urlEndPoint=" + urlEndPoint + ", userName=" + userName + "}";
        }
    }

    public static class VcConnectionSpec {
        public VcConnectionId vcConnId;
        public String password;
        public String sslCertThumbprint;
        /**
         * Bit mask read by Feature, with one bit per feature ordinal; a null mask counts as having
         * no features.
         */
        public BigInteger featureSet;
        public Set<ComputePolicy> computePolicies;
        public boolean parentsDisabled;
        public boolean instantCloneDebugEnabled;

        /**
         * Prints only the id, leaving the password and thumbprint out of the string.
         */
        @Override
        public String toString() {
            return "VcConnectionSpec{vcConnId=" + vcConnId + "}";
        }
    }
}
