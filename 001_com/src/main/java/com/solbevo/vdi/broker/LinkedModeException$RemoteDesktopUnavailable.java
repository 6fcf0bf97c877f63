package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result;

/**
 * Built from a Result, so the user message comes from it and msgId stays null.
 */
public class LinkedModeException$RemoteDesktopUnavailable extends LinkedModeException {
   public LinkedModeException$RemoteDesktopUnavailable(Result theResult) {
      super(theResult);
   }
}
