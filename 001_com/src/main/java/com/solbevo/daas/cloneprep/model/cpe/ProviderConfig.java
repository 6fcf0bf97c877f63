package com.solbevo.daas.cloneprep.model.cpe;

import java.util.Objects;
import javax.net.ssl.X509TrustManager;

/**
 * Provider connection settings.
 */
public class ProviderConfig {

    /**
     * Identifies a provider endpoint and the account used on it.
     */
    public static class ProviderConnectionId {
        public String uuid;
        public String urlEndPoint;
        public String userName;
        public Integer port;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ProviderConnectionId other)) {
                return false;
            }
            return Objects.equals(uuid, other.uuid) && Objects.equals(urlEndPoint, other.urlEndPoint)
                    && Objects.equals(userName, other.userName) && Objects.equals(port, other.port);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uuid, urlEndPoint, userName, port);
        }

        @Override
        public String toString() {
            return "ProviderConnectionId{uuid=" + uuid + ", urlEndPoint=" + urlEndPoint + ", userName=" + userName + "}";
        }
    }

    /**
     * Everything needed to connect to a provider.
     */
    public static class ProviderConnectionSpec {
        public ProviderConnectionId providerConnId;
        public ProviderType providerType;
        /** Name of the provider plug-in (a provider API ProviderType) for generic providers. */
        public String providerClientName;
        public String password;
        public String sslCertThumbprint;
        public String sslCertThumbprintAlgo;
        public String computePolicies;
        public String featureSet;
        public Boolean parentsDisabled;
        public Boolean instantCloneDebugEnabled;
        /** Trust manager for the provider's TLS certificate; when null the thumbprint is used. */
        public transient X509TrustManager x509TrustManager;

        @Override
        public String toString() {
            return "ProviderConnectionSpec{providerConnId=" + providerConnId + ", providerType=" + providerType
                    + ", providerClientName=" + providerClientName + "}";
        }
    }
}
