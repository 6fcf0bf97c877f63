/*
 * Adds a per-server statistics section to the launch report before the inherited logging runs.
 * setStatistics stores the statistics map as a property, and doLogging later reads it back with
 * its timestamp, writes one report line per server and then hands over to the superclass.
 */
package com.solbevo.vdi.sessionclientapi.launchcontext;

import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.Map;

class TraceSessionLaunchContext extends DebugSessionLaunchContext {
    TraceSessionLaunchContext(String launchItemDesc, String username, String domain) {
        super(launchItemDesc, username, domain);
    }

    @Override
    public void doLogging() {
        if (hasProperty(AbstractSessionLaunchContext.PropName.Statistics)) {

            Map<String, Object> statistics = (Map<String, Object>) getProperty(AbstractSessionLaunchContext.PropName.Statistics);
            Long timestamp = getTimestamp(AbstractSessionLaunchContext.PropName.Statistics);

            // Each key is a server DN whose value is a map of count strings; the line shows only
            // the name taken from the DN, and a missing count prints as null.
            for (String serverDn : statistics.keySet()) {
                Map<String, String> session = (Map<String, String>) statistics.get(serverDn);
                String serverId = Util.nameFromDn(serverDn);
                addToReport(timestamp,serverId
                        + " - SessionCount=" + session.get("SESSIONCOUNT")
                        + ", PendingSessionCount=" + session.get("PENDINGSESSIONCOUNT")
                        + ", ConnectedSessionCount=" + session.get("CONNECTEDSESSIONCOUNT")
                        + ", DisconnectedSessionCount=" + session.get("DISCONNECTEDSESSIONCOUNT"), traceReport);
            }
            logReport("Statistics for application: ", traceReport);
        }
        super.doLogging();
    }

    @Override
    public void setStatistics(Map<String, Object> statistics) {
        setProperty(AbstractSessionLaunchContext.PropName.Statistics, statistics);
    }
}
