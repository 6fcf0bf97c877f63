package com.solbevo.horizon.sg.xpe.lib.exceptions;

import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Helper to map low-level errors (like SSL, Auth type errors) to error codes.
 * */
public final class XpeErrorHandler {

    /** The configured thumbprint does not match the server certificate. */
    public static final String THUMBPRINT_MISMATCH = "THUMBPRINT_MISMATCH";

    /** The server certificate has already expired. */
    public static final String CERTIFICATE_EXPIRED = "CERTIFICATE_EXPIRED";

    /** The server certificate is not trusted (SSL handshake or peer verification failed). */
    public static final String UNTRUSTED_CERTIFICATE = "UNTRUSTED_CERTIFICATE";

    /** The hostname in the URL could not be resolved. */
    public static final String DNS_RESOLUTION_FAILURE = "DNS_RESOLUTION_FAILURE";

    /** 401/403 — the supplied credentials were rejected by Prism Central. */
    public static final String AUTH_ERROR = "AUTH_ERROR";

    /** All other connectivity failures (network issues, non-auth HTTP errors, unknown). */
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";

    /**
     * Finds the first "code:" followed by three digits, in any case and with any spacing. For
     * example, "Code: 403 Forbidden" yields 403.
     */
    private static final Pattern STATUS_IN_MESSAGE =
            Pattern.compile("(?i)code:\\s*(\\d{3})");

    private XpeErrorHandler() {
    }

    /**
     * Each pass walks the whole cause chain before the next pass starts. So an expired certificate
     * nested under an SSLHandshakeException yields CERTIFICATE_EXPIRED, not UNTRUSTED_CERTIFICATE.
     * A null throwable returns CONNECTION_ERROR.
     */
    public static String determineErrorCode(Throwable throwable) {
        // 1. Thumbprint mismatch, expired certificate or unresolvable host anywhere in the chain
        for (Throwable t = throwable; t != null; t = nextCause(t)) {
            // The message text is checked as well as the type, so a wrapper that only repeats its
            // cause's text still matches.
            if (t instanceof CertificateThumbprintMismatchException
                    || containsIgnoreCase(t.getMessage(), "thumbprint mismatch")) {
                return THUMBPRINT_MISMATCH;
            }
            if (t instanceof CertificateExpiredException
                    || containsIgnoreCase(t.getMessage(), "expired certificate")) {
                return CERTIFICATE_EXPIRED;
            }
            if (t instanceof UnknownHostException) {
                return DNS_RESOLUTION_FAILURE;
            }
        }

        // 2. SSL trust failures (untrusted cert, chain validation)
        for (Throwable t = throwable; t != null; t = nextCause(t)) {
            if (t instanceof SSLPeerUnverifiedException
                    || t instanceof SSLHandshakeException) {
                return UNTRUSTED_CERTIFICATE;
            }
        }

        // 3. HTTP auth failures (401/403)
        for (Throwable t = throwable; t != null; t = nextCause(t)) {
            // Only the first status in each message is read, so "code: 500 ... code: 401" is not
            // treated as an auth error.
            Integer status = extractStatus(t.getMessage());
            if (status != null && isAuthStatus(status)) {
                return AUTH_ERROR;
            }
        }

        // 4. Fallback
        return CONNECTION_ERROR;
    }


    /**
     * Parse an error message containing an HTTP status code and return the
     * appropriate error code: {@link #AUTH_ERROR} for 401/403, {@link #CONNECTION_ERROR} for everything else.
     * */
    public static String classifyHttpFailureMessage(String message) {
        // This uses the same parsing as the chain walk. A null message, or one with no status,
        // gives CONNECTION_ERROR.
        Integer status = extractStatus(message);
        if (status != null && isAuthStatus(status)) {
            return AUTH_ERROR;
        }
        return CONNECTION_ERROR;
    }

    /* Format: ERROR_CODE: friendly message. */
    public static String describe(String errorCode) {
        return errorCode + ": " + friendlyMessage(errorCode);
    }


    public static String friendlyMessage(String errorCode) {
        if (errorCode == null) {
            return "Unable to determine Prism Central connection status.";
        }
        // CONNECTION_ERROR and any unknown code share the default text, while null gets its own
        // message.
        return switch (errorCode) {
            case AUTH_ERROR -> "Prism Central credentials are no longer valid."
                    + " Please verify the username/password configured for the provider.";
            case THUMBPRINT_MISMATCH -> "The configured thumbprint does not match the Prism Central certificate."
                    + " Please verify the thumbprint configured for the provider.";
            case CERTIFICATE_EXPIRED -> "The Prism Central TLS certificate has expired. Please renew it.";
            case UNTRUSTED_CERTIFICATE -> "The Prism Central TLS certificate is not trusted.";
            case DNS_RESOLUTION_FAILURE -> "The Prism Central hostname could not be resolved."
                    + " Please verify the provider URL is correct and resolvable from the edge network.";
            default -> "Unable to connect to Prism Central."
                    + " Please verify the provider URL and network connectivity.";
        };
    }

    private static Integer extractStatus(String message) {
        if (message == null) return null;
        Matcher matcher = STATUS_IN_MESSAGE.matcher(message);
        // parseInt cannot throw here because the group is exactly three ASCII digits.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : null;
    }

    private static boolean isAuthStatus(int status) {
        return status == 401 || status == 403;
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * Advances to the next cause in the chain, stopping if the cause
     * refers back to the current throwable itself.
     */
    private static Throwable nextCause(Throwable current) {
        Throwable next = current.getCause();
        // A cause that is the throwable itself ends the walk instead of looping.
        return (next == current) ? null : next;
    }
}
