package com.solbevo.vdi.desktoptracker;

import java.util.List;

import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;

/**
 * What the tracker needs from the linked mode (cloud pod) layer.
 */
public interface LinkedModeAccessor {

   /**
    * @return the name under which this server's session counters are tracked
    */
   String getSystemHealthTrackerName();

   /**
    * @return the sessions of this pod, for monitoring, pushed through the given updater
    */
   List querySessionsForMonitoring(SessionCountersUpdater sessionCountersUpdater);
}
