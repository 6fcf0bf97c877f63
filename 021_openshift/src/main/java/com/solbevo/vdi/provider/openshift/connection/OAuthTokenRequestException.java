package com.solbevo.vdi.provider.openshift.connection;

import lombok.Getter;

/**
 * The OpenShift OAuth server did not hand out a token: it answered without the expected redirect,
 * or the redirect carried no token. Keeps the HTTP status, so callers can map it to an error type.
 */
@Getter
public class OAuthTokenRequestException extends Exception {

  /** HTTP status of the OAuth answer; -1 when unknown. */
  private final int httpStatus;

  public OAuthTokenRequestException(int httpStatus, String message) {
    super(message);
    this.httpStatus = httpStatus;
  }
}
