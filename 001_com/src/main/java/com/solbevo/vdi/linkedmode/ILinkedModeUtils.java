package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;

import java.util.List;
import java.util.Map;

/**
 * What VIPA needs from the local broker about the pods of the federation: their health and
 * session counts.
 */
public interface ILinkedModeUtils {

    /**
     * Health of a pod endpoint as last checked.
     */
    enum EndpointState {
        ONLINE, OFFLINE, UNCHECKED
    }

    /**
     * Icon shown with a message sent to a user's session.
     */
    enum IconType {
        ICON_INFO, ICON_WARNING, ICON_ERROR;

        /**
         * @return the icon's name as the agent takes it: info, warning or error
         */
        public String getName() {
            return name().substring("ICON_".length()).toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * @param podId the pod
     * @return the health of each endpoint of the pod, keyed by endpoint id; endpoints never
     *         checked may be missing
     */
    Map<String, EndpointState> getEndpointHealth(String podId);

    /**
     * @param podId the pod
     * @return true when the pod has an endpoint that answers
     */
    boolean isPodOnline(String podId);

    /**
     * Gathers the session counts of every pod for monitoring.
     *
     * @param sessionCountersUpdater told the local counters
     * @return one view per pod
     */
    List querySessionsForMonitoring(SessionCountersUpdater sessionCountersUpdater);
}
