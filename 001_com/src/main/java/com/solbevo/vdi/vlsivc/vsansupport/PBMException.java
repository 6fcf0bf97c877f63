package com.solbevo.vdi.vlsivc.vsansupport;

/**
 * A failure of the storage policy (PBM) service or of a storage policy operation.
 */
public class PBMException extends Exception {

   private static final long serialVersionUID = 1L;

   public PBMException(String msg) {
      super(msg);
   }

   public PBMException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
