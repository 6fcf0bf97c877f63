package com.solbevo.vdi.vlsi.binding.vdi.fault;

/**
 * Fault for a request argument that is missing or not acceptable; invalidProperty names it.
 */
public class InvalidArgument extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String invalidProperty;

   public InvalidArgument(String message, String invalidProperty) {
      super(message);
      this.invalidProperty = invalidProperty;
   }
}
