package com.solbevo.vdi.broker;

/**
 * Carries only a message key; getResult returns null for this type.
 */
public class LinkedModeException$RemoteDesktopLaunchFailedException extends LinkedModeException {
   public LinkedModeException$RemoteDesktopLaunchFailedException() {
      super("lmv.launch.remote.failed.error.message");
   }
}
