package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error connecting to VC.
 */
public class VCConnectionFailedException extends VCServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Instantiate a new <code>VCConnectionFailedException</code> with a
    * detail error message describing the reason for this exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public VCConnectionFailedException(String message) {
      // A failure given only a message is reported as ERROR_VC_AUTH_UNKNOWN (1002).
      super(ERROR_VC_AUTH_UNKNOWN, message);
   }

   public VCConnectionFailedException(int errorCode, Throwable cause) {
      super(errorCode, cause);
   }

   /**
    * The cause comes before the message here, the reverse of the superclass order. They are
    * swapped back when passed up.
    */
   public VCConnectionFailedException(int errorCode, Throwable cause,
                                      String message) {
      super(errorCode, message, cause);
   }

}
