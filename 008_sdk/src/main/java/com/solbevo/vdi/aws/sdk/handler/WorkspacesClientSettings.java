/*
 * Mutable holder for the region and the two encrypted key parts that the client factories read.
 * Setters can replace any field after construction, and equals and hashCode compare all three
 * fields, so a setter call changes both results.
 */
package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.crypto.DestroyableString;

import java.util.Objects;

public class WorkspacesClientSettings {
    private String region;
    private DestroyableString accessKeyId;
    private DestroyableString secretAccessKey;

    /**
     * References are stored as given, with no copy and no null check.
     */
    public WorkspacesClientSettings(String region, DestroyableString accessKeyId, DestroyableString secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.region = region;
        this.secretAccessKey = secretAccessKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public DestroyableString getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(DestroyableString accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public DestroyableString getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(DestroyableString secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WorkspacesClientSettings that = (WorkspacesClientSettings) o;
        // Null fields match only null fields; non-null key parts compare through
        // DestroyableString's own equals.
        return Objects.equals(region, that.region) &&
                Objects.equals(accessKeyId, that.accessKeyId) &&
                Objects.equals(secretAccessKey, that.secretAccessKey);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Each field is folded in as 31 times the running result plus its hash, with null counting
        // 0; three null fields give 17*31*31*31 = 506447.
        result = 31 * result + ((region != null) ? region.hashCode() : 0);
        result = 31 * result + ((accessKeyId != null) ? accessKeyId.hashCode() : 0);
        result = 31 * result + ((secretAccessKey != null) ? secretAccessKey.hashCode() : 0);

        return result;
    }
}
