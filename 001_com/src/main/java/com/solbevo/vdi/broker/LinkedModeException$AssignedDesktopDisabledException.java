package com.solbevo.vdi.broker;

/**
 * Thrown if the target desktop assigned to the user is marked as unavailable for assignment.
 */
public class LinkedModeException$AssignedDesktopDisabledException extends LinkedModeException {
   public LinkedModeException$AssignedDesktopDisabledException() {
      // The key is resolved under the "thinapp." prefix by getUserFacingMessage.
      super("lmv.launch.assigned.desktop.disabled");
   }
}
