package com.solbevo.vdi.provider.gdc.exception;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import lombok.Getter;

/**
 * Exception for GDC operations that carries an HTTP-style status code,
 * allowing the provider layer to map it to the appropriate
 * {@link ProviderErrorType}.
 */
public class GdcException extends Exception {

  /**
   * Zero stands for a transport failure with no HTTP response; toErrorType and isRetryable both
   * read it that way.
   */
  @Getter
  private final int statusCode;

  public GdcException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Converts a {@link GdcException} into a {@link ProviderException} for GDC operations.
   */
  public static ProviderException toProviderException(
      String providerUuid, String message, GdcException cause) {
    var errorType = toErrorType(cause.getStatusCode());
    return new ProviderException(errorType, ProviderType.GDC, providerUuid, message, cause);
  }

  /**
   * Maps an HTTP status code to the corresponding {@link ProviderErrorType}.
   * Status 0 means a connection/transport error.
   */
  public static ProviderErrorType toErrorType(int statusCode) {
    // Codes not listed, including 429 and every 5xx, fall through to OPERATION_FAILED, so a
    // retryable status still gets a generic error type.
    return switch (statusCode) {
      case 0 -> ProviderErrorType.CONNECTION_FAILED;
      case 401 -> ProviderErrorType.AUTHENTICATION_FAILED;
      case 403 -> ProviderErrorType.AUTHORIZATION_FAILED;
      case 404 -> ProviderErrorType.RESOURCE_NOT_FOUND;
      case 409 -> ProviderErrorType.RESOURCE_ALREADY_EXISTS;
      default -> ProviderErrorType.OPERATION_FAILED;
    };
  }

  /**
   * Returns true if the HTTP-style status code indicates a transient error that
   * may be retried (e.g. connection failure, rate-limited, or gateway error).
   */
  public static boolean isRetryable(int statusCode) {
    // All other codes, including 500, are not retried.
    return statusCode == 0 || statusCode == 429
        || statusCode == 502 || statusCode == 503 || statusCode == 504;
  }
}
