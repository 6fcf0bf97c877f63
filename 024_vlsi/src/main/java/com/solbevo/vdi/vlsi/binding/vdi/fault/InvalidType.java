package com.solbevo.vdi.vlsi.binding.vdi.fault;

/**
 * Fault for an argument whose value is not of the member's type; expectedType names that type.
 */
public class InvalidType extends InvalidArgument {
   private static final long serialVersionUID = 1L;

   private final String expectedType;

   public InvalidType(String message, String invalidProperty, String expectedType) {
      super(message, invalidProperty);
      this.expectedType = expectedType;
   }
}
