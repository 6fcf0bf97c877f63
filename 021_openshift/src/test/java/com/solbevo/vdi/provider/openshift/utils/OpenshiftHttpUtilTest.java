/*
 * Checks that the API HTTP client built by OpenshiftHttpUtil rejects a server whose certificate
 * does not name the host in the URL, even though the certificate chain itself is trusted.
 */
package com.solbevo.vdi.provider.openshift.utils;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.openshift.OpenshiftStandIn;

import java.net.InetAddress;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;

class OpenshiftHttpUtilTest {

    @Test
    void theApiClientChecksTheHostName() throws Exception {
        try (OpenshiftStandIn cluster = new OpenshiftStandIn("admin", "secret")) {
            // The cluster's trust manager accepts its certificate chain, leaving the host name as
            // the check that fails; an empty value list is enough here.
            ProviderSettings settings = new ProviderSettings("openshift-1", ProviderType.OPENSHIFT,
                    AuthType.USERNAME_PASSWORD, List.of(), cluster.trustManager());
            // The cluster's certificate names localhost only; it is reached here under another name.
            var bundle = OpenshiftHttpUtil.createApiHttpClient("https://api.cluster.example:" + cluster.port(), settings);
            // Resolves every host name to localhost, so the connection reaches the cluster while
            // TLS still checks against api.cluster.example.
            OkHttpClient client = bundle.apiClient().newBuilder()
                    .dns(host -> List.of(InetAddress.getByName("localhost"))).build();
            ProviderException e = assertThrows(ProviderException.class,
                    () -> OpenshiftHttpUtil.verifyApiServerTlsConnectivity(client, bundle.apiServiceUrl(), settings));
            // The cause must be the peer verification failure, not some other connection error.
            assertInstanceOf(SSLPeerUnverifiedException.class, e.getCause());
        }
    }
}
