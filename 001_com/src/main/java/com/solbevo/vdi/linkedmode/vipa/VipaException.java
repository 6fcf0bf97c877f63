package com.solbevo.vdi.linkedmode.vipa;

/**
 * Class that abstracts errors from VIPA messages.
 */
public class VipaException extends Exception {

   /**
    * Automatically-generated UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructor.
    *
    * @param s
    *          error message
    */
   public VipaException(final String s) {
      // Only a message is kept; no cause is chained to this exception.
      super(s);
   }
}
