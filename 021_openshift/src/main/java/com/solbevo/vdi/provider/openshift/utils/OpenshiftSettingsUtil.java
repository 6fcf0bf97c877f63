package com.solbevo.vdi.provider.openshift.utils;

import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.openshift.OpenshiftConstants;

import java.util.Objects;
import java.util.Optional;

import okhttp3.HttpUrl;

/**
 * Utility methods for working with OpenShift provider settings.
 */
public final class OpenshiftSettingsUtil {

    private OpenshiftSettingsUtil() {
    }

    /**
     * Checks if the provider settings contain the hostname parameter.
     *
     * @param settings the provider settings
     * @return true if hostname is present and is a primitive value
     */
    public static boolean hasHostnameParameter(ProviderSettings settings) {
        return settings.getParameter("hostname")
                .filter(fv -> fv instanceof PrimitiveValue)
                .isPresent();
    }

    /**
     * Builds an OpenShift URL from provider settings without performing I/O.
     *
     * @param settings the provider settings containing hostname and optionally port
     * @return the OpenShift URL, or empty if hostname parameter is missing or blank
     */
    public static Optional<String> buildOpenshiftUrlFromSettings(ProviderSettings settings) {
        if (!hasHostnameParameter(settings)) {
            return Optional.empty();
        }
        String hostname = getHostname(settings);
        if (hostname == null || hostname.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(buildOpenshiftUrl(hostname, getPort(settings)));
    }

    private static String getHostname(ProviderSettings settings) {
        return settings.getParameter("hostname")
                .filter(fv -> fv instanceof PrimitiveValue)
                .map(fv -> (String) ((PrimitiveValue) fv).getValue())
                .orElse(null);
    }

    private static int getPort(ProviderSettings settings) {
        return settings.getParameter("port")
                .filter(fv -> fv instanceof PrimitiveValue)
                .map(fv -> {
                    Object val = ((PrimitiveValue) fv).getValue();
                    if (val instanceof Number) {
                        return ((Number) val).intValue();
                    }
                    return Integer.parseInt(String.valueOf(val));
                })
                .orElse(OpenshiftConstants.CLUSTER_API_DEFAULT_PORT);
    }

    /**
     * Builds an OpenShift URL from the API server hostname and port.
     * <p>
     * Both the stored {@code hostname} and {@code port} provider parameters refer to the
     * cluster API endpoint. The returned URL always uses HTTPS and has no trailing slash.
     *
     * @param rawHostname the OpenShift API hostname or URL (e.g. {@code api.host} or {@code https://api.host})
     * @param port        the OpenShift API port
     * @return the OpenShift API URL (e.g. {@code https://api.host:6443})
     */
    public static String buildOpenshiftUrl(String rawHostname, int port) {
        String normalized = rawHostname.trim();
        if (!normalized.startsWith("https://") && !normalized.startsWith("http://")) {
            normalized = "https://" + normalized;
        }
        okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(normalized);
        if (parsedUrl == null) {
            throw new IllegalArgumentException("Invalid OpenShift hostname/URL: " + rawHostname);
        }
        String apiHost = parsedUrl.host();
        return parsedUrl.newBuilder()
                .scheme("https")
                .host(apiHost)
                .port(port)
                .build()
                .toString().replaceAll("/$", "");
    }

    /**
     * Determines whether the username or password in the updated settings differ from
     * the current settings.
     *
     * @param current the current provider settings
     * @param updated the updated provider settings
     * @return true if the credentials changed and are non-null in the updated settings
     */
    public static boolean credentialsChanged(ProviderSettings current, ProviderSettings updated) {
        String updatedCredentials = AuthSchemeUtil.getCredentialsAsString(updated);
        if (updatedCredentials == null) {
            return false;
        }
        return !Objects.equals(AuthSchemeUtil.getCredentialsAsString(current), updatedCredentials);
    }
}
