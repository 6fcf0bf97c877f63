package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * Base class for VDI server exceptions that carry an error code.
 */
public abstract class VDIServerException extends Exception {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;
   /**
    * Error code to uniquely identify the current exception regardless of locale.
    */
   private int errorCode = -1;

   /**
    * Instantiate a new <code>VDIServerException</code> with just an error
    * code value.
    * @param errorCode The error code representing the current exception.
    */
   public VDIServerException(int errorCode) {
      // The class is abstract, so only subclasses are created. Codes are unique only within a
      // subclass (3000 appears in three classes), so identify an error by type and code together.
      super();
      // Every constructor overwrites the initial -1 with the code passed in. getErrorCode()
      // returns -1 only when a caller passed -1.
      this.errorCode = errorCode;
   }

   /**
    * Instantiate a new <code>VDIServerException</code> with a
    * detailed error code and detail error message describing the reason for this
    * exception.
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public VDIServerException(int errorCode, String message) {
      // A null message is accepted, and getMessage() then returns null.
      super(message);
      this.errorCode = errorCode;
   }

   /**
    * Instantiate a new <code>VDIServerException</code> with a
    * detailed error code representing this exception and a parent cause of
    * this throwable.
    * @param errorCode The error code representing the current exception.
    * @param cause The parent throwable cause of this exception.
    */
   public VDIServerException(int errorCode, Throwable cause) {
      // With only a cause, Throwable sets the message to cause.toString(), or to null when the
      // cause is null.
      super(cause);
      this.errorCode = errorCode;
   }

   /**
    * Instantiate a new <code>VDIServerException</code> with a
    * detailed error code and a detailed error message describing the exception,
    * @param errorCode The error code representing the current exception.
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public VDIServerException(int errorCode, String message, Throwable cause) {
      super(message, cause);
      this.errorCode = errorCode;
   }

   /**
    * Method to retrieve the unique error code associated with the current
    * exception.
    * @return The error code representing the current exception.
    */
   public int getErrorCode() {
      return this.errorCode;
   }
}
