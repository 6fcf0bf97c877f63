package com.solbevo.vdi.broker;

/**
 * Carries only a message key; no agent response is attached here.
 */
public class LinkedModeException$LaunchSessionRequestTimeOutException extends LinkedModeException {
   public LinkedModeException$LaunchSessionRequestTimeOutException() {
      super("launch.session.timeout.error.message");
   }
}
