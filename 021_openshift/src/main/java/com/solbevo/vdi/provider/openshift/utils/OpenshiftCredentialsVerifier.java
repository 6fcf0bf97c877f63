/*
 * Verifies credentials by asking the token manager for a token within a timeout and turning any
 * failure into a ProviderException. Failures are classified by the deepest cause in the exception
 * chain. A TLS handshake failure becomes INVALID_CONFIGURATION, an OAuth token error is mapped by
 * its HTTP status, a TimeoutException becomes CONNECTION_TIMEOUT and anything else becomes
 * OPERATION_FAILED. A ProviderException thrown by the token manager passes through unchanged. The
 * class is stateless and holds only static methods.
 */
package com.solbevo.vdi.provider.openshift.utils;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.openshift.connection.OAuthTokenRequestException;
import com.solbevo.vdi.provider.openshift.connection.OpenshiftApiTokenManager;

import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Verifies OpenShift credentials by requesting an API token from the OAuth endpoint.
 */
public final class OpenshiftCredentialsVerifier {

    private static final Logger log = Logger.getLogger(OpenshiftCredentialsVerifier.class);

    /**
     * A private constructor prevents instances of this static-only class.
     */
    private OpenshiftCredentialsVerifier() {
    }

    /**
     * Requests an API token and raises {@link ProviderException} when credentials cannot be verified.
     */
    public static void verifyCredentials(OpenshiftApiTokenManager tokenManager, String openshiftUrl,
                                         String providerUuid, long timeoutMs) {
        try {
            // Blocks for at most timeoutMs; the token itself is discarded because only success or
            // failure matters here.
            tokenManager.getTokenBlocking(timeoutMs);
            log.debug("Credential verification succeeded for OpenShift cluster at {}", openshiftUrl);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // to let callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw toProviderException(openshiftUrl, providerUuid, e);
        } catch (ProviderException e) {
            // This catch must come before catch (Exception); otherwise an existing
            // ProviderException would be wrapped again and lose its error type.
            throw e;
        } catch (Exception e) {
            throw toProviderException(openshiftUrl, providerUuid, e);
        }
    }

    private static ProviderException toProviderException(String openshiftUrl, String providerUuid, Exception cause) {
        // Only the deepest cause is tested, but the original exception is still passed as the
        // cause so the full chain stays available.
        Throwable root = unwrapCause(cause);

        // TLS is checked first, so a handshake failure buried under any number of wrappers is
        // reported as a configuration problem, not an authentication one.
        if (root instanceof SSLHandshakeException) {
            log.error("Credential verification failed for OpenShift cluster at {} due to TLS handshake against the OAuth endpoint. Cause: {}",
                openshiftUrl, root.getMessage());
            return new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                ProviderType.OPENSHIFT, providerUuid,
                "TLS handshake failed for the OpenShift OAuth endpoint while verifying credentials for cluster at "
                    + openshiftUrl + ". Cause: " + root.getMessage(), cause);
        }

        // This branch matches only when the OAuth exception is itself the deepest cause in the
        // chain.
        if (root instanceof OAuthTokenRequestException oauthEx) {
            int httpStatus = oauthEx.getHttpStatus();
            ProviderErrorType errorType = mapOAuthHttpStatus(httpStatus);
            log.error("Credential verification failed for OpenShift cluster at {} (HTTP {}): {}",
                openshiftUrl, formatHttpStatus(httpStatus), root.getMessage());
            return new ProviderException(errorType, ProviderType.OPENSHIFT, providerUuid,
                buildOAuthFailureMessage(openshiftUrl, httpStatus), cause);
        }

