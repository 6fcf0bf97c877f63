package com.solbevo.vdi.adamwrapper.exceptions;

import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;

/**
 * This exception represents an error connecting to the ADAM LDAP service running
 * on the CS server.  This could be an incorrect CS IP Address, incorrect 
 * username and password, invalid tenant or a target that is not running the
 * ADAM service.
 */
public class ADAMConnectionFailedException extends ADAMServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * detail error message describing the reason for this exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public ADAMConnectionFailedException(String message) {
      // Without an explicit code, connection failures are reported as ERROR_ADAM_AUTH_UNKNOWN
      // (2008). Callers that branch on the code cannot tell this case from a WinAuth failure that
      // the conversion does not list.
      super(ERROR_ADAM_AUTH_UNKNOWN, message);
   }

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * parent throwable cause of this exception.
    * @param cause The parent throwable cause of this exception.
    */
   public ADAMConnectionFailedException(Throwable cause) {
      // Same default code 2008. Since only a cause is given, the message is taken from
      // cause.toString(), or is null when the cause is null.
      super(ERROR_ADAM_AUTH_UNKNOWN, cause);
   }

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * detailed error message describing the reason for this exception and the
    * parent cause of this throwable.
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public ADAMConnectionFailedException(String message, Throwable cause) {
      super(ERROR_ADAM_AUTH_UNKNOWN, message, cause);
   }
   

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * detailed error code and errror message describing the reason for this exception.
    * @param errorCode The error code of the ADAM exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public ADAMConnectionFailedException(int errorCode, String message) {
      // Lets callers report a specific ERROR_ADAM_AUTH_* value instead of the 2008 default. The
      // code is stored as given and is not checked.
      super(errorCode, message);
   }

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * detailed error code for this exception and the
    * parent cause of this throwable.
    * @param errorCode The error code of the ADAM exception.
    * @param cause The parent throwable cause of this exception.
    */
   public ADAMConnectionFailedException(int errorCode, Throwable cause) {
      super(errorCode ,cause);
   }

   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> with a
    * detailed error code and errror message describing the reason for this exception and the
    * parent cause of this throwable.
    * @param errorCode The error code of the ADAM exception.
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public ADAMConnectionFailedException(int errorCode, String message, 
      Throwable cause) {
      super(errorCode, message, cause);
   }
   
   /**
    * Instantiate a new <code>ADAMConnectionFailedException</code> from a
    * WinAuth failure, translating its code to an ADAM error code.
    * @param e The WinAuth exception that caused this exception.
    */
   public ADAMConnectionFailedException(WinAuthCodifiedException e) {
      // The WinAuth code is translated, not copied. For example, 1326 becomes
      // ERROR_ADAM_AUTH_BAD_USER_PASSWORD (2004), and any code the switch does not list becomes
      // 2008. The WinAuth exception is kept as the cause, so its original code can still be read.
      // e must not be null, because getCode() is called on it before the superclass constructor
      // runs.
      super(convertWinAuthCodeToErrorCode(e.getCode()), e.getMessage(), e);
   }
}
