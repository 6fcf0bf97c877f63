package com.solbevo.vdi.sessionclientapi.launchcontext;

import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What happened while one session launch was brokered: the sessions and servers looked at, why
 * servers were passed over, and how the launch ended. doLogging writes it out, in as much detail
 * as the log level asks for.
 */
public interface SessionLaunchContext {

    LaunchTimingProfiler getTimingProfiler();

    void setTimingProfiler(LaunchTimingProfiler timingProfiler);

    /**
     * @param statistics session counts keyed by server DN
     */
    void setStatistics(Map<String, Object> statistics);

    void setPossibleSessions(List<? extends Map> possibleSessions);

    /**
     * An existing session of the user that fits the launch.
     */
    void setMatchingSession(Map sessionDetails);

    /**
     * An existing session of the user that does not fit the launch.
     */
    void setNonMatchingSession(Map sessionDetails);

    void addIgnoredServerDn(String serverDn);

    void setBlockNewSessions(Set<String> serverDns);

    /**
     * The launch starts a new session.
     */
    void setNewSession();

    /**
     * The launch takes over a session that is being disconnected.
     */
    void setDisconnectingSession();

    void addServerConsidered(String serverDn, String reason);

    void addServersConsidered(Collection<String> serverDns, String reason);

    void setDesktopConnectionMap(Map desktopConnectionMap);

    void setLaunchException(Exception exception);

    void setStartParameterMap(Map<String, Object> startParameters);

    void setInitiatingScripts(boolean initiatingScripts);

    void doLogging();
}
