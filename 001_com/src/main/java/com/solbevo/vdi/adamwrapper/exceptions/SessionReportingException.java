package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error related to a session reporting procedure (notify session start/end).
 */
public class SessionReportingException extends VDIServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Error code indicating that there was an error during session reporting.
    */
   public static final int ERROR_SESSION_REPORTING = 4000;

   /**
    * Instantiate a new <code>SessionReportingException</code> with a
    * detailed error message describing the reason for this
    * exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public SessionReportingException(String message) {
      // No constructor accepts a code. getErrorCode() is always ERROR_SESSION_REPORTING (4000) for
      // this type.
      super(ERROR_SESSION_REPORTING, message);
   }

   /**
    * Instantiate a new <code>SessionReportingException</code> with a
    * parent cause of this throwable.
    * @param cause The parent throwable cause of this exception.
    */
   public SessionReportingException(Throwable cause) {
      // With only a cause, the message comes from cause.toString(), or is null when the cause is
      // null.
      super(ERROR_SESSION_REPORTING, cause);
   }

   /**
    * Instantiate a new <code>SessionReportingException</code> with a
    * detailed error message describing the exception and a parent cause of
    * this throwable.
    *
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public SessionReportingException(String message, Throwable cause) {
      super(ERROR_SESSION_REPORTING, message, cause);
   }

}
