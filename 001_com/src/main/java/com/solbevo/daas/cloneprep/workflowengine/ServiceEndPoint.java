/*
 * Identifies the service an action talks to by an id and a URL; two endpoints are equal when both
 * values are equal, null values included.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

import java.util.Objects;

/**
 * The service (provider or vCenter endpoint) an action talks to.
 */
public class ServiceEndPoint {
    private final String id;
    private final String url;

    public ServiceEndPoint(ProviderConfig.ProviderConnectionSpec connSpec) {
        // A null spec or a null providerConnId yields an endpoint whose id and url are both null.
        this(connSpec != null && connSpec.providerConnId != null ? connSpec.providerConnId.uuid : null,
                connSpec != null && connSpec.providerConnId != null ? connSpec.providerConnId.urlEndPoint : null);
    }

    public ServiceEndPoint(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceEndPoint other)) {
            return false;
        }
        // Objects.equals lets two null fields compare equal.
        return Objects.equals(id, other.id) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, url);
    }

    @Override
    public String toString() {
        // Shows only the URL; the id is left out.
        return "ServiceEndPoint{" + url + "}";
    }
}
