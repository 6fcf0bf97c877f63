/*
 * Fetches an OpenShift cluster's OAuth authorization server metadata and returns a normalized
 * authorization URL. discoverOAuthAuthorizationUrl checks the client and API URL, then resolves
 * the well-known path against the API base and issues a plain GET. It reads authorization_endpoint
 * via textField and passes it to toOAuthAuthorizationUrl, which validates and rebuilds it. Every
 * failure ends as a ProviderException tagged with the provider UUID, whether it comes from
 * configuration, HTTP status, a missing field, a malformed endpoint, JSON parsing or I/O.
 */
package com.solbevo.vdi.provider.openshift.discovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Discovers OpenShift OAuth endpoints from the standard OAuth Authorization Server well-known endpoint.
 *
 * <p>The cluster's {@code /.well-known/oauth-authorization-server} document is queried and
 * its {@code authorization_endpoint} is turned into the OAuth authorization URL.</p>
 */
public final class OpenshiftOAuthDiscovery {

    private static final Logger log = Logger.getLogger(OpenshiftOAuthDiscovery.class);

    /**
     * Shared across calls and used only for readTree, which is thread-safe once the mapper is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Prevents instantiation, since every member is static.
     */
    private OpenshiftOAuthDiscovery() {
    }

    /**
     * Discovers the OpenShift OAuth authorization URL from the cluster API server.
     *
     * <p>Queries {@code /.well-known/oauth-authorization-server} and converts
     * {@code authorization_endpoint} to an OAuth authorization URL.</p>
     *
     * @throws ProviderException if discovery fails or the response is invalid
     */
    public static String discoverOAuthAuthorizationUrl(OkHttpClient apiClient, String apiServiceUrl,
            String providerUuid) {
        if (apiClient == null) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT, providerUuid,
                    "API HTTP client is required to discover the OpenShift OAuth endpoint.");
        }

        // HttpUrl.parse returns null for malformed or non-http(s) input, e.g. "api.cluster:6443"
        // without a scheme.
        HttpUrl apiBase = HttpUrl.parse(apiServiceUrl);
        if (apiBase == null) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT, providerUuid,
                    "Invalid OpenShift API URL for OAuth discovery: " + apiServiceUrl);
        }

        HttpUrl wellKnownUrl = apiBase.resolve("/.well-known/oauth-authorization-server");
        if (wellKnownUrl == null) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT, providerUuid,
                    "Failed to resolve OAuth well-known URL from API URL: " + apiServiceUrl);
        }

        log.debug("Discovering OpenShift OAuth endpoint from {}", wellKnownUrl);

        // No Authorization header is set here; the request carries only what apiClient itself
        // adds.
        Request request = new Request.Builder()
                .url(wellKnownUrl)
                .get()
                .build();

        // try-with-resources closes the response on every path, including the ProviderExceptions
        // thrown inside the block.
        try (Response response = apiClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                int code = response.code();
                log.error("OAuth well-known discovery failed for {} with HTTP {}", wellKnownUrl, code);
                throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.OPENSHIFT,
                        providerUuid,
                        "Failed to discover OpenShift OAuth endpoint from " + wellKnownUrl + " (HTTP "
                                + code + ")");
            }

            // Jackson parse errors are JsonProcessingException, a subclass of IOException, so
            // malformed JSON lands in the IOException branch below.
            JsonNode root = MAPPER.readTree(response.body().string());
            // A missing field and a non-string value such as a number both yield null and hit the
            // same error.
            String authorizationEndpoint = textField(root, "authorization_endpoint");
            if (authorizationEndpoint == null || authorizationEndpoint.isBlank()) {
                log.error("OAuth well-known response from {} is missing authorization_endpoint", wellKnownUrl);
                throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.OPENSHIFT,
                        providerUuid,
                        "OpenShift OAuth well-known response from " + wellKnownUrl
                                + " is missing authorization_endpoint");
            }

            String authorizationUrl = toOAuthAuthorizationUrl(authorizationEndpoint, providerUuid);
            log.debug("Discovered OpenShift OAuth authorization URL {} from authorization_endpoint {}",
                    authorizationUrl, authorizationEndpoint);
            return authorizationUrl;
        } catch (ProviderException ex) {
            // ProviderExceptions raised inside the try pass through unchanged, keeping their own
            // error type and message.
            throw ex;
        } catch (IOException ex) {
            // Both network and JSON parse failures are reported as OPERATION_FAILED, with the
            // original exception kept as the cause.
            log.error("OAuth well-known discovery failed for {}. Cause: {}", wellKnownUrl, ex.getMessage());
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.OPENSHIFT, providerUuid,
                    "Failed to discover OpenShift OAuth endpoint from " + wellKnownUrl + ". Cause: " + ex.getMessage(),
                    ex);
        }
    }

    /**
     * Rebuilds the discovered endpoint URL using only scheme, host, port, and non-empty path
     * segments from {@code authorization_endpoint}. Query parameters, fragments and credentials
     * are dropped. The endpoint must be an https URL with a host and at least one non-empty
     * path segment.
     */
    static String toOAuthAuthorizationUrl(String authorizationEndpoint, String providerUuid) {
        HttpUrl endpoint = HttpUrl.parse(authorizationEndpoint);
        if (endpoint == null || !"https".equalsIgnoreCase(endpoint.scheme())
                || endpoint.host().isEmpty()
                || endpoint.pathSegments().stream().noneMatch(segment -> !segment.isEmpty())) {
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.OPENSHIFT,
                    providerUuid,
                    "Invalid authorization_endpoint in OAuth well-known response: " + authorizationEndpoint);
        }

        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(endpoint.scheme())
                .host(endpoint.host())
                .port(endpoint.port());
        // Skipping empty segments collapses double slashes and drops a trailing slash:
        // /oauth/authorize/ has segments [oauth, authorize, ""] and is rebuilt without the final
        // slash.
        for (String segment : endpoint.pathSegments()) {
            if (!segment.isEmpty()) {
                builder.addPathSegment(segment);
            }
        }
        return builder.build().toString();
    }

    /**
     * Returns text only for JSON string nodes; absent fields, JSON null, numbers, arrays and
     * objects all give null.
     */
    private static String textField(JsonNode root, String field) {
        JsonNode node = root.get(field);
        if (node != null && node.isTextual()) {
            return node.asText();
        }
        return null;
    }
}
