package com.solbevo.vdi.broker.filters;

/**
 * Can be thrown to stop any further cloud filter processing containing
 * a message key to be used for displaying the error
 *
 */
public class FatalAuthException extends Exception {

   private static final long serialVersionUID = 1L;

   private String userMsgKey = null;

   /**
    * @param msg safe to be printed to log files
    */
   public FatalAuthException(final String msg,
                             final String userMsgKey) {
      super(msg);
      // userMsgKey is a message key for the user, kept apart from msg so that logged text and
      // displayed text stay separate.
      this.userMsgKey = userMsgKey;
   }

   public String getUserMsgKey() {
      return userMsgKey;
   }
}
