package com.solbevo.vdi.desktoptracker;

import java.util.Map;

/**
 * Told when a farm's load balancing settings change in LDAP, so they can be pushed to its agents.
 */
public interface LBSettingsCallback {

   /**
    * @param farmDn the normalized DN of the farm whose settings changed
    * @param timeoutMs how long the push may take, in milliseconds
    * @param lbSettings the new settings, by name
    */
   void onLBSettingsChange(String farmDn, long timeoutMs, Map<String, String> lbSettings);
}
