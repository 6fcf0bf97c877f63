package com.solbevo.vdi.broker;

/**
 * Carries only a message key; getAgentResponse returns null for this type.
 */
public class LinkedModeException$MultipleSessionsException extends LinkedModeException {
   public LinkedModeException$MultipleSessionsException() {
      super("lmv.launch.multiple.sessions.error.message");
   }
}
