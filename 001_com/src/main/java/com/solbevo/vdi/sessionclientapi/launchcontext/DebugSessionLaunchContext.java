/*
 * Builds one report of what a launch recorded and logs it on each call of doLogging. Each recorded
 * property that is present adds lines tagged with the timestamp stored for it, in the fixed order
 * of the checks below; absent properties add nothing. The finished list goes to logReport with the
 * prefix "Launch details for ".
 */
package com.solbevo.vdi.sessionclientapi.launchcontext;

import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Debug level of the launch context: writes the sessions found, the servers passed over with the
 * reasons, and the outcome of the launch.
 */
class DebugSessionLaunchContext extends AbstractSessionLaunchContext {

    /**
     * Lines collected by doLogging before each report is written.
     */
    protected final List<String> traceReport = new ArrayList<>();

    DebugSessionLaunchContext(String launchItemDesc, String username, String domain) {
        super(launchItemDesc, username, domain);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doLogging() {
        // A new list on each call, so two calls write two separate reports; the user line is
        // passed a null timestamp.
        List<String> report = new ArrayList<>();
        addToReport(null, "User: " + who(), report);
        // Only the number of possible sessions is reported, not their details; the cast expects a
        // List.
        if (hasProperty(PropName.PossibleSessions)) {
            addToReport(getTimestamp(PropName.PossibleSessions),
                    "Existing sessions: " + ((List<?>) getProperty(PropName.PossibleSessions)).size(), report);
        }
        addSessions(PropName.MatchingSessions, "Matching session on ", report);
        addSessions(PropName.NonMatchingSessions, "Non-matching session on ", report);
        if (hasProperty(PropName.IgnoredServers)) {
            addToReport(getTimestamp(PropName.IgnoredServers), "Ignored servers: " + getProperty(PropName.IgnoredServers),
                    report);
        }
        if (hasProperty(PropName.BlockNewSessions)) {
            addToReport(getTimestamp(PropName.BlockNewSessions),
                    "Servers blocked for new sessions: " + getProperty(PropName.BlockNewSessions), report);
        }
        if (hasProperty(PropName.ServersConsidered)) {
            // The unchecked cast expects server DN keys and reason values; all entries share the
            // one timestamp of the property, and the lines follow the map's iteration order.
            Map<String, String> considered = (Map<String, String>) getProperty(PropName.ServersConsidered);
            Long time = getTimestamp(PropName.ServersConsidered);
            considered.forEach((dn, reason) -> addToReport(time, Util.nameFromDn(dn) + " passed over: " + reason, report));
        }
        if (hasProperty(PropName.NewSession)) {
            addToReport(getTimestamp(PropName.NewSession), "A new session is started", report);
        }
        if (hasProperty(PropName.DisconnectingSession)) {
            addToReport(getTimestamp(PropName.DisconnectingSession), "A disconnecting session is reused", report);
        }
        if (hasProperty(PropName.InitiatingScripts)) {
            addToReport(getTimestamp(PropName.InitiatingScripts),
                    "Session scripts: " + getProperty(PropName.InitiatingScripts), report);
        }
        // A recorded exception wins: with both an exception and a connection map present, only the
        // failure line is written. A null message prints as "Launch failed: null".
        if (hasProperty(PropName.LaunchException)) {
            addToReport(getTimestamp(PropName.LaunchException),
                    "Launch failed: " + ((Exception) getProperty(PropName.LaunchException)).getMessage(), report);
        } else if (hasProperty(PropName.DesktopConnectionMap)) {
            addToReport(getTimestamp(PropName.DesktopConnectionMap), "Launch succeeded", report);
        }
        logReport("Launch details for ", report);
    }

    /**
     * Adds one line per session in the stored list, each with that property's timestamp.
     */
    private void addSessions(PropName name, String label, List<String> report) {
        if (hasProperty(name)) {
            for (Object o : (List<?>) getProperty(name)) {
                // Entries that are not maps, or maps without a SERVERDN value, show "?"; a map
                // holding SERVERDN gives the label followed by Util.nameFromDn of that DN.
                Object server = o instanceof Map ? ((Map<?, ?>) o).get("SERVERDN") : null;
                addToReport(getTimestamp(name), label + (server == null ? "?" : Util.nameFromDn(server.toString())), report);
            }
        }
    }
}
