/*
 * Receives client status properties; returning true marks them as consumed.
 */
package com.solbevo.vdi.servercommon.util;

import java.util.Properties;

public interface MessageClientTrackerInterface {
    boolean updateTracker(Properties clientStatusProperties);
}
