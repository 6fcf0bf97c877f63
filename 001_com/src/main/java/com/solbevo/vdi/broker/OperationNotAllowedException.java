package com.solbevo.vdi.broker;

/**
 * thrown when the operation is not permitted on the specified object
 */
public class OperationNotAllowedException extends BrokerException {

   private static final long serialVersionUID = 1L;

   /**
    * Passes no id or detail to BrokerException.
    */
   public OperationNotAllowedException() {
   }

   public OperationNotAllowedException(String id, String detail) {
      super(id, detail);
   }

}
