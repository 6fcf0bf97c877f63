/*
 * Records what happens during one session launch as properties keyed by PropName, each with the
 * millisecond time it was last written, for subclasses to report. The static get picks the trace,
 * debug or basic subclass from the logger's level when the context is made, so a later level
 * change does not affect an existing context. Setters either replace a property or add to a list
 * or ordered map that is created on first use. Every write to the maps is synchronized on the
 * context. At this level doLogging writes one info line, and only when a launch exception was
 * recorded.
 */
package com.solbevo.vdi.sessionclientapi.launchcontext;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps what is set on a launch context as properties with the time each was set. The base level
 * logs one line when the launch fails; {@link #get} picks a more detailed level when debug or trace
 * logging is on.
 */
public abstract class AbstractSessionLaunchContext implements SessionLaunchContext {

    /**
     * Logger registered under the SessionLaunchContext interface rather than this class. Its level
     * decides which subclass get returns, and the reports are written to it.
     */
    protected static final Logger logger = Logger.getLogger(SessionLaunchContext.class);

    /**
     * The properties a launch context records.
     */
    public enum PropName {
        Statistics, PossibleSessions, MatchingSessions, NonMatchingSessions, IgnoredServers, BlockNewSessions,
        NewSession, DisconnectingSession, ServersConsidered, DesktopConnectionMap, LaunchException,
        StartParameterMap, InitiatingScripts
    }

    /**
     * EnumMaps keyed by PropName. Each write to a property also updates its entry in timestamps,
     * and all writes happen under the context's lock.
     */
    private final Map<PropName, Object> properties = new EnumMap<>(PropName.class);
    private final Map<PropName, Long> timestamps = new EnumMap<>(PropName.class);

    protected final String launchItemDesc;
    protected final String username;
    protected final String domain;
    private LaunchTimingProfiler timingProfiler;

    protected AbstractSessionLaunchContext(String launchItemDesc, String username, String domain) {
        this.launchItemDesc = launchItemDesc;
        this.username = username;
        this.domain = domain;
    }

    /**
     * @return a context at the level the launch logger is at
     */
    public static SessionLaunchContext get(String launchItemDesc, String username, String domain) {
        // Trace is tested before debug, so the most detailed context is chosen when both levels
        // are on.
        if (logger.isTraceEnabled()) {
            return new TraceSessionLaunchContext(launchItemDesc, username, domain);
        }
        if (logger.isDebugEnabled()) {
            return new DebugSessionLaunchContext(launchItemDesc, username, domain);
        }
        return new BasicSessionLaunchContext(launchItemDesc, username, domain);
    }

    /**
     * Replaces any earlier value and its timestamp together.
     */
    protected synchronized void setProperty(PropName name, Object value) {
        properties.put(name, value);
        timestamps.put(name, System.currentTimeMillis());
    }

    /**
     * Adds to a list property.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void addToProperty(PropName name, Object value) {
        // Creates the list on the first add; each later call appends and moves the timestamp to
        // the latest addition.
        List<Object> list = (List<Object>) properties.computeIfAbsent(name, n -> new ArrayList<>());
        list.add(value);
        timestamps.put(name, System.currentTimeMillis());
    }

    protected synchronized boolean hasProperty(PropName name) {
        return properties.containsKey(name);
    }

    protected synchronized Object getProperty(PropName name) {
        return properties.get(name);
    }

    protected synchronized Long getTimestamp(PropName name) {
        return timestamps.get(name);
    }

    /**
     * Adds a line, stamped with the time, to a report.
     */
    protected void addToReport(Long timestamp, String text, List<String> report) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. A
        // null timestamp gives a line with no time. Otherwise the prefix looks like "13:05:07.042
        // " in the default time zone.
        String time = timestamp == null ? "" : new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(timestamp)) + " ";
        report.add(time + text);
    }

    /**
     * Logs the report under the header and empties it.
     */
    protected void logReport(String header, List<String> report) {
        // An empty report logs nothing, so no header appears without lines.
        if (report.isEmpty()) {
            return;
        }
        // launchItemDesc follows the header directly, so callers end the header with their own
        // separator.
        StringBuilder sb = new StringBuilder(header).append(launchItemDesc);
        for (String line : report) {
            sb.append("\n    ").append(line);
        }
        // Always logged at debug level, whichever subclass calls it. Clearing afterwards stops the
        // same lines being logged again by a later call.
        logger.debug(sb.toString());
        report.clear();
    }

    protected String who() {
        return (domain == null ? "" : domain + "\\") + username;
    }

    @Override
    public LaunchTimingProfiler getTimingProfiler() {
        return timingProfiler;
    }

    @Override
    public void setTimingProfiler(LaunchTimingProfiler timingProfiler) {
        this.timingProfiler = timingProfiler;
    }

    /**
     * Does nothing at this level, so this class never records a Statistics property.
     */
    @Override
    public void setStatistics(Map<String, Object> statistics) {
    }

    @Override
    public void setPossibleSessions(List<? extends Map> possibleSessions) {
        // Copies the list, so later changes by the caller do not alter what was recorded; a null
        // list throws NullPointerException.
        setProperty(PropName.PossibleSessions, new ArrayList<>(possibleSessions));
    }

    @Override
    public void setMatchingSession(Map sessionDetails) {
        // Despite the setter name, each call appends, so several matching sessions can collect.
        addToProperty(PropName.MatchingSessions, sessionDetails);
    }

    @Override
    public void setNonMatchingSession(Map sessionDetails) {
        addToProperty(PropName.NonMatchingSessions, sessionDetails);
    }

    @Override
    public void addIgnoredServerDn(String serverDn) {
        addToProperty(PropName.IgnoredServers, serverDn);
    }

    @Override
    public void setBlockNewSessions(Set<String> serverDns) {
        // Copies the set into a list; a null set throws NullPointerException.
        setProperty(PropName.BlockNewSessions, new ArrayList<>(serverDns));
    }

    @Override
    public void setNewSession() {
        setProperty(PropName.NewSession, Boolean.TRUE);
    }

    @Override
    public void setDisconnectingSession() {
        setProperty(PropName.DisconnectingSession, Boolean.TRUE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void addServerConsidered(String serverDn, String reason) {
        // LinkedHashMap keeps the order servers were first considered. A repeated DN replaces its
        // reason but keeps its first position. The method is synchronized itself because it builds
        // and writes the map directly rather than through addToProperty.
        Map<String, String> considered = (Map<String, String>) properties.computeIfAbsent(
                PropName.ServersConsidered, n -> new LinkedHashMap<String, String>());
        considered.put(serverDn, reason);
        timestamps.put(PropName.ServersConsidered, System.currentTimeMillis());
    }

    @Override
    public void addServersConsidered(Collection<String> serverDns, String reason) {
        // Each DN locks separately, so calls from other threads can interleave with the batch.
        for (String dn : serverDns) {
            addServerConsidered(dn, reason);
        }
    }

    @Override
    public void setDesktopConnectionMap(Map desktopConnectionMap) {
        setProperty(PropName.DesktopConnectionMap, desktopConnectionMap);
    }

    @Override
    public void setLaunchException(Exception exception) {
        setProperty(PropName.LaunchException, exception);
    }

    @Override
    public void setStartParameterMap(Map<String, Object> startParameters) {
        setProperty(PropName.StartParameterMap, startParameters);
    }

    @Override
    public void setInitiatingScripts(boolean initiatingScripts) {
        setProperty(PropName.InitiatingScripts, initiatingScripts);
    }

    /**
     * Logs a failed launch with the servers passed over and why.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void doLogging() {
        // A successful launch, with no exception recorded, logs nothing here.
        Exception failure = (Exception) getProperty(PropName.LaunchException);
        if (failure == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("Launch of ").append(launchItemDesc).append(" for ").append(who())
                .append(" failed: ").append(failure.getMessage());
        Map<String, String> considered = (Map<String, String>) getProperty(PropName.ServersConsidered);
        if (considered != null) {
            considered.forEach((dn, reason) -> sb.append("; ").append(Util.nameFromDn(dn)).append(": ").append(reason));
        }
        // Info level, so a failed launch is logged even when debug logging is off.
        logger.info(sb.toString());
    }
}
