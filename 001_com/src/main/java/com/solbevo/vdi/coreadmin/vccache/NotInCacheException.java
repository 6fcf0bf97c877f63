package com.solbevo.vdi.coreadmin.vccache;

/**
 * Thrown when the VC cache holds no entry for a virtual center or for an object of it, e.g. because
 * the VC has not been read yet or the object has gone from it.
 */
public class NotInCacheException extends Exception {

   private static final long serialVersionUID = 1L;

   public NotInCacheException(String msg) {
      super(msg);
   }
}
