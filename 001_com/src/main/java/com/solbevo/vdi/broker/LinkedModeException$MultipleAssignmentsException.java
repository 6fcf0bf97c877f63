package com.solbevo.vdi.broker;

/**
 * Carries only a message key; getResult returns null for this type.
 */
public class LinkedModeException$MultipleAssignmentsException extends LinkedModeException {
   public LinkedModeException$MultipleAssignmentsException() {
      super("lmv.launch.multiple.assignments.error.message");
   }
}
