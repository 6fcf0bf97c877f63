package com.solbevo.vdi.desktoptracker;

import java.util.Map;

/**
 * Interface to provide extended session processing.
 */
public interface ExtendedSessionProcessor
{
   /**
    * Handle a broker session timeout.  This method will pass in all the sessions that have timed out for this broker.
    * @param timedoutSessions the set of sessions that have timed out for this broker.
    * @return the tunnel status resulting from handling the timed out sessions.
    */
   DesktopTracker.ForeverSessionTunnelStatus handleForeverBrokerSessionTimeOut(Map<String, SessionInformation> timedoutSessions);
   
   /**
    * The time to live of the session for an application that does not have a desktop.
    */
   long getAppSessionTimeToLive();
}
