package com.solbevo.vdi.sessionclientapi;

import org.apache.commons.lang3.StringUtils;

/**
 * Thrown when a server-side operation has failed. Examples of operations include:
 * <ul>
 *    <li>Disconnect
 *    <li>Reconnect
 *    <li>Complete Reconnect
 *    <li>Logout
 * </ul>
 */
public class OperationFailedException extends Exception {
   /**
    * The name of the operation that failed.
    */
   private final String scaOperation;

   private static final long serialVersionUID = 7899974977953199995L;

   /**
    * This records only the operation name. The message and cause stay null.
    */
   public OperationFailedException(String operation) {
      scaOperation = operation;
   }

   public OperationFailedException(String operation, String msg) {
      super(msg);
      scaOperation = operation;
   }

   public OperationFailedException(String operation, String msg, Throwable cause) {
      super(msg, cause);
      scaOperation = operation;
   }

   /**
    * @return The name of the operation that failed
    */
   public String getOperation() {
      return scaOperation;
   }

   @Override
   public String toString() {
      // The bracketed prefix is added only for a non-blank operation, with no space after the
      // bracket. For example, operation "Disconnect" with message "timed out" gives
      // "[Disconnect]com.solbevo.vdi.sessionclientapi.OperationFailedException: timed out".
      if (StringUtils.isNotBlank(scaOperation)) {
         StringBuilder builder = new StringBuilder();

         builder.append('[');
         builder.append(scaOperation);
         builder.append(']');
         builder.append(super.toString());

         return builder.toString();
      }

      // A null or blank operation falls back to the standard Throwable form of class name plus
      // message.
      return super.toString();
   }

   /**
    * Thrown when a logout operation has failed.
    */
   public static class LogoffBlockedException extends OperationFailedException {

      /**
       * Every constructor fixes the operation to "LogoutSession", so toString always carries that
       * prefix.
       */
      public LogoffBlockedException() {
         super("LogoutSession");
      }

      public LogoffBlockedException(String msg) {
         super("LogoutSession", msg);
      }

      public LogoffBlockedException(String msg, Throwable cause) {
         super("LogoutSession", msg, cause);
      }

   }
}
