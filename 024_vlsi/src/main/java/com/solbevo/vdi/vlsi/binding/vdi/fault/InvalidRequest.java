package com.solbevo.vdi.vlsi.binding.vdi.fault;

/**
 * Fault for a request that cannot be served in the current state.
 */
public class InvalidRequest extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidRequest(String message) {
      super(message);
   }
}
