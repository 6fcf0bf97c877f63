package com.solbevo.vdi.broker;

/**
 * Carries only a message key; no agent response is attached here.
 */
public class LinkedModeException$SessionNotAvailableException extends LinkedModeException {
   public LinkedModeException$SessionNotAvailableException() {
      super("lmv.launch.session.not.available.error.message");
   }
}
