/*
 * Turns UnboundID LDAPException errors into the application's LdapException subtypes. Each one
 * carries a message joining the caller's text, the LDAP result code and the server's diagnostic
 * message.
 */
package com.solbevo.daas.cloneprep.ldap.ubid;

import com.solbevo.daas.cloneprep.ldap.LdapException;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;

class UbidExceptionUtil {

  /**
   * Uses the server's diagnostic message, or the exception's own message when that is null or
   * blank; with caller text "bind failed" the two-argument form yields "bind failed,
   * resultCode=<code>, errorMessage=<text>".
   */
  static String getDetailedMessage(LDAPException e) {
    ResultCode resultCode = e.getResultCode();
    String errorMessage = e.getDiagnosticMessage();
    if (errorMessage == null || errorMessage.trim().isEmpty()) {
      errorMessage = e.getMessage();
    }

    String detailedMessage = "resultCode=" + resultCode + ", errorMessage=" + errorMessage;
    return detailedMessage;
  }

  static String getDetailedMessage(String message, LDAPException e) {
    String detailedMessage = message + ", " + getDetailedMessage(e);
    return detailedMessage;
  }

  static LdapException toLdapException(String message, LDAPException e) {
    String detailedMessage = getDetailedMessage(message, e);
    Throwable rootCause = ExceptionUtils.getRootCause(e);
    Throwable cause = e.getCause();
    // The checks run in order, so an IOException at the root of the cause chain, or a
    // CONNECT_ERROR result, is reported as a connection failure even when a later branch would
    // also match.
    if (rootCause instanceof IOException || e.getResultCode() == ResultCode.CONNECT_ERROR) {
      return new LdapException.LdapConnectionException(detailedMessage, e);
    } else if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
      return new LdapException.LdapAuthException(detailedMessage, e);
    } else if (e.getResultCode() == ResultCode.CONSTRAINT_VIOLATION) {
      return new LdapException.LdapConstraintViolationException(detailedMessage, e);
    } else if (e.getResultCode() == ResultCode.INSUFFICIENT_ACCESS_RIGHTS) {
      return new LdapException.LdapInsufficientAccessRightsException(detailedMessage, e);
    } else if (cause instanceof LoginException) {
      if (cause.getCause() instanceof IOException) {
        return new LdapException.LdapConnectionException(detailedMessage, e);
      }
      return new LdapException.LdapAuthException(detailedMessage, e);
    }
    // Any other result code keeps the generic base type.
    return new LdapException(detailedMessage, e);
  }

}