        // Any root cause that is neither TLS nor OAuth lands here, for example a timeout while
        // waiting for the token.
        ProviderErrorType errorType = resolveNonOAuthErrorType(root);
        log.error("Credential verification failed for OpenShift cluster at {}: {}", openshiftUrl, root.getMessage());
        return new ProviderException(errorType, ProviderType.OPENSHIFT, providerUuid,
            "Failed to authenticate with the OpenShift cluster at " + openshiftUrl + ". Cause: "
                + root.getMessage(), cause);
    }

    /**
     * Examples: 401 or 403 give INVALID_CREDENTIALS, and 500 gives the same. 408 gives
     * CONNECTION_TIMEOUT and 503 gives CONNECTION_FAILED. 507 gives OPERATION_FAILED, 404 gives
     * AUTHENTICATION_FAILED, and 302 or -1 give OPERATION_FAILED.
     */
    static ProviderErrorType mapOAuthHttpStatus(int httpStatus) {
        return switch (httpStatus) {
            case 401, 403 -> ProviderErrorType.INVALID_CREDENTIALS;
            case 500 -> ProviderErrorType.INVALID_CREDENTIALS;
            case 408 -> ProviderErrorType.CONNECTION_TIMEOUT;
            case 502, 503, 504 -> ProviderErrorType.CONNECTION_FAILED;
            // -1 marks an unknown HTTP status
            case -1 -> ProviderErrorType.OPERATION_FAILED;
            default -> {
                // The 500 check must come before the 400 check, or unlisted 5xx codes would fall
                // into AUTHENTICATION_FAILED.
                if (httpStatus >= 500) {
                    yield ProviderErrorType.OPERATION_FAILED;
                }
                if (httpStatus >= 400) {
                    yield ProviderErrorType.AUTHENTICATION_FAILED;
                }
                yield ProviderErrorType.OPERATION_FAILED;
            }
        };
    }

    /**
     * The cases mirror mapOAuthHttpStatus except 408, which has no message of its own and gets the
     * generic text with its status.
     */
    static String buildOAuthFailureMessage(String openshiftUrl, int httpStatus) {
        return switch (httpStatus) {
            case 401, 403 -> "Invalid username or password for the OpenShift cluster at " + openshiftUrl + ".";
            case 500 -> "Authentication failed for the OpenShift cluster at " + openshiftUrl
                + ". Verify the username and password are correct. The OpenShift OAuth service returned HTTP 500, "
                + "which commonly indicates invalid credentials on this cluster.";
            case 502, 503, 504 -> "The OpenShift OAuth service is unavailable for cluster at " + openshiftUrl
                + " (HTTP " + httpStatus + "). Retry later or verify cluster health.";
            default -> {
                if (httpStatus >= 400) {
                    yield "Failed to authenticate with the OpenShift cluster at " + openshiftUrl
                        + " (HTTP " + httpStatus + ").";
                }
                // Reached only for statuses below 400, including -1, where rootCauseSuffix adds a
                // status-specific tail.
                yield "Failed to authenticate with the OpenShift cluster at " + openshiftUrl + ". "
                    + rootCauseSuffix(httpStatus);
            }
        };
    }

    /**
     * Only a TimeoutException gets a dedicated type; every other non-OAuth root cause gives
     * OPERATION_FAILED.
     */
    private static ProviderErrorType resolveNonOAuthErrorType(Throwable root) {
        if (root instanceof TimeoutException) {
            return ProviderErrorType.CONNECTION_TIMEOUT;
        }
        return ProviderErrorType.OPERATION_FAILED;
    }

    private static String formatHttpStatus(int httpStatus) {
        // Shows -1, the unknown-status marker, as "n/a" in logs instead of a misleading number.
        return httpStatus == -1 ? "n/a" : String.valueOf(httpStatus);
    }

    private static String rootCauseSuffix(int httpStatus) {
        if (httpStatus == -1) {
            return "The OAuth token response was unexpected.";
        }
        return "HTTP status: " + httpStatus + ".";
    }

    private static Throwable unwrapCause(Throwable throwable) {
        Throwable current = throwable;
        // Stops when a cause refers to itself; a throwable with no cause is returned as-is.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }
}
