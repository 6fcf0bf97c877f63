/*
 * Turns provider settings into what the GDC Management API client needs: the normalized API URL
 * and its host, a trust manager, and a bearer-token Secret. The constructor resolves the endpoint
 * first, because the normalized URL becomes the token audience when the service-account
 * credentials are built. Parameter checks fail fast with ProviderException. The hostname and
 * serviceAccountKey parameters are required, while port is optional. The Secret refreshes the GDC
 * credentials each time it is invoked, so one config can outlive a single token.
 */
package com.solbevo.vdi.provider.gdc.config;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GdchCredentials;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.Secret;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.gdc.util.GdcSslUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.net.ssl.X509TrustManager;

import lombok.Getter;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration holder for GDC Management API server connections.
 *
 * <p>Built from a {@link ProviderSettings} object: the Management API URL comes from the
 * {@code hostname} and optional {@code port} parameters, and the bearer token is obtained
 * from the GDC service-account JSON key in the {@code serviceAccountKey} parameter.</p>
 */
@Getter
public class GdcConnectionConfig {

    /**
     * Static, so Lombok's class-level Getter generates no accessor for it; the remaining final
     * fields each get one.
     */
    private static final Logger log = Logger.getLogger(GdcConnectionConfig.class);
    private final String providerUuid;
    private final String hostname;
    /**
     * Holds the normalized URL; the client factory uses it as the ApiClient base path.
     */
    private final String managementApiUrl;
    /**
     * Holds a lambda rather than a fixed string, so each read can produce a current access token.
     */
    private final Secret bearerToken;
    private final X509TrustManager mgmtApiTrustManager;

    public GdcConnectionConfig(ProviderSettings settings) {
        this.providerUuid = settings.getProviderUuid();
        // Must run before buildBearerTokenSecret, which takes managementApiUrl as the audience.
        ManagementApiEndpoint managementEndpoint = extractManagementApiEndpoint(settings);
        this.hostname = managementEndpoint.host();
        this.managementApiUrl = managementEndpoint.url();
        this.bearerToken = buildBearerTokenSecret(settings, managementApiUrl, providerUuid);
        // Uses the trust manager from the settings for management API calls; the authentication
        // endpoint gets its own trust manager in parseGdchCredentials.
        this.mgmtApiTrustManager = GdcSslUtil.requireTrustManager(settings.getTrustManager(), this.providerUuid);
    }

