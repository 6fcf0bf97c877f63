package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This Exception represents an error originating from a VC server.
 * VC server errors can be SOAP related, connection related, or message related.
 */
public class VCServerException extends VDIServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;
   /**
    * Error code indicating that an error occured while attempting authentication with VC.
    * The credentials were incorrect.
    */
   public static final int ERROR_VC_AUTH_BAD_USER_PASSWORD = 1000;

   /**
    * Authentication codes run from 1000 to 1003. 1000 is also
    * MVDIStateException.ERROR_MVDI_NOT_CHECKED_IN, so compare the exception type along with the
    * code.
    */
   public static final int ERROR_VC_AUTH_NETWORK_CONNECTION = 1001;
   public static final int ERROR_VC_AUTH_UNKNOWN = 1002;
   public static final int ERROR_VC_AUTH_WRONG_PRODUCT_TYPE = 1003;

   /**
    * Error code for Vim Faults
    */
   public static final int ERROR_VC_USER_INTERRUPTED = 1100;
   /**
    * Fault codes run from 1100 to 1114. ERROR_VC_OBJECT_NOT_FOUND (1113) is the code
    * VCObjectNotFoundException always uses.
    */
   public static final int ERROR_VC_METHOD_FAULT = 1101;
   public static final int ERROR_VC_INVALID_NAME = 1102;
   public static final int ERROR_VC_NO_PERMISSION = 1103;
   public static final int ERROR_VC_DUPLICATE_UNIQUE_ID = 1104;
   public static final int ERROR_VC_TASK_IN_PROGRESS = 1105;
   public static final int ERROR_VC_INVALID_STATE = 1106;
   public static final int ERROR_VC_INVALID_PROPERTY = 1107;
   public static final int ERROR_VC_INVALID_COLLECTOR_VERSION = 1108;
   public static final int ERROR_VC_FILE_FAULT = 1109;
   public static final int ERROR_VC_CONCURRENTACCESS = 1110;
   public static final int ERROR_VC_INVALID_DATASTORE = 1111;
   public static final int ERROR_VC_INSUFFICIENT_RESOURCE_FAULT = 1112;
   public static final int ERROR_VC_OBJECT_NOT_FOUND = 1113;
   public static final int ERROR_VC_FOLDER_NAME_CONFLICT = 1114;

   /**
    * 1115 to 1117 continue the same sequence. New codes should start at 1118 so that numbers stay
    * unique within this class.
    */
   public static final int ERROR_NOT_FOUND_IN_CACHE  = 1115;

   public static final int ERROR_VM_LOCK = 1116;

   public static final int ERROR_VM_MAINTENANCE_MODE = 1117;

   /**
    * Instantiate a new <code>VCServerException</code> with just an error
    * code value.
    * @param errorCode The error code representing the current exception.
    */
   public VCServerException(int errorCode) {
      // No message is passed, so getMessage() returns null. The code is stored unchecked.
      super(errorCode);
   }

   /**
    * Instantiate a new <code>VCServerException</code> with a
    * detailed error code and detail error message describing the reason for this
    * exception.
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public VCServerException(int errorCode, String message) {
      super(errorCode, message);
   }

   /**
    * Instantiate a new <code>VCServerException</code> with a
    * detailed error code representing this exception and a parent cause of
    * this throwable.
    * @param errorCode The error code representing the current exception.
    * @param cause The parent throwable cause of this exception.
    */
   public VCServerException(int errorCode, Throwable cause) {
      super(errorCode, cause);
   }

   /**
    * Instantiate a new <code>VCServerException</code> with a
    * detailed error code and a detailed error message describing the exception,
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public VCServerException(int errorCode, String message, Throwable cause) {
      super(errorCode, message, cause);
   }

}
