/*
 * Classifies provider failures. Each constant carries an ErrorCategory, a human-readable
 * description and a retryable flag, all fixed at declaration. ProviderException stores one of
 * these and reads its category and description from it. toString returns the description, so
 * string output shows the text rather than the constant name.
 */
package com.solbevo.vdi.provider.api.exception;

/**
 * Enumeration of different error types for SDK operations.
 * Maps SDK-specific error scenarios to general categories for better error handling.
 */
public enum ProviderErrorType {
    // Authentication & Authorization Errors
    AUTHENTICATION_FAILED(ErrorCategory.AUTHENTICATION, "Authentication failed"),
    INVALID_CREDENTIALS(ErrorCategory.AUTHENTICATION, "Invalid credentials provided"),
    AUTHORIZATION_FAILED(ErrorCategory.AUTHENTICATION, "Authorization failed - insufficient permissions"),
    TOKEN_EXPIRED(ErrorCategory.AUTHENTICATION, "Authentication token expired"),

    // Connection Errors
    CONNECTION_FAILED(ErrorCategory.CONNECTION, "Failed to connect to provider"),
    CONNECTION_TIMEOUT(ErrorCategory.CONNECTION, "Connection timeout"),
    CONNECTION_LOST(ErrorCategory.CONNECTION, "Connection lost"),
    NETWORK_ERROR(ErrorCategory.CONNECTION, "Network error occurred"),

    // Resource Errors
    RESOURCE_NOT_FOUND(ErrorCategory.RESOURCE, "Requested resource not found"),
    RESOURCE_ALREADY_EXISTS(ErrorCategory.RESOURCE, "Resource already exists"),
    RESOURCE_UNAVAILABLE(ErrorCategory.RESOURCE, "Resource is unavailable"),
    INSUFFICIENT_RESOURCES(ErrorCategory.RESOURCE, "Insufficient resources"),

    // Operation Errors
    OPERATION_FAILED(ErrorCategory.OPERATION, "Operation failed"),
    OPERATION_NOT_SUPPORTED(ErrorCategory.OPERATION, "Operation not supported"),
    OPERATION_TIMEOUT(ErrorCategory.OPERATION, "Operation timeout"),
    INVALID_STATE(ErrorCategory.OPERATION, "Invalid state for operation"),
    CONCURRENT_MODIFICATION(ErrorCategory.OPERATION, "Concurrent modification detected"),
    /**
     * The description tells the operator to clean up orphaned VMs by hand, and the constant is not
     * marked retryable.
     */
    ORPHAN_VM_CLEANUP_REQUIRED(ErrorCategory.OPERATION, "Manual orphan VM cleanup required on Capacity Provider Server"),

    // Validation Errors
    INVALID_PARAMETER(ErrorCategory.VALIDATION, "Invalid parameter"),
    MISSING_REQUIRED_PARAMETER(ErrorCategory.VALIDATION, "Missing required parameter"),
    INVALID_CONFIGURATION(ErrorCategory.VALIDATION, "Invalid configuration"),
    VALIDATION_FAILED(ErrorCategory.VALIDATION, "Validation failed"),

    // General Errors
    UNKNOWN_ERROR(ErrorCategory.GENERAL, "Unknown error occurred"),
    INTERNAL_ERROR(ErrorCategory.GENERAL, "Internal provider error"),

    // Retryable Errors
    NETWORK_ERROR_RETRYABLE(ErrorCategory.CONNECTION, "Network error occurred", true),
    SERVICE_UNAVAILABLE_RETRYABLE(ErrorCategory.CONNECTION, "Service unavailable", true),
    INTERNAL_ERROR_RETRYABLE(ErrorCategory.GENERAL, "Internal provider error", true),
    /**
     * Retryability is independent of category: this constant is OPERATION yet retryable, while
     * OPERATION_TIMEOUT in the same category is not.
     */
    RATE_LIMIT_EXCEEDED(ErrorCategory.OPERATION, "Rate limit exceeded", true);

    private final ErrorCategory category;
    private final String description;
    private final boolean retryable;

    /**
     * Two-argument form used by every non-retryable constant; the flag defaults to false.
     */
    ProviderErrorType(ErrorCategory category, String description) {
        this.category = category;
        this.description = description;
        this.retryable = false;
    }

    ProviderErrorType(ErrorCategory category, String description, boolean retryable) {
        this.category = category;
        this.description = description;
        this.retryable = retryable;
    }

    /**
     * Several constants share each category; for example, four map to AUTHENTICATION, so callers
     * can group handling by category.
     */
    public ErrorCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only the four constants declared with a true third argument return true here.
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Because this returns the description, concatenating a constant gives "Connection timeout"
     * instead of CONNECTION_TIMEOUT. Use name() or valueOf when the identifier is needed.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * High-level error categories for SDK exceptions
     */
    public enum ErrorCategory {
        AUTHENTICATION, // Authentication and authorization errors
        CONNECTION, // Network and connectivity errors
        RESOURCE, // Resource-related errors
        OPERATION, // Operation execution errors
        VALIDATION, // Input validation errors
        GENERAL // General/unknown errors
    }
}
