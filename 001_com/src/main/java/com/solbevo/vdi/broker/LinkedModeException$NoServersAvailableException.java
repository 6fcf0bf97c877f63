package com.solbevo.vdi.broker;

/**
 * Carries only a message key; no agent response or Result is attached.
 */
public class LinkedModeException$NoServersAvailableException extends LinkedModeException {
   public LinkedModeException$NoServersAvailableException() {
      super("lmv.launch.no.desktops.available");
   }
}
