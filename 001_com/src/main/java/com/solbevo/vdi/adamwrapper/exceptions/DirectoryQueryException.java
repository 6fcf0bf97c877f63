package com.solbevo.vdi.adamwrapper.exceptions;

/**
 * This exception represents an error while querying a directory.
 */
public class DirectoryQueryException extends VDIServerException {

   /**
    * ID used for serialiation purposes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Error code indicating that an error occured during directory query.
    */
   public static final int ERROR_DIRECTORY_QUERY = 3000;

   /**
    * 1 and 2 can reach getErrorCode() only through the (int, String) constructor, because every
    * other constructor fixes the code at ERROR_DIRECTORY_QUERY (3000).
    */
   public static final int NO_RESULTS_FOUND_ERROR = 1;

   public static final int INVALID_INPUT_ERROR = 2;

   /**
    * Instantiate a new <code>DirectoryQueryException</code> with the
    * directory query error code.
    */
   public DirectoryQueryException() {
      // There is no message or cause, so getMessage() returns null. 3000 is also used by
      // AdminValidationException and ADAMServerException, so handlers must check the type too.
      super(ERROR_DIRECTORY_QUERY);
   }

   /**
    * Instantiate a new <code>DirectoryQueryException</code> with a
    * detailed error code and detail error message describing the reason for this
    * exception.
    * @param errorCode error code
    * @param message The error message describing the reason for the current
    * exception.
    */
   public DirectoryQueryException(int errorCode, String message) {
      // The only constructor that accepts a code. Use it for NO_RESULTS_FOUND_ERROR or
      // INVALID_INPUT_ERROR, because the others always use 3000.
      super(errorCode, message);
   }

   /**
    * Instantiate a new <code>DirectoryQueryException</code> with a
    * detail error message describing the reason for this exception.
    * @param message The error message describing the reason for the current
    * exception.
    */
   public DirectoryQueryException(String message) {
      super(ERROR_DIRECTORY_QUERY, message);
   }

   /**
    * Instantiate a new <code>DirectoryQueryException</code> with a
    * parent cause of this throwable.
    * @param cause The parent throwable cause of this exception.
    */
   public DirectoryQueryException(Throwable cause) {
      super(ERROR_DIRECTORY_QUERY, cause);
   }

   /**
    * Instantiate a new <code>DirectoryQueryException</code> with a
    * detailed error message describing the exception and a parent cause of
    * this throwable.
    *
    * @param message The error message describing the reason for the current
    * exception.
    * @param cause The parent throwable cause of this exception.
    */
   public DirectoryQueryException(String message, Throwable cause) {
      super(ERROR_DIRECTORY_QUERY, message, cause);
   }

}
