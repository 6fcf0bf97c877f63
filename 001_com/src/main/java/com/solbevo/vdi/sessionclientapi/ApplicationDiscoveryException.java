/*
 * Checked exception thrown by the ApplicationDiscovery methods, with constructors taking a
 * message, a cause, or both.
 */
package com.solbevo.vdi.sessionclientapi;

public class ApplicationDiscoveryException extends Exception {
   private static final long serialVersionUID = 3079518387005298985L;

   public ApplicationDiscoveryException(final String msg) {
      super(msg);
   }

   /**
    * With only a cause, the message becomes the cause's toString, as Throwable defines.
    */
   public ApplicationDiscoveryException(final Throwable cause) {
      super(cause);
   }

   public ApplicationDiscoveryException(final String msg, final Throwable throwable) {
      super(msg, throwable);
   }
}