    private static ManagementApiEndpoint extractManagementApiEndpoint(ProviderSettings settings) {
        FieldValue field = settings.getParameter("hostname")
                .orElseThrow(() -> new ProviderException(
                        ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                        ProviderType.GDC,
                        settings.getProviderUuid(),
                        "Missing required parameter: hostname"));

        // Rejects both non-primitive fields and primitives holding a non-String, such as a number.
        if (!(field instanceof PrimitiveValue<?> primitive)
                || !(primitive.getValue() instanceof String)) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    settings.getProviderUuid(),
                    "Parameter %s must be a primitive string value".formatted("hostname"));
        }

        // Trimming first means a whitespace-only hostname like "   " becomes null and is reported
        // as empty.
        String value = StringUtils.trimToNull((String) primitive.getValue());
        if (value == null) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    settings.getProviderUuid(),
                    "Parameter %s must not be empty".formatted("hostname"));
        }
        // The port is resolved here; a null result from extractManagementApiPort means no port
        // parameter was given.
        String normalized = GdcSslUtil.normalizeManagementApiUrl(value, settings.getProviderUuid(),
                extractManagementApiPort(settings));
        HttpUrl parsedUrl = HttpUrl.parse(normalized);
        // Keeps the bare host, used in factory error messages, alongside the full normalized URL.
        return new ManagementApiEndpoint(parsedUrl.host(), normalized);
    }

    /**
     * Accepts a numeric primitive or a numeric string. For example, " 8443 " is trimmed to 8443,
     * and 8443.0 is truncated by intValue to 8443.
     */
    private static Integer extractManagementApiPort(ProviderSettings settings) {
        Optional<FieldValue> field = settings.getParameter("port");
        if (field.isEmpty()) {
            // Null, not a default, so the URL normalizer decides what an absent port means.
            return null;
        }

        if (!(field.get() instanceof PrimitiveValue<?> primitive)) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    settings.getProviderUuid(),
                    "Parameter %s must be a number".formatted("port"));
        }

        Object value = primitive.getValue();
        try {
            if (value instanceof Number number) {
                return number.intValue();
            }
            // A string such as "abc" makes Integer.valueOf throw NumberFormatException, which
            // becomes INVALID_PARAMETER below.
            if (value instanceof String string) {
                return Integer.valueOf(string.trim());
            }
        } catch (NumberFormatException e) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    settings.getProviderUuid(),
                    "Parameter %s must be a valid port number".formatted("port"),
                    e);
        }

        // Reached for primitives that are neither Number nor String, for example a boolean.
        throw new ProviderException(
                ProviderErrorType.INVALID_PARAMETER,
                ProviderType.GDC,
                settings.getProviderUuid(),
                "Parameter %s must be a number".formatted("port"));
    }

    private static Secret buildBearerTokenSecret(ProviderSettings settings, String serverUrl, String providerId) {
        FieldValue field = settings.getParameter("serviceAccountKey")
                .orElseThrow(() -> new ProviderException(
                        ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                        ProviderType.GDC,
                        providerId,
                        "Missing required parameter: serviceAccountKey"));

        // The key must arrive as a SecretValue; a plain primitive string is rejected even if it
        // holds valid JSON.
        if (!(field instanceof SecretValue secretValue)) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    providerId,
                    "Parameter %s must be a secret value".formatted("serviceAccountKey"));
        }

        // The revealed JSON is used only for parsing here; the resulting credentials object is
        // captured by the lambda below.
        String serviceAccountKey = secretValue.getSecret().reveal();
        if (StringUtils.isBlank(serviceAccountKey)) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    providerId,
                    "Parameter %s must not be empty".formatted("serviceAccountKey"));
        }
        // Parsing happens eagerly, so a malformed key fails at construction rather than on the
        // first API call.
        GdchCredentials gdchCredentials = parseGdchCredentials(serviceAccountKey, serverUrl, providerId);

        // Each invocation refreshes only if the cached token has expired, then returns its value.
        // A null token is turned into an IOException so it takes the same AUTHENTICATION_FAILED
        // path as a refresh failure.
        return () -> {
            try {
                gdchCredentials.refreshIfExpired();
                return Optional.ofNullable(gdchCredentials.getAccessToken())
                        .map(AccessToken::getTokenValue)
                        .orElseThrow(() -> new IOException("Access token set to null"));

            } catch (IOException e) {
                throw new ProviderException(
                        ProviderErrorType.AUTHENTICATION_FAILED,
                        ProviderType.GDC,
                        providerId,
                        "Failed to refresh GDC service account token for provider: " + providerId, e);
            }
        };
    }

    /**
     * Parses a GDC service-account JSON key and returns {@link GdchCredentials}.
     *
     * @param serviceAccountKey raw JSON text
     * @param serverUrl         the GDC Management API URL used as the token audience
     * @param providerUuid      provider UUID used for error reporting
     * @return a fully initialised {@link GdchCredentials} instance
     * @throws ProviderException with {@link ProviderErrorType#INVALID_PARAMETER} if a URL is invalid
     *                           or with {@link ProviderErrorType#AUTHENTICATION_FAILED}
     *                           if the JSON key cannot be parsed
     */
    private static GdchCredentials parseGdchCredentials(
            String serviceAccountKey,
            String serverUrl,
            String providerUuid) {
        try {
            // Reads the JSON key from a UTF-8 byte stream; the transport factory given here is
            // replaced once the dedicated transport is built.
            GdchCredentials parsedCredentials = GdchCredentials.fromStream(
                    new ByteArrayInputStream(serviceAccountKey.getBytes(StandardCharsets.UTF_8)),
                    NetHttpTransport::new);

            // The token server URI comes from the key itself, so it is normalized as an HTTPS
            // endpoint with no explicit port override.
            URI authenticationEndpointUri = parsedCredentials.getTokenServerUri();
            String normalizedAuthenticationEndpointUrl = GdcSslUtil.normalizeHttpsEndpointUrl(
                    authenticationEndpointUri.toString(), providerUuid, "authentication endpoint", null);

            X509TrustManager authenticationEndpointTrustManager = GdcSslUtil
                    .buildAuthenticationEndpointTrustManager(providerUuid, normalizedAuthenticationEndpointUrl);
            // Built once and returned from the factory lambda, so every token refresh reuses the
            // same transport and its trust settings.
            NetHttpTransport transport = buildAuthenticationEndpointTransportBuilder(
                    providerUuid,
                    authenticationEndpointTrustManager).build();
            // Rebuilds the credentials so that token requests go to the normalized URI over the
            // custom transport.
            GdchCredentials base = parsedCredentials.toBuilder()
                    .setTokenServerUri(URI.create(normalizedAuthenticationEndpointUrl))
                    .setHttpTransportFactory(() -> transport)
                    .build();
            // The management API URL is the audience; URI.create throws IllegalArgumentException
            // on malformed input, which the first catch maps to INVALID_PARAMETER.
            URI audience = URI.create(serverUrl);
            return base.createWithGdchAudience(audience);

        } catch (IllegalArgumentException e) {
            // Catches IllegalArgumentException from any step in the try block, including the URL
            // helpers, and reports all of them under the hostname message.
            throw new ProviderException(
                    ProviderErrorType.INVALID_PARAMETER,
                    ProviderType.GDC,
                    providerUuid,
                    "Invalid hostname: " + e.getMessage(),
                    e
            );

        } catch (IOException e) {
            // Logs at debug level with the exception before rethrowing, so the stack trace stays
            // available without logging at error level.
            log.debug("Failed to parse GDC service account JSON credential for provider: {}", providerUuid, e);
            throw new ProviderException(
                    ProviderErrorType.AUTHENTICATION_FAILED,
                    ProviderType.GDC,
                    providerUuid,
                    "Failed to parse GDC service account JSON credential: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Package-private and returns an unbuilt builder, so callers can adjust the transport before
     * calling build.
     */
    static NetHttpTransport.Builder buildAuthenticationEndpointTransportBuilder(String providerUuid,
            X509TrustManager trustManager) {
        try {
            return new NetHttpTransport.Builder().setSslSocketFactory(
                    GdcSslUtil.createSslContext(trustManager).getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Failures to create the SSL context are reported as CONNECTION_FAILED, the same type
            // the client factory uses for its own SSL setup failures.
            throw new ProviderException(
                    ProviderErrorType.CONNECTION_FAILED,
                    ProviderType.GDC,
                    providerUuid,
                    "Failed to build custom HTTP transport for GDC auth: " + e.getMessage(), e);
        }
    }

    /**
     * Carries the host and the URL out of extractManagementApiEndpoint as one return value.
     */
    private record ManagementApiEndpoint(String host, String url) {
    }
}
