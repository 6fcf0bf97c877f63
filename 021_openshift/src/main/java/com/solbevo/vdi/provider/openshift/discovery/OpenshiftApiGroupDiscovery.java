package com.solbevo.vdi.provider.openshift.discovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.openshift.connection.OpenshiftApiTokenManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Discovers which API groups are available in an OpenShift cluster by querying {@code /apis}.
 */
public class OpenshiftApiGroupDiscovery {

    private static final Logger log = Logger.getLogger(OpenshiftApiGroupDiscovery.class);

    private static final long TOKEN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);

    private final OkHttpClient apiClient;
    private final OpenshiftApiTokenManager tokenManager;
    private final HttpUrl apiBaseUrl;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param apiClient       shared OkHttp client
     * @param tokenManager    manages token acquisition/refresh
     * @param apiServiceUrl   the OpenShift cluster base URL (e.g. {@code https://api.my-cluster.example.com:6443})
     */
    public OpenshiftApiGroupDiscovery(OkHttpClient apiClient,
                                      OpenshiftApiTokenManager tokenManager,
                                      String apiServiceUrl) {
        this.apiClient = apiClient;
        this.tokenManager = tokenManager;
        // HttpUrl.parse returns null for a malformed URL, so apiBaseUrl may be null;
        // discoverApiGroups then returns an empty set instead of failing.
        this.apiBaseUrl = HttpUrl.parse(apiServiceUrl);
        log.debug("Initialized openshift API group discovery for cluster {}", apiBaseUrl);
    }

    /**
     * Queries {@code GET /apis} and returns the set of all available API group names.
     * Returns an empty set if the client, token manager or base URL is missing, the
     * {@code /apis} URL cannot be resolved, or the request is not successful.
     * Other failures are logged and rethrown.
     */
    public Set<String> discoverApiGroups() throws Exception {
        Set<String> groups = new HashSet<>();

        if (apiClient == null || tokenManager == null || apiBaseUrl == null) {
            log.warn("API group discovery skipped for cluster {} — client, token manager or base URL is null", apiBaseUrl);
            return groups;
        }

        try {
            // Token failures, including the 5 s timeout, fall through to the catch below and are
            // rethrown to the caller.
            String token = tokenManager.getTokenBlocking(TOKEN_TIMEOUT_MS);

            HttpUrl apisUrl = apiBaseUrl.resolve("apis");
            if (apisUrl == null) {
                log.warn("Failed to resolve apis url from base url {}", apiBaseUrl);
                return groups;
            }

            Request request = new Request.Builder()
                    .url(apisUrl)
                    .header("Authorization", "Bearer " + token)
                    .get()
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                // A non-2xx status yields the same empty set as a cluster that reports no groups.
                if (!response.isSuccessful() || response.body() == null) {
                    log.warn("Failed to query cluster {} for API group discovery: HTTP {}",
                            apiBaseUrl, response.code());
                    return groups;
                }

                JsonNode root = mapper.readTree(response.body().string());
                JsonNode apiGroups = root.get("groups");
                // A missing or non-array "groups" gives an empty set. Entries without a textual
                // "name" are skipped, and the set merges duplicate names.
                if (apiGroups != null && apiGroups.isArray()) {
                    for (JsonNode g : apiGroups) {
                        JsonNode name = g.get("name");
                        if (name != null && name.isTextual()) {
                            groups.add(name.asText());
                        }
                    }
                }

                log.debug("Discovered {} API groups for cluster {}: {}",
                        groups.size(),
                        apiBaseUrl,
                        groups);
            }
        } catch (Exception e) {
            // Only the message is logged here; the exception itself is rethrown unchanged.
            log.warn("API group discovery failed for cluster {}: {}",
                    apiBaseUrl,
                    e.getMessage());
            throw e;
        }

        return groups;
    }
}
