/*
 * Serves as the cache key for provider connections: it holds one connection spec and bases
 * equality and hashing on twelve of its values. These are the connection id's uuid, endpoint URL
 * and user name, plus type, client name, password, certificate thumbprint and algorithm, compute
 * policies, feature set and two flags. Specs that agree on all of them map to the same cached
 * connection.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

import java.util.Objects;

public class ProviderConnectionConfig {
    private final ProviderConfig.ProviderConnectionSpec provConnSpec;

    public ProviderConnectionConfig(ProviderConfig.ProviderConnectionSpec provConnSpec) {
        // A null spec is rejected here because equals and hashCode dereference provConnSpec and
        // its providerConnId without further checks.
        Assert.that(provConnSpec != null, "providerConnectionSpec cannot be null");
        this.provConnSpec = provConnSpec;
    }

    public ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec() {
        return provConnSpec;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so a subclass instance never equals a ProviderConnectionConfig
        // even when all values match.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        var provConnConfig = (ProviderConnectionConfig) obj;
        // Objects.equals treats two nulls as equal; for example, two specs differing only in
        // password are unequal, so the factory builds a separate connection for each.
        return Objects.equals(provConnSpec.providerConnId.uuid, provConnConfig.provConnSpec.providerConnId.uuid) &&
                Objects.equals(provConnSpec.providerConnId.urlEndPoint, provConnConfig.provConnSpec.providerConnId.urlEndPoint) &&
                Objects.equals(provConnSpec.providerConnId.userName, provConnConfig.provConnSpec.providerConnId.userName) &&
                Objects.equals(provConnSpec.providerType, provConnConfig.provConnSpec.providerType) &&
                Objects.equals(provConnSpec.providerClientName, provConnConfig.provConnSpec.providerClientName) &&
                Objects.equals(provConnSpec.password, provConnConfig.provConnSpec.password) &&
                Objects.equals(provConnSpec.sslCertThumbprint, provConnConfig.provConnSpec.sslCertThumbprint) &&
                Objects.equals(provConnSpec.sslCertThumbprintAlgo, provConnConfig.provConnSpec.sslCertThumbprintAlgo) &&
                Objects.equals(provConnSpec.computePolicies, provConnConfig.provConnSpec.computePolicies) &&
                Objects.equals(provConnSpec.featureSet, provConnConfig.provConnSpec.featureSet) &&
                Objects.equals(provConnSpec.parentsDisabled, provConnConfig.provConnSpec.parentsDisabled) &&
                Objects.equals(provConnSpec.instantCloneDebugEnabled, provConnConfig.provConnSpec.instantCloneDebugEnabled);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal keys always produce equal
        // hashes, as the factory's HashMap requires.
        return Objects.hash(
                provConnSpec.providerConnId.uuid,
                provConnSpec.providerConnId.urlEndPoint,
                provConnSpec.providerConnId.userName,
                provConnSpec.providerType,
                provConnSpec.providerClientName,
                provConnSpec.password,
                provConnSpec.sslCertThumbprint,
                provConnSpec.sslCertThumbprintAlgo,
                provConnSpec.computePolicies,
                provConnSpec.featureSet,
                provConnSpec.parentsDisabled,
                provConnSpec.instantCloneDebugEnabled
        );
    }
}
