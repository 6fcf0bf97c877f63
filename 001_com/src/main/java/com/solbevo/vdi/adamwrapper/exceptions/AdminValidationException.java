package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error related to admin validation error. 
 */
public class AdminValidationException extends VDIServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;


   /**
    * Error codes for the admin validation failures.
    */
   public static final int ERROR_ADMIN_VALIDATION_VAAI_CS_VERSION = 3000;
   /**
    * The codes 3000 to 3009 reuse numbers from other classes. ERROR_BACKUPROTECT_FRAMEWORK_CALL
    * and DirectoryQueryException.ERROR_DIRECTORY_QUERY are also 3000, and
    * ERROR_BACKUPROTECT_INVALID_RESPONSE is 3001. Handlers must check the exception type as well
    * as getErrorCode().
    */
   public static final int ERROR_ADMIN_VALIDATION_VAAI_SVI_VERSION = 3001;
   public static final int ERROR_ADMIN_VALIDATION_VAAI_VC_VERSION = 3002;
   public static final int ERROR_ADMIN_VALIDATION_VAAI_HOST_VERSION = 3003;
   public static final int ERROR_ADMIN_VALIDATION_VIEWCOMPOSER_MISSING_VCCONFIG = 3004;
   /**
    * The CBRC checks use 3005 to 3008. New codes should take 3010 onward so that numbers stay
    * unique within this class.
    */
   public static final int ERROR_ADMIN_VALIDATION_CBRC_VC_DISABLED = 3005;
   public static final int ERROR_ADMIN_VALIDATION_CBRC_HOST_VERSION = 3006;
   public static final int ERROR_ADMIN_VALIDATION_CBRC_CLUSTER_VERSION = 3007;
   public static final int ERROR_ADMIN_VALIDATION_CBRC_EMPTY_CLUSTER = 3008;
   public static final int ERROR_ADMIN_VALIDATION_SESPARSE_VC_VERSION = 3009;
   /**
    * Instantiate a new <code>AdminValidationException</code> with just an error
    * code value.
    * @param errorCode The error code representing the current exception.
    */
   public AdminValidationException(int errorCode) {
      // Nothing checks that errorCode is one of the constants above. Any int is stored as given,
      // and getMessage() returns null.
      super(errorCode);
   }

   /**
    * Instantiate a new <code>AdminValidationException</code> with a
    * detailed error code and detail error message describing the reason for this
    * exception.
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public AdminValidationException(int errorCode, String message) {
      super(errorCode, message);
   }

   /**
    * Instantiate a new <code>AdminValidationException</code> with a
    * detailed error code representing this exception and a parent cause of
    * this throwable.
    * @param errorCode The error code representing the current exception.
    * @param cause The parent throwable cause of this exception.
    */
   public AdminValidationException(int errorCode, Throwable cause) {
      super(errorCode, cause);
   }

   /**
    * Instantiate a new <code>AdminValidationException</code> with a
    * detailed error code and a detailed error message describing the exception,
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public AdminValidationException(int errorCode, String message, Throwable cause) {
      super(errorCode, message, cause);
   }

}
