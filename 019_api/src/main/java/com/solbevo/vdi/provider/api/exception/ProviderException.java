/*
 * Unchecked exception for provider operations that tags a message and optional cause with a
 * ProviderErrorType, the provider platform and a provider identifier. Shorter constructors chain
 * to the fuller ones, passing null for missing parts. The static of factories mirror the three
 * fullest constructors. Every tag may be null, and Lombok setters let callers change tags after
 * construction; getErrorCategory and toString guard against a null error type.
 */
package com.solbevo.vdi.provider.api.exception;

import com.solbevo.vdi.provider.api.enums.ProviderType;

import lombok.Setter;

/**
 * Exception class for SDK capacity provider operations.
 * Extends RuntimeException to allow for unchecked exceptions.
 */
@Setter
public class ProviderException extends RuntimeException {

    /**
     * Null when built with the message-only constructors; getErrorCategory then returns null too.
     */
    private ProviderErrorType errorType;
    private ProviderType providerType;
    private String providerUuid;

    public ProviderException(String message) {
        // Chains through the three-argument form, so errorType, providerType and providerUuid all
        // stay null.
        this(null, message, null);
    }

    public ProviderException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public ProviderException(ProviderErrorType errorType, String message, Throwable cause) {
        this(errorType, null, null, message, cause);
    }

    public ProviderException(ProviderErrorType errorType, ProviderType providerType, String providerUuid, String message) {
        //exception without underlying cause
        super(message);
        this.errorType = errorType;
        this.providerType = providerType;
        this.providerUuid = providerUuid;
    }

    public ProviderException(ProviderErrorType errorType, ProviderType providerType, String providerUuid, String message, Throwable cause) {
        //standard constructor for exception wrapping
        super(message, cause);
        this.errorType = errorType;
        this.providerType = providerType;
        this.providerUuid = providerUuid;
    }

    /**
     * Needs a non-null errorType and cause, since both are dereferenced while building the
     * message. Example: RESOURCE_NOT_FOUND with a cause message "vm-1 missing" gives "Requested
     * resource not found: vm-1 missing"; a cause with no message gives just the description.
     */
    public ProviderException(ProviderErrorType errorType, ProviderType providerType, String providerUuid, Throwable cause) {
        //exception wrapping with standard description message
        super(errorType.getDescription() + (cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.errorType = errorType;
        this.providerType = providerType;
        this.providerUuid = providerUuid;
    }

    public ProviderErrorType getErrorType() {
        return errorType;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public String getProviderUuid() {
        return providerUuid;
    }

    @Override
    public String toString() {
        // Prints null for each missing tag and shows providerUuid under the label providerCN,
        // followed by the message.
        return getClass().getName() + " [errorType=" + (errorType != null ? errorType.name() : null) + ", errorCategory="
                        + (errorType != null ? errorType.getCategory() : null) + ", providerType="
                        + (providerType != null ? providerType.name() : null) + ", providerCN="
                        + providerUuid + "]: " + getMessage();
    }

    /**
     * Static factory method to create ProviderException with basic parameters (no underlying cause)
     */
    public static ProviderException of(ProviderErrorType errorType, ProviderType providerType, String providerCN, String message) {
        return new ProviderException(errorType, providerType, providerCN, message);
    }

    /**
     * Static factory method to create ProviderException with cause
     */
    public static ProviderException of(ProviderErrorType errorType, ProviderType providerType, String providerCN, String message, Throwable cause) {
        return new ProviderException(errorType, providerType, providerCN, message, cause);
    }

    /**
     * Static factory method to create ProviderException with exception wrapping
     */
    public static ProviderException of(ProviderErrorType errorType, ProviderType providerType, String providerCN, Throwable cause) {
        // Follows the same message rule as the wrapping constructor: the description, plus the
        // cause's message when it has one.
        return new ProviderException(errorType, providerType, providerCN, cause);
    }

    /**
     * Gets the error category for this exception
     */
    public ProviderErrorType.ErrorCategory getErrorCategory() {
        return errorType != null ? errorType.getCategory() : null;
    }
}
