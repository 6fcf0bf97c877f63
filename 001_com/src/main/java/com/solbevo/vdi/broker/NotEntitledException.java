package com.solbevo.vdi.broker;

/**
 * thrown when the operation is not permitted on the specified object
 */
public class NotEntitledException extends BrokerException {
   private static final long serialVersionUID = 1L;

   /**
    * Uses the fixed id "not entitled"; the other constructors pass the caller's id.
    */
   public NotEntitledException() {
      super("not entitled");
   }

   public NotEntitledException(String id) {
      super(id);
   }

   public NotEntitledException(String id, String detail) {
      super(id, detail);
   }
}
