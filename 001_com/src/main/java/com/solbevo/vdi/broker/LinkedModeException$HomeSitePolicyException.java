package com.solbevo.vdi.broker;

/**
 * Carries only a message key; getAgentResponse returns null for this type.
 */
public class LinkedModeException$HomeSitePolicyException extends LinkedModeException {
   public LinkedModeException$HomeSitePolicyException() {
      super("lmv.launch.home.site.policy.error.message");
   }
}
