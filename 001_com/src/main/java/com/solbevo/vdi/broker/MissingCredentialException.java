package com.solbevo.vdi.broker;

/**
 * thrown when we are unable to retrieve user credentials required for the operation.
 */
public class MissingCredentialException extends BrokerException {

   private static final long serialVersionUID = 1L;

   /**
    * Always uses the fixed message "missing credential"; there is no other constructor.
    */
   public MissingCredentialException() {
      super("missing credential");
   }
}
