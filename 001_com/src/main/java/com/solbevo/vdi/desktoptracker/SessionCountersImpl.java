/*
 * Keeps a pod's session counters in EnumMaps: current counts, all-time and daily high-water marks,
 * historic highs, timestamps, and one string holding daily CCU peaks. The counting path clears the
 * user sets in beginSessionCounting, adds each connected session through updateFromSession, and
 * turns the per-user sets into a CCU figure in finalizeCCUCount. updateAndPushToTracker copies the
 * plain counts of another instance into this one, raises the marks and pushes everything to a
 * tracker object named trackerName in the "LmvHealth" tracker instance. When isFederatedTaskOwner
 * is set, this instance writes the counters and saves them to LDAP as KEY=value strings. Otherwise
 * every public getter first refreshes from the tracker once the fetch interval has passed.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.monitor.PodMonitor;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.sessionclientapi.DailyCcuPeakHistory;
import com.solbevo.vdi.sessionclientapi.SessionCounters;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public final class SessionCountersImpl implements SessionCounters, SessionCountersUpdater {

    private static final Logger log = Logger.getLogger(SessionCountersImpl.class);
    /**
     * Multi-valued LDAP attribute whose values are "KEY=value" strings, one per counter, where KEY
     * is a TrackerAttributes name; it is read at load time and replaced as a whole when saved.
     */
    private static final String ATTR_SESSIONS_COUNTER_CONFIG = "pae-SessionCountersConfig";
    /**
     * Legacy per-counter LDAP attributes. They are read only when the combined attribute above is
     * missing, and OLD_SESSION_COUNTERS_MAP says which counter each one fills.
     */
    private static final String[] sessionCountersOldConfigAttrs = { "pae-NumSessionsHigh", "pae-NumSessionsHighDaily",
                                                                    "pae-NumDesktopSessionsHigh", "pae-NumDesktopSessionsHighDaily",
                                                                    "pae-NumAppSessionsHigh", "pae-NumAppSessionsHighDaily",
                                                                    "pae-NumSviSessionsHigh", "pae-NumFullVmSessionsHigh",
                                                                    "pae-NumUnmanagedSessionsHigh", "pae-NumCCUCountHigh",
                                                                    "pae-NumCCUCountHighDaily", "pae-NumNUCountHighDaily",
                                                                    "pae-NumCollabSessionsHigh", "pae-NumCollabConnectedSessionsHigh"};

    private static final String CONFIG_PROCESSING_FAILED = "Failed to process config: ";
    /**
     * Relative name of the LDAP entry that holds both the counter values and the pae-NameValuePair
     * settings such as the CCU history length.
     */
    private static final String RDN_COMMON_COUNTERS_PROPERTIES = "cn=counters,ou=global,ou=properties";
    /**
     * Default minimum gap between tracker reads for an instance that does not own the counters. It
     * is also used when the stored interval is zero or negative.
     */
    private static final long DEFAULT_TRACKER_FETCH_INTERVAL_MS = 20000;

    private static final String CLASS_NAME = "SessionCountersImpl";

    /**
     * Default number of days kept in the daily CCU peak sequence. An LDAP setting from 1 to 365
     * replaces it.
     */
    private static final int DEFAULT_MAX_DAILY_CCU_HISTORY_DAYS = 90;

    private static final String ATTR_NAME_VALUE_PAIR = "pae-NameValuePair";

    private static final String LDAP_KEY_MAX_DAYS_COUNT = "maxDailyCCUHistoryDays";

    /**
     * Read in commitDailyPeakToSequence as the upper limit on the number of days kept; set only by
     * loadMaxDailyCCUHistoryDays.
     */
    private int maxDailyCCUHistoryDays = DEFAULT_MAX_DAILY_CCU_HISTORY_DAYS;

    /**
     * Five minutes. updateCCUPeakSequence folds the current CCU into the day's peak at most once
     * in each such gap.
     */
    private static final long PEAK_CCU_SAMPLE_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Zero means the peak sampler has not been seeded yet; the first owner call to
     * updateCCUPeakSequence sets it and returns.
     */
    private volatile long lastPeakSampleTimeMs = 0;

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Reloaded from the ATTR_TRACKER_FETCH_INTERVAL counter on each checkLastCall by a non-owner,
     * so a value pushed through the tracker changes how often non-owners refresh.
     */
    private long trackerFetchIntervalMs = DEFAULT_TRACKER_FETCH_INTERVAL_MS;
    private TrackerInstance sessionsCounterTracker;

    /**
     * Names accepted by resetCounters; valueOf matches them exactly, case included.
     */
    public enum ResetSessionCounters {
        RESET_DAILY,
        RESET_HIGH_WATER_MARKS,
        RESET_NU;
    }

    private String trackerName;

    /**
     * Every counter that is saved, loaded and copied through the tracker. The constructor sets
     * each numeric one to zero, and extractValidValues drops any LDAP key outside this set.
     */
    private static final Set<PodMonitor.TrackerAttributes> SESSION_ATTRS = EnumSet.of(
            PodMonitor.TrackerAttributes.ALL_SESSIONS,
            PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH_DAILY,
            PodMonitor.TrackerAttributes.DESKTOP_SESSIONS,
            PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH_DAILY,
            PodMonitor.TrackerAttributes.APPLICATION_SESSIONS,
            PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH_DAILY,
            PodMonitor.TrackerAttributes.SVI_SESSIONS,
            PodMonitor.TrackerAttributes.SVI_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.FULL_VM_SESSIONS,
            PodMonitor.TrackerAttributes.FULL_VM_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS,
            PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.COLLAB_SESSIONS,
            PodMonitor.TrackerAttributes.COLLAB_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS,
            PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS_HIGH,
            PodMonitor.TrackerAttributes.CCU_COUNT,
            PodMonitor.TrackerAttributes.CCU_COUNT_HIGH,
            PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY,
            PodMonitor.TrackerAttributes.CCU_COUNT_HISTORIC_HIGH,
            PodMonitor.TrackerAttributes.NU_COUNT,
            PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY,
            PodMonitor.TrackerAttributes.NU_COUNT_HISTORIC_HIGH,
            PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_CCU_TIMESTAMP,
            PodMonitor.TrackerAttributes.LAST_CCU_RESET_TIMESTAMP,
            PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_NU_TIMESTAMP,
            PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL,
            PodMonitor.TrackerAttributes.LAST_NU_RESET_TIMESTAMP,
            PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS);


    /**
     * Counters stored and pushed as long values (epoch-millisecond timestamps and the fetch
     * interval). setInt and addInt refuse them and setTime accepts only them.
     */
    private static final EnumSet<PodMonitor.TrackerAttributes> LONG_ATTRS = EnumSet.of(
            PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_CCU_TIMESTAMP,
            PodMonitor.TrackerAttributes.LAST_CCU_RESET_TIMESTAMP,
            PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_NU_TIMESTAMP,
            PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL,
            PodMonitor.TrackerAttributes.LAST_NU_RESET_TIMESTAMP);

    /**
     * Counters kept as text in stringCounters rather than in counters; only setString may change
     * them.
     */
    private static final EnumSet<PodMonitor.TrackerAttributes> STRING_ATTRS =
            EnumSet.of(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS);

    /**
     * Two legacy names, pae-NumSessionsHighDaily and pae-NumCCUCountHighDaily, both feed
     * CCU_COUNT_HIGH_DAILY, so when both are present the one applied later overwrites the other.
     */
    private static final Map<String, PodMonitor.TrackerAttributes> OLD_SESSION_COUNTERS_MAP =
            Map.ofEntries(
                    Map.entry("pae-NumSessionsHigh", PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH),
                    Map.entry("pae-NumSessionsHighDaily", PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY),
                    Map.entry("pae-NumDesktopSessionsHigh", PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH),
                    Map.entry("pae-NumDesktopSessionsHighDaily", PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH_DAILY),
                    Map.entry("pae-NumAppSessionsHigh", PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH),
                    Map.entry("pae-NumAppSessionsHighDaily", PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH_DAILY),
                    Map.entry("pae-NumSviSessionsHigh", PodMonitor.TrackerAttributes.SVI_SESSIONS_HIGH),
                    Map.entry("pae-NumFullVmSessionsHigh", PodMonitor.TrackerAttributes.FULL_VM_SESSIONS_HIGH),
                    Map.entry("pae-NumUnmanagedSessionsHigh", PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS_HIGH),
                    Map.entry("pae-NumCCUCountHigh", PodMonitor.TrackerAttributes.CCU_COUNT_HIGH),
                    Map.entry("pae-NumCCUCountHighDaily", PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY),
                    Map.entry("pae-NumNUCountHighDaily", PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY),
                    Map.entry("pae-NumCollabSessionsHigh", PodMonitor.TrackerAttributes.COLLAB_SESSIONS_HIGH),
                    Map.entry("pae-NumCollabConnectedSessionsHigh", PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS_HIGH)
            );

    /**
     * Pairs each current count with its all-time high. reset() uses it to set each high back to
     * its count, and copyCurrentCounters uses its values to know which counters not to copy.
     */
    private static final Map<PodMonitor.TrackerAttributes, PodMonitor.TrackerAttributes> COUNTER_TO_HIGH_WATER_MARKS_MAP =
            Map.ofEntries(
                    Map.entry(PodMonitor.TrackerAttributes.ALL_SESSIONS,
                            PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS,
                            PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS,
                            PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.SVI_SESSIONS,
                            PodMonitor.TrackerAttributes.SVI_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.FULL_VM_SESSIONS,
                            PodMonitor.TrackerAttributes.FULL_VM_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS,
                            PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.CCU_COUNT,
                            PodMonitor.TrackerAttributes.CCU_COUNT_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.COLLAB_SESSIONS,
                            PodMonitor.TrackerAttributes.COLLAB_SESSIONS_HIGH),
                    Map.entry(PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS,
                            PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS_HIGH)
            );

    /**
     * Pairs each current count with its daily high. resetDailyHighWaterMark() sets each of these
     * back to the current count; NU has a daily mark here but no all-time mark above.
     */
    private static final Map<PodMonitor.TrackerAttributes, PodMonitor.TrackerAttributes> COUNTER_TO_DAILY_HIGH_WATER_MARKS_MAP =
            Map.ofEntries(
                    Map.entry(PodMonitor.TrackerAttributes.ALL_SESSIONS,
                            PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH_DAILY),
                    Map.entry(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS,
                            PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH_DAILY),
                    Map.entry(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS,
                            PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH_DAILY),
                    Map.entry(PodMonitor.TrackerAttributes.CCU_COUNT,
                            PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY),
                    Map.entry(PodMonitor.TrackerAttributes.NU_COUNT,
                            PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY)
            );

    /**
     * Holds Integer values for counts and marks. Long values appear for timestamps, for the fetch
     * interval, and for anything loaded from the combined LDAP attribute, so readers always go
     * through intValue or longValue.
     */
    private final Map<PodMonitor.TrackerAttributes, Number> counters = new EnumMap<>(PodMonitor.TrackerAttributes.class);
    /**
     * Holds only members of STRING_ATTRS, in practice the daily CCU peak sequence; it stays empty
     * until that sequence is first committed or loaded.
     */
    private final Map<PodMonitor.TrackerAttributes, String> stringCounters = new EnumMap<>(PodMonitor.TrackerAttributes.class);

    /**
     * Decides who writes. The owner counts, resets and saves to LDAP; a non-owner only reads from
     * the tracker in checkLastCall.
     */
    private boolean isFederatedTaskOwner;

    /**
     * Zero until checkLastCall first fetches; init uses zero to know that no tracker read has
     * happened yet.
     */
    private long lastTrackerFetchTimeMillis;

    /**
     * Per normalised user DN, the set of location ids seen on non-farm desktop sessions. A null
     * location id is kept as one member.
     */
    private final Map<String, Set<String>> desktopUserClients = new HashMap<>();
    /**
     * Users seen with application sessions or with desktops from farm pools; each counts once
     * toward CCU unless already counted in desktopUserClients.
     */
    private final Set<String> appOrRdsDesktopSessionUsers = new HashSet<>();

    /**
     * Highest sampled CCU for the UTC day held in currentPeakDateUTC; it is written into the peak
     * sequence when the day changes or on shutDown.
     */
    private int dailyPeakCCU;
    private String currentPeakDateUTC;


    /**
     * Every numeric session counter starts at zero (Integer 0, which getLong also reads). Then the
     * fetch interval is stored as a Long, and the peak day is set to today in UTC.
     */
    public SessionCountersImpl() {
        for (PodMonitor.TrackerAttributes attr : SESSION_ATTRS) {
            if (STRING_ATTRS.contains(attr)) {
                log.debug("Skipping session counters for string attribute: {} ", attr);
                continue;
            }
            counters.put(attr, 0);
        }
        counters.put(PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL,
                DEFAULT_TRACKER_FETCH_INTERVAL_MS);
        currentPeakDateUTC = LocalDate.now(ZoneOffset.UTC).format(DATE_FORMATTER);
    }

    /**
     * A counter absent from the map reads as 0; the same holds for getLong below.
     */
    private synchronized int getInt(PodMonitor.TrackerAttributes attr) {
        Number n = counters.get(attr);
        return (n == null) ? 0 : n.intValue();
    }

    private synchronized long getLong(PodMonitor.TrackerAttributes attr) {
        Number n = counters.get(attr);
        return (n == null) ? 0 : n.longValue();
    }

    private synchronized String getString(PodMonitor.TrackerAttributes attr) {
        return stringCounters.get(attr);
    }

    /**
     * Only DAILY_CCU_PEAKS passes the check; any other attribute is logged and ignored.
     */
    private synchronized void setString(PodMonitor.TrackerAttributes attr, String value) {
        if (!STRING_ATTRS.contains(attr)) {
            log.debug("Ignoring setString for non-string attribute: {}", attr);
            return;
        }
        stringCounters.put(attr, value);
    }

    /**
     * Rejects timestamps, the fetch interval and the peak string, so those keep their own types in
     * the maps.
     */
    private synchronized void setInt(PodMonitor.TrackerAttributes attr, int value) {
        if (LONG_ATTRS.contains(attr) || STRING_ATTRS.contains(attr)) {
            log.debug("Ignoring setInt for non-integer attribute: {}", attr, new Exception());
            return;
        }
        counters.put(attr, value);
    }

    /**
     * Missing counters start from 0, so a first call with delta 1 stores 1. The sum is plain int
     * arithmetic and wraps on overflow.
     */
    private synchronized void addInt(PodMonitor.TrackerAttributes attr, int delta) {
        if (LONG_ATTRS.contains(attr) || STRING_ATTRS.contains(attr)) {
            log.debug("Ignoring addInt for non-integer attribute: {} (delta={})", attr, delta);
            return;
        }
        int cur = counters.getOrDefault(attr, 0).intValue();
        counters.put(attr, cur + delta);
    }


    /**
     * Every public getter below calls checkLastCall first, so on a non-owner the value may come
     * from a tracker read made during that call.
     */
    @Override
    public int getNumSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH);
    }

    @Override
    public int getNumDesktopSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH);
    }

    @Override
    public int getNumApplicationSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH);
    }

    @Override
    public int getNumCCUCountHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.CCU_COUNT_HIGH);
    }

    @Override
    public int getNumSessionsHighDaily() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH_DAILY);
    }

    @Override
    public int getNumDesktopSessionsHighDaily() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH_DAILY);
    }

    @Override
    public int getNumApplicationSessionsHighDaily() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH_DAILY);
    }

    @Override
    public int getNumCCUCountHighDaily() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY);
    }

    @Override
    public int getNumNUCountHighDaily() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY);
    }

    @Override
    public int getNumSviSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.SVI_SESSIONS_HIGH);
    }

    @Override
    public int getNumFullVmSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.FULL_VM_SESSIONS_HIGH);
    }

    @Override
    public int getNumCollabSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.COLLAB_SESSIONS_HIGH);
    }

    @Override
    public int getNumCollabConnectedSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS_HIGH);
    }

    @Override
    public int getNumUnmanagedSessionsHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS_HIGH);
    }

    @Override
    public int getNumSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.ALL_SESSIONS);
    }

    @Override
    public int getNumDesktopSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS);
    }

    @Override
    public int getNumApplicationSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS);
    }

    @Override
    public int getNumCCUCount() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.CCU_COUNT);
    }

    @Override
    public int getNumNUCount() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.NU_COUNT);
    }

    @Override
    public int getNumSviSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.SVI_SESSIONS);
    }

    @Override
    public int getNumFullVmSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.FULL_VM_SESSIONS);
    }

    @Override
    public int getNumCollabSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.COLLAB_SESSIONS);
    }

    @Override
    public int getNumCollabConnectedSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS);
    }

    @Override
    public int getNumUnmanagedSessions() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS);
    }

    @Override
    public int getNumCCUCountHistoricHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.CCU_COUNT_HISTORIC_HIGH);
    }

    @Override
    public long getMaxHistoricalDailyCCUTimeStamp() {
        checkLastCall();
        return getLong(PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_CCU_TIMESTAMP);
    }

    @Override
    public long getLastCCUResetTimeStamp() {
        checkLastCall();
        return getLong(PodMonitor.TrackerAttributes.LAST_CCU_RESET_TIMESTAMP);
    }

    @Override
    public int getNumNUCountHistoricHigh() {
        checkLastCall();
        return getInt(PodMonitor.TrackerAttributes.NU_COUNT_HISTORIC_HIGH);
    }

    @Override
    public long getMaxHistoricalDailyNuTimeStamp() {
        checkLastCall();
        return getLong(PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_NU_TIMESTAMP);
    }

    /**
     * Returns the field rather than the counter; for a non-owner checkLastCall has just reloaded
     * it from the counter.
     */
    @Override
    public long getTrackerFetchIntervalMs() {
        checkLastCall();
        return trackerFetchIntervalMs;
    }

    @Override
    public long getLastNUResetTimeStamp() {
        checkLastCall();
        return getLong(PodMonitor.TrackerAttributes.LAST_NU_RESET_TIMESTAMP);
    }

    /**
     * Get a composite value for most recent daily high water mark for desktop sessions, application sessions,
     * CCU and NU.
     * @return DailySessionCount object with daily high watermark.
     */
    DailySessionCount getDailySessionCount() {
        // Each of the four getters runs checkLastCall, so on a non-owner the first of them may
        // refresh from the tracker before the others read.
        return new DailySessionCount(getNumDesktopSessionsHighDaily(), getNumApplicationSessionsHighDaily(),
                getNumCCUCountHighDaily(), getNumNUCountHighDaily());
    }

    /**
     * Sets each all-time high to the current count, for example DESKTOP_SESSIONS_HIGH 80 with
     * DESKTOP_SESSIONS 30 becomes 30, and stamps the CCU reset time. Daily marks and the two
     * historic highs are left as they are.
     */
    private synchronized void reset() {
        for (Map.Entry<PodMonitor.TrackerAttributes, PodMonitor.TrackerAttributes> entry : COUNTER_TO_HIGH_WATER_MARKS_MAP.entrySet()) {
            maxToCurrent(entry.getKey(), entry.getValue());
        }
        setTime(PodMonitor.TrackerAttributes.LAST_CCU_RESET_TIMESTAMP);
    }

    /**
     * Copies the current count into the mark outright, so the mark may go down.
     */
    private void maxToCurrent(PodMonitor.TrackerAttributes cur, PodMonitor.TrackerAttributes high) {
        setInt(high, getInt(cur));
    }

    /**
     * Sets the five daily marks to the current counts; for example CCU_COUNT 12 with
     * CCU_COUNT_HIGH_DAILY 40 leaves the daily mark at 12.
     */
    private synchronized void resetDailyHighWaterMark() {
        for (Map.Entry<PodMonitor.TrackerAttributes, PodMonitor.TrackerAttributes> entry : COUNTER_TO_DAILY_HIGH_WATER_MARKS_MAP.entrySet()) {
            maxToCurrent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Raises every mark to at least its current count. Daily CCU and NU marks are also compared
     * with their historic highs. For example CCU_COUNT 50, daily 45 and historic 48 give daily 50,
     * historic 50 and a new MAX_HISTORICAL_DAILY_CCU_TIMESTAMP. Finally the owner's daily peak
     * sampler runs.
     */
    @Override
    public synchronized void updateHighWaterMarks() {
        bumpHigh(PodMonitor.TrackerAttributes.ALL_SESSIONS, PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS, PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS, PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.SVI_SESSIONS, PodMonitor.TrackerAttributes.SVI_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.FULL_VM_SESSIONS, PodMonitor.TrackerAttributes.FULL_VM_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS, PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.CCU_COUNT, PodMonitor.TrackerAttributes.CCU_COUNT_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.COLLAB_SESSIONS, PodMonitor.TrackerAttributes.COLLAB_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS, PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS_HIGH);
        bumpHigh(PodMonitor.TrackerAttributes.ALL_SESSIONS, PodMonitor.TrackerAttributes.ALL_SESSIONS_HIGH_DAILY);
        bumpHigh(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS, PodMonitor.TrackerAttributes.DESKTOP_SESSIONS_HIGH_DAILY);
        bumpHigh(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS, PodMonitor.TrackerAttributes.APPLICATION_SESSIONS_HIGH_DAILY);

        // Computed apart from the bumpHigh calls above because the new daily value is also needed
        // for the historic comparison.
        int newCcuDaily = getHwm(PodMonitor.TrackerAttributes.CCU_COUNT, PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY);
        setInt(PodMonitor.TrackerAttributes.CCU_COUNT_HIGH_DAILY, newCcuDaily);
        // Strictly greater, so a tie with the historic high keeps the earlier timestamp.
        if (newCcuDaily > getInt(PodMonitor.TrackerAttributes.CCU_COUNT_HISTORIC_HIGH)) {
            setInt(PodMonitor.TrackerAttributes.CCU_COUNT_HISTORIC_HIGH, newCcuDaily);
            setTime(PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_CCU_TIMESTAMP);
        }

        int newNuDaily = getHwm(PodMonitor.TrackerAttributes.NU_COUNT, PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY);
        setInt(PodMonitor.TrackerAttributes.NU_COUNT_HIGH_DAILY, newNuDaily);
        if (newNuDaily > getInt(PodMonitor.TrackerAttributes.NU_COUNT_HISTORIC_HIGH)) {
            setInt(PodMonitor.TrackerAttributes.NU_COUNT_HISTORIC_HIGH, newNuDaily);
            setTime(PodMonitor.TrackerAttributes.MAX_HISTORICAL_DAILY_NU_TIMESTAMP);
        }

        // Runs inside this synchronized method, so the sampler state below is changed under the
        // instance lock.
        updateCCUPeakSequence();
    }

    /**
     * Stores wall-clock epoch milliseconds; any attribute outside LONG_ATTRS is logged and
     * skipped.
     */
    private void setTime(PodMonitor.TrackerAttributes attr) {
        if (!LONG_ATTRS.contains(attr)) {
            log.debug("Ignoring setTime for non-long attribute: {}", attr, new Exception());
            return;
        }
        counters.put(attr, System.currentTimeMillis());
    }

    /**
     * Never lowers a mark: the new value is max(current, mark).
     */
    private void bumpHigh(PodMonitor.TrackerAttributes cur, PodMonitor.TrackerAttributes high) {
        setInt(high, getHwm(cur, high));
    }

    private int getHwm(PodMonitor.TrackerAttributes count, PodMonitor.TrackerAttributes hwm) {
        return Math.max(getInt(count), getInt(hwm));
    }


    /**
     * A full-VM session also counts as a desktop session and as a session overall, so ALL_SESSIONS
     * stays the sum of desktop and application counts.
     */
    private synchronized void increaseFullVmSessions() {
        addInt(PodMonitor.TrackerAttributes.FULL_VM_SESSIONS, 1);
        addInt(PodMonitor.TrackerAttributes.ALL_SESSIONS, 1);
        addInt(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS, 1);
    }

    private void increaseCollabSessions() {
        addInt(PodMonitor.TrackerAttributes.COLLAB_SESSIONS, 1);;
    }

    /**
     * Adds num to the connected collaboration count; callers pass 1 for the host and the shadow
     * connection count.
     */
    private void increaseCollabConnectedSessionsBy(int num) {
        addInt(PodMonitor.TrackerAttributes.COLLAB_CONNECTED_SESSIONS, num);
    }

    /**
     * Counted the same way as full-VM sessions: unmanaged, all and desktop each go up by one.
     */
    private synchronized void increaseUnmanagedSessions() {
        addInt(PodMonitor.TrackerAttributes.UNMANAGED_SESSIONS, 1);
        addInt(PodMonitor.TrackerAttributes.ALL_SESSIONS, 1);
        addInt(PodMonitor.TrackerAttributes.DESKTOP_SESSIONS, 1);
    }

    /**
     * Application sessions add to ALL_SESSIONS and APPLICATION_SESSIONS but not to the desktop
     * count.
     */
    private synchronized void increaseApplicationSessions() {
        addInt(PodMonitor.TrackerAttributes.ALL_SESSIONS, 1);
        addInt(PodMonitor.TrackerAttributes.APPLICATION_SESSIONS, 1);
    }

    /**
     * Stores the NU count as given; updateHighWaterMarks later compares it with the daily and
     * historic NU marks.
     */
    @Override
    public void setNUCount(int num) {
        setInt(PodMonitor.TrackerAttributes.NU_COUNT, num);
    }

    private void setIsFederatedTaskOwner(boolean isFederatedTaskOwner) {
        this.isFederatedTaskOwner = isFederatedTaskOwner;
    }

    public void setTrackerName(String trackerName) {
        this.trackerName = trackerName;
    }

    /**
     * Clears only the two user sets used by finalizeCCUCount; the session counts are not set back
     * to zero here.
     */
    @Override
    public synchronized void beginSessionCounting() {
        desktopUserClients.clear();
        appOrRdsDesktopSessionUsers.clear();
    }

    /**
     * Adds one session map to the counters. It reads the keys SERVERPOOLDN, USERDN, STATE,
     * LOCATIONID, SESSIONTYPE and, for desktops, the shadow keys.
     */
    @Override
    public void updateFromSession(Map<String, Object> session) {
        String poolDn = Util.normaliseDN((String) session.get("SERVERPOOLDN"));
        PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(poolDn);
        String userDn = (String) session.get("USERDN");
        String sessionState = (String) session.get("STATE");
        // Only sessions in the connected state count.
        boolean isActive = (SessionEventData.SessionState.TYPE_CONNECT.toString().equals(sessionState));
        // Sessions with no user DN, or whose pool DesktopTracker does not know, are also skipped
        // before anything is counted.
        if (!isActive || userDn == null || poolInfo == null) {
            return;
        }

        String locationId = (String) session.get("LOCATIONID");
        String normalisedUser = Util.normaliseDN(userDn);
        try {
            // If the type string makes stringToSessionType throw IllegalArgumentException, the
            // catch below skips the session.
            switch(SessionType.stringToSessionType((String)session.get("SESSIONTYPE"))) {
                case APPLICATION:
                    increaseApplicationSessions();
                    trackAppOrRdsDesktopUser(normalisedUser);
                    break;
                // Every type other than APPLICATION is treated as a desktop session.
                default:
                    handleDesktopSession(session, poolInfo);
                    trackDesktopUserClient(normalisedUser, locationId, poolInfo);
                    break;
            }
        } catch (IllegalArgumentException ignored){}
    }

    /**
     * Farm pools are counted like applications, once per user. Other pools are counted once per
     * user and location.
     */
    private synchronized void trackDesktopUserClient(String normalisedUser, String locationId, PoolInformation poolInfo) {
        if (poolInfo.isFarm()) {
            trackAppOrRdsDesktopUser(normalisedUser);
        } else {
            desktopUserClients.computeIfAbsent(normalisedUser, k -> new HashSet<>()).add(locationId);
        }
    }

    private synchronized void trackAppOrRdsDesktopUser(String normalisedUser) {
        appOrRdsDesktopSessionUsers.add(normalisedUser);
    }

    /**
     * CCU is the number of distinct user/location pairs on non-farm desktops plus each app or farm
     * user who has none. For example, user A at locations L1 and L2, user A also running an app,
     * and user B running only an app give 2 + 1 = 3.
     */
    @Override
    public synchronized void finalizeCCUCount() {
        int ccuCount = 0;
        for (Set<String> clients : desktopUserClients.values()) {
            ccuCount += clients.size();
        }
        for (String appUser : appOrRdsDesktopSessionUsers) {
            if (!desktopUserClients.containsKey(appUser)) {
                ccuCount++;
            }
        }
        setInt(PodMonitor.TrackerAttributes.CCU_COUNT, ccuCount);
    }

    /**
     * Pools that are vCenter-managed and do not support multiple sessions count as full VMs; every
     * other pool type counts as unmanaged.
     */
    private void handleDesktopSession(Map<String, Object> session, PoolInformation poolInfo) {
        PoolType poolType = poolInfo.getPoolType();
        if (poolType.isVcManaged() && !poolType.areMultipleSessionsSupported()) {
            increaseFullVmSessions();
        } else {
            increaseUnmanagedSessions();
        }
        updateCollaborationCounters(session);
    }

    /**
     * A session with a shadow session id counts one collaboration session. The connected count
     * goes up by one plus the shadow connection count, so a count of 2 adds 3.
     */
    private void updateCollaborationCounters(Map<String, Object> session) {
        if (session.get("SHADOWSESSIONID") != null) {
            increaseCollabSessions();
            increaseCollabConnectedSessionsBy(1);
            int shadowSessionConnectedCount = (int) session.get("SHADOWSESSIONCONNECTEDCOUNT");
            if (shadowSessionConnectedCount > 0) {
                increaseCollabConnectedSessionsBy(shadowSessionConnectedCount);
            }
        }
    }

    /**
     * Owner only. It samples CCU into the day's peak at most every five minutes, measured with
     * TimeUtil.getElapsedTimeMillis. When the UTC date moves on, it commits the previous day's
     * peak and starts the new day from the current CCU.
     */
    private void updateCCUPeakSequence() {
        if (!isFederatedTaskOwner) {
            return;
        }

        int currentCCU = getInt(PodMonitor.TrackerAttributes.CCU_COUNT);
        String todayUTC = LocalDate.now(ZoneOffset.UTC).format(DATE_FORMATTER);
        long now = TimeUtil.getElapsedTimeMillis();

        // The first call only seeds the sampler, so the first five minutes do not raise
        // dailyPeakCCU.
        if (lastPeakSampleTimeMs == 0) {
            lastPeakSampleTimeMs = now;
            dailyPeakCCU = currentCCU;
            currentPeakDateUTC = todayUTC;
            return;
        }

        long elapsedSinceSample = now - lastPeakSampleTimeMs;
        // Between samples the current CCU is not compared, so a short rise that ends before the
        // next sample is not seen.
        if (elapsedSinceSample >= PEAK_CCU_SAMPLE_INTERVAL_MS) {
            if (currentCCU > dailyPeakCCU) {
                dailyPeakCCU = currentCCU;
            }
            lastPeakSampleTimeMs = now;
        }

        // Tested even when no sample was taken, so the day is closed with the last sampled peak
        // for that day.
        if (!todayUTC.equals(currentPeakDateUTC)) {
            commitDailyPeakToSequence(currentPeakDateUTC, dailyPeakCCU);
            currentPeakDateUTC = todayUTC;
            dailyPeakCCU = currentCCU;
            lastPeakSampleTimeMs = now;

            // Saves the counters, including the new peak sequence, to LDAP right after a day is
            // committed.
            setSessionCountersInLdap(this);
        }
    }

    /**
     * Sequence format is "start,length,c1,c2,...", with one count per day from the start date. A
     * date equal to the last day raises that day's count if higher. A later date appends zeros for
     * skipped days and then the peak. An earlier date leaves the sequence unchanged.
     */
    private void commitDailyPeakToSequence(String dateUTC, int peakCCU) {
        try {
            LocalDate commitDate = LocalDate.parse(dateUTC, DATE_FORMATTER);
            String ccuPeakSequence = getString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS);

            // With no sequence yet, a new one begins at the committed day with length 1.
            if (ccuPeakSequence == null || ccuPeakSequence.isEmpty()) {
                setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS,
                        String.format("%s,%d,%d", dateUTC, 1, peakCCU));
                return;
            }

            // Fewer than three parts cannot hold a start, a length and a count, so the sequence
            // restarts from the committed day.
            String[] parts = ccuPeakSequence.split(",");
            if (parts.length < 3) {
                log.trace("Malformed Daily Peak Sequence: {}", ccuPeakSequence);
                setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS,
                        String.format("%s,%d,%d", dateUTC, 1, peakCCU));
                return;
            }

            LocalDate startDate = LocalDate.parse(parts[0], DATE_FORMATTER);
            int length = Integer.parseInt(parts[1]);
            // The counts actually present decide the length; for example "D,5,1,2" is treated as
            // two days, D and D+1.
            int actualCounts = parts.length - 2;
            if (length != actualCounts) {
                log.debug("CCU peak sequence length mismatch: declared={}, actual={}. Using actual.",
                        length, actualCounts);
                length = actualCounts;
            }
            // With length 3 from start D, the last recorded day is D+2.
            LocalDate lastDate = startDate.plusDays(length - 1);

            // Same day: "D,3,5,7,4" with peak 6 becomes "D,3,5,7,6", and a peak of 3 leaves it
            // unchanged.
            if (commitDate.equals(lastDate)) {
                int lastCount = Integer.parseInt(parts[parts.length - 1]);
                if (peakCCU > lastCount) {
                    parts[parts.length - 1] = String.valueOf(peakCCU);
                    setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS, String.join(",", parts));
                }
            } else if (commitDate.isAfter(lastDate)) {
                // Day gap; a commit one day after the last day gives 1, so no zeros are inserted.
                long daysBetween = lastDate.until(commitDate, ChronoUnit.DAYS);

                // Takes everything after the second comma, which is all existing counts whatever
                // length was declared.
                int secondComma = ccuPeakSequence.indexOf(',', ccuPeakSequence.indexOf(',') + 1);
                String existingCounts = ccuPeakSequence.substring(secondComma + 1);
                StringBuilder sb = new StringBuilder(existingCounts);
                // Fills days with no commit with zero; for "D,3,5,7,4" and a commit on D+4 the
                // counts become 5,7,4,0,9 for a peak of 9.
                for (long g = 1; g < daysBetween; g++) {
                    sb.append(",0");
                }
                sb.append(",").append(peakCCU);

                String[] allCounts = sb.toString().split(",");
                int newLength = allCounts.length;

                // Drops the oldest days past the limit and moves the start forward. With a limit
                // of 3, the five counts above become "D+2,3,4,0,9".
                if (newLength > maxDailyCCUHistoryDays) {
                    int trimCount = newLength - maxDailyCCUHistoryDays;
                    startDate = startDate.plusDays(trimCount);
                    String[] trimmed = new String[maxDailyCCUHistoryDays];
                    System.arraycopy(allCounts, trimCount, trimmed, 0, maxDailyCCUHistoryDays);
                    allCounts = trimmed;
                    newLength = maxDailyCCUHistoryDays;
                }

                ccuPeakSequence = String.format("%s,%d,%s",
                        startDate.format(DATE_FORMATTER),
                        newLength,
                        String.join(",", allCounts));
                setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS, ccuPeakSequence);
            }
        } catch (Exception e) {
            // Any parse failure, such as a bad date or a non-numeric count, throws away the whole
            // stored sequence and restarts it with only the committed day.
            log.debug("Failed to parse CCU peak sequence, resetting: {}", e.getMessage());
            setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS,
                    String.format("%s,%d,%d", dateUTC, 1, peakCCU));
        }
    }

    /**
     * Reads the stored string without checkLastCall, so a non-owner sees whatever the last tracker
     * read or LDAP load left there.
     */
    @Override
    public DailyCcuPeakHistory getDailyCcuPeakHistory() {
        return parseDailyCcuPeakHistory(getString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS));
    }

    /**
     * "D,3,5,7,4" gives start D and counts [5,7,4]. The declared length is ignored, and a null,
     * short or unparsable string gives an empty history.
     */
    private DailyCcuPeakHistory parseDailyCcuPeakHistory(String sequence) {
        if (sequence == null || sequence.isEmpty()) {
            return DailyCcuPeakHistory.empty();
        }
        try {
            String[] parts = sequence.split(",");
            if (parts.length < 3) {
                return DailyCcuPeakHistory.empty();
            }
            LocalDate startDate = LocalDate.parse(parts[0], DATE_FORMATTER);
            // parts.length is at least 3 here, so this is at least 1 and the max with 0 never
            // changes it.
            int actualCounts = parts.length - 2;
            int count = Math.max(0, actualCounts);
            int[] counts = new int[count];
            for (int i = 0; i < count; i++) {
                counts[i] = Integer.parseInt(parts[i + 2]);
            }
            return new DailyCcuPeakHistory(startDate, counts);
        } catch (Exception e) {
            log.debug("Failed to parse daily CCU peaks sequence", e);
            return DailyCcuPeakHistory.empty();
        }
    }

    /**
     * Goes through setString, so the value is stored only because DAILY_CCU_PEAKS is a string
     * attribute; no format check is made.
     */
    void setDailyCcuPeaks(String sequence) {
        setString(PodMonitor.TrackerAttributes.DAILY_CCU_PEAKS, sequence);
    }



    /**
     * Reads maxDailyCCUHistoryDays from the pae-NameValuePair values of the counters entry. Values
     * outside 1 to 365 (for example 0 or 400) are logged and the current limit is kept; any LDAP
     * failure also keeps it. The context is closed in every case.
     */
    private void loadMaxDailyCCUHistoryDays() {
        DirContext ctx = null;
        try {
            LdapContextManager ldap = LdapContextManager.getInstance();
            ctx = ldap.getLdapContext();
            Attributes attrs = ctx.getAttributes(RDN_COMMON_COUNTERS_PROPERTIES,
                    new String[]{ ATTR_NAME_VALUE_PAIR });
            Map<String, String> nvps = Util.processNameValuePairAttr(attrs,
                    RDN_COMMON_COUNTERS_PROPERTIES, ATTR_NAME_VALUE_PAIR, false);
            if (nvps != null) {
                int days = Util.getIntNVP(nvps, LDAP_KEY_MAX_DAYS_COUNT,
                        DEFAULT_MAX_DAILY_CCU_HISTORY_DAYS);
                if (days > 0 && days <= 365) {
                    maxDailyCCUHistoryDays = days;
                } else {
                    log.debug("Invalid value for {}: {}; using default {}",
                            LDAP_KEY_MAX_DAYS_COUNT, days, DEFAULT_MAX_DAILY_CCU_HISTORY_DAYS);
                }
            }
            log.info("maxDailyCCUHistoryDays={}", maxDailyCCUHistoryDays);
        } catch (Exception e) {
            log.debug("Failed to load {} from LDAP; using default maxDailyCCUHistoryDays={}",
                    LDAP_KEY_MAX_DAYS_COUNT, DEFAULT_MAX_DAILY_CCU_HISTORY_DAYS, e);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    /**
     * Loads the history limit, sets ownership and tracker name, and binds to the "LmvHealth"
     * tracker instance. The counter source is chosen only before any tracker fetch has happened.
     */
    @Override
    public void init(boolean isFederatedTaskOwner, String trackerName) {
        loadMaxDailyCCUHistoryDays();
        setIsFederatedTaskOwner(isFederatedTaskOwner);
        this.trackerName = trackerName;
        sessionsCounterTracker = TrackerManager.getInstance().getTrackerInstance("LmvHealth");
        // lastTrackerFetchTimeMillis is set only by checkLastCall, so on a first init this branch
        // always runs.
        if (lastTrackerFetchTimeMillis == 0) {
            boolean countersUpdated = updateCountersFromTracker();
            // An owner that found the tracker object saves those values to LDAP. Otherwise it
            // loads from LDAP and creates the tracker object from them.
            if (isFederatedTaskOwner) {
                if (countersUpdated) {
                    setSessionCountersInLdap(this);
                } else {
                    try {
                        loadSessionCountersConfigFromLdap(this);
                        pushSessionCountersToTracker();
                    } catch (Exception e) {
                        log.debug("Unable to load session counters from ldap", e);
                    }
                }
            } else {
                if (!countersUpdated) {
                    log.debug("Unable to load session counters from health tracker");
                }
            }
        }
        // Makes sure a fetch interval exists even if a tracker read or LDAP load put in none.
        counters.putIfAbsent(PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL, DEFAULT_TRACKER_FETCH_INTERVAL_MS);
    }


    /**
     * Before giving up ownership, the owner folds the current CCU into today's peak, commits it
     * and saves to LDAP, so the partial day is not lost.
     */
    @Override
    public void shutDown() {
        if (isFederatedTaskOwner) {
            int currentCCU = getInt(PodMonitor.TrackerAttributes.CCU_COUNT);
            if (currentCCU > dailyPeakCCU) {
                dailyPeakCCU = currentCCU;
            }
            commitDailyPeakToSequence(currentPeakDateUTC, dailyPeakCCU);
            setSessionCountersInLdap(this);
        }
        // After this the instance acts as a non-owner, and its getters start reading from the
        // tracker.
        setIsFederatedTaskOwner(false);
    }

    /**
     * Non-owners refresh from the tracker when more than the interval (20000 ms by default) has
     * passed since the last fetch. Because the last fetch time starts at 0, the first getter call
     * always fetches.
     */
    private void checkLastCall() {
        if (!isFederatedTaskOwner) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTrackerFetchTimeMillis;
            Number interval = counters.get(PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL);
            if (interval != null) {
                trackerFetchIntervalMs = interval.longValue();
            }
            // A zero or negative stored interval falls back to the default, so an interval of 0
            // never makes every call fetch.
            if (trackerFetchIntervalMs <= 0) {
                trackerFetchIntervalMs = DEFAULT_TRACKER_FETCH_INTERVAL_MS;
            }
            if (elapsed > trackerFetchIntervalMs) {
                updateCountersFromTracker();
                // The fetch time is recorded even when the read found no tracker object, so the
                // next attempt waits one full interval.
                lastTrackerFetchTimeMillis = now;
            }
        }
    }

    /**
     * Returns false when there is no tracker instance or no object under trackerName; otherwise
     * copies each present value by its kind and returns true. Values missing from the object keep
     * their current setting.
     */
    private synchronized boolean updateCountersFromTracker() {
        if (sessionsCounterTracker == null) {
            return false;
        }

        TrackerObject tObject = sessionsCounterTracker.getTrackerObject(trackerName);
        if (tObject == null) {
            log.debug("No tracker object found with name " + trackerName);
            return false;
        }

        // Each attribute is read with the getter matching its kind: string, long or integer.
        for (PodMonitor.TrackerAttributes a : SESSION_ATTRS) {
            if (STRING_ATTRS.contains(a)) {
                String sVal = tObject.getString(a.toString());
                if (sVal != null) {
                    stringCounters.put(a, sVal);
                }
            } else if (LONG_ATTRS.contains(a)) {
                Long lVal = tObject.getLong(a.toString());
                if (lVal != null) {
                    counters.put(a, lVal);
                }
            } else {
                Integer iVal = tObject.getInteger(a.toString());
                if (iVal != null) {
                    counters.put(a, iVal);
                }
            }
        }
        return true;
    }


    /**
     * Copies only plain current counts (all, desktop, application, SVI, full VM, unmanaged,
     * collaboration, connected collaboration, CCU and NU). Marks, historic highs, timestamps and
     * the peak string stay as this instance has them. Anything not a SessionCountersImpl is
     * ignored.
     */
    private void copyCurrentCounters(SessionCountersUpdater other) {
        if(!(other instanceof SessionCountersImpl otherImpl)) {
            return;
        }

        // Starts from every session attribute and removes each mark, historic high, long and
        // string attribute, leaving the ten plain counts.
        Set<PodMonitor.TrackerAttributes> nonHighWaterAttrs = EnumSet.copyOf(SESSION_ATTRS);
        nonHighWaterAttrs.removeAll(COUNTER_TO_HIGH_WATER_MARKS_MAP.values());
        nonHighWaterAttrs.removeAll(COUNTER_TO_DAILY_HIGH_WATER_MARKS_MAP.values());
        nonHighWaterAttrs.removeAll(EnumSet.of(PodMonitor.TrackerAttributes.CCU_COUNT_HISTORIC_HIGH,
                PodMonitor.TrackerAttributes.NU_COUNT_HISTORIC_HIGH));
        nonHighWaterAttrs.removeAll(LONG_ATTRS);
        nonHighWaterAttrs.removeAll(STRING_ATTRS);

        for (PodMonitor.TrackerAttributes attr : nonHighWaterAttrs) {
            setInt(attr, otherImpl.getInt(attr));
        }
    }

    /**
     * Order matters: counts are copied first so that updateHighWaterMarks compares the marks with
     * the new counts, and only then is the result pushed.
     */
    @Override
    public void updateAndPushToTracker(SessionCountersUpdater counters) {
        copyCurrentCounters(counters);
        updateHighWaterMarks();
        pushSessionCountersToTracker();
    }

    /**
     * Writes every numeric counter and then every string counter into the updater, under its
     * TrackerAttributes name.
     */
    private void setCountersInTrackerUpdater(TrackerObject.Updater updater) {
        for (Map.Entry<PodMonitor.TrackerAttributes, Number> e : counters.entrySet()) {
            PodMonitor.TrackerAttributes a = e.getKey();
            Number v = e.getValue();
            // The type written follows LONG_ATTRS membership rather than the stored Number class,
            // so a Long loaded for a count is still written as an integer.
            if (LONG_ATTRS.contains(a)) {
                updater.setLong(a.toString(), v.longValue());
            } else {
                updater.setInteger(a.toString(), v.intValue());
            }
        }
        for (Map.Entry<PodMonitor.TrackerAttributes, String> e : stringCounters.entrySet()) {
            updater.setString(e.getKey().toString(), e.getValue());
        }
    }

    /**
     * Fixed set of the four daily high-water marks returned by getDailySessionCount.
     */
    public static class DailySessionCount {
        public final int desktops;
        public final int applications;
        public final int ccu;
        public final int nu;

        public DailySessionCount(int desktops, int applications, int ccu, int nu) {
            this.desktops = desktops;
            this.applications = applications;
            this.ccu = ccu;
            this.nu = nu;
        }
    }

    /**
     * Does nothing unless this instance owns the counters. A null type or a name outside
     * ResetSessionCounters is logged and ignored; each valid type pushes to the tracker after
     * changing the counters.
     */
    @Override
    public void resetCounters(String resetType) {
        if (!isFederatedTaskOwner) {
            return;
        }

        if (resetType == null) {
            log.debug("Reset type cannot be null");
            return;
        }

        try {
            ResetSessionCounters reset = ResetSessionCounters.valueOf(resetType);
            switch (reset) {
                case RESET_DAILY:
                    handleResetDaily();
                    break;
                case RESET_HIGH_WATER_MARKS:
                    handleResetHighWaterMarks();
                    break;
                case RESET_NU:
                    handleResetNu();
                    break;
            }
        } catch (IllegalArgumentException e) {
            log.debug("Invalid reset type received: {}", resetType, e);
        }
    }

    /**
     * Sets the NU count to zero and records the reset time; NU daily and historic marks are left
     * as they are.
     */
    private synchronized void handleResetNu() {
        setInt(PodMonitor.TrackerAttributes.NU_COUNT, 0);
        setTime(PodMonitor.TrackerAttributes.LAST_NU_RESET_TIMESTAMP);
        pushSessionCountersToTracker();
    }

    /**
     * Sets the five daily marks to the current counts and pushes them to the tracker.
     */
    private synchronized void handleResetDaily() {
        getDailySessionCount();
        resetDailyHighWaterMark();
        pushSessionCountersToTracker();
    }

    /**
     * Sets the all-time marks to the current counts, records the CCU reset time and pushes.
     */
    private synchronized void handleResetHighWaterMarks() {
        reset();
        pushSessionCountersToTracker();
    }

    /**
     * Writes all counters into the tracker object under trackerName. If there is none it builds a
     * new object, pushes to it and then adds it to the tracker instance.
     */
    private void pushSessionCountersToTracker() {
        if (sessionsCounterTracker == null) {
            return;
        }

        TrackerObject trackerObject = sessionsCounterTracker.getTrackerObject(trackerName);
        boolean newTrackerObject = false;
        // A new object is added to the tracker instance only after the push loop ends, whether or
        // not a push succeeded.
        if (trackerObject == null) {
            newTrackerObject = true;
            trackerObject = new TrackerObject(trackerName);
        }
        TrackerObject.Updater updater = trackerObject.getUpdater();
        setCountersInTrackerUpdater(updater);

        // Up to 10 push attempts, sleeping i*10 ms after each failure. The first retry is
        // immediate and the total back-off is at most 450 ms. An interrupt during the sleep ends
        // the retries and is kept on the thread.
        for (int i = 0 ; i < 10; i++) {
            try {
                trackerObject.pushUpdates(updater);
                break;
            } catch (UpdateException e) {
                log.error("Unable to update tracker object {} : {}", trackerObject, e.getMessage());
                log.debug("Unable to update tracker object {} ", trackerObject, e);
            }
            try {
                Thread.sleep(i * 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (newTrackerObject) {
            addTrackerObject(trackerObject);
        }
    }

    /**
     * Registers a newly built tracker object; an AddException is logged and the object is not
     * registered.
     */
    private void addTrackerObject(TrackerObject to)
    {
        String endpointId = to.getId();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Adding new tracker entry for " + endpointId);
            }

            sessionsCounterTracker.addTrackerObject(to, false);
        }
        catch (AddException e)
        {
            log.error("Unable to add tracker object " + endpointId + ": " + e.getMessage());
            log.debug("Unable to add tracker object " + endpointId, e);
        }
    }

    /**
     * Fills the given instance from LDAP. The combined attribute is used when present; otherwise
     * the legacy attributes are read into it through setInt. Values from the combined attribute
     * are stored directly into the maps.
     */
    private void loadSessionCountersConfigFromLdap(SessionCountersImpl counters) throws NamingException {
        Map<String, String> values = new HashMap<>();
        try {
            Attributes attrs = fetchConfigFromLDAP();
            if (attrs != null) {
                Attribute attr = attrs.get(ATTR_SESSIONS_COUNTER_CONFIG);
                if (attr != null) {
                    // Only keys that name a session attribute reach values; see
                    // extractValidValues.
                    extractValidValues(attr, values);
                } else {
                    // A missing combined attribute, or a failed fetch that returns null, falls
                    // back to the legacy per-counter attributes.
                    counters.readOldSessionCountersFromLdap();
                }
            } else {
                counters.readOldSessionCountersFromLdap();
            }
        } catch (Exception e) {
            log.debug(CONFIG_PROCESSING_FAILED, e.getMessage(), e);
        }

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String attrName = entry.getKey();
            String rawValue = entry.getValue();
            log.trace("Loading tracker entry {} from {}", attrName, rawValue);

            try {
                if (rawValue != null && !rawValue.isEmpty()) {
                    // Keys match TrackerAttributes names regardless of case.
                    PodMonitor.TrackerAttributes trackerKey = PodMonitor.TrackerAttributes.valueOf(attrName.toUpperCase());
                    if (STRING_ATTRS.contains(trackerKey)) {
                        counters.stringCounters.put(trackerKey, rawValue);
                        continue;
                    }
                    // Numbers from LDAP are stored as Long even for count attributes; getInt still
                    // reads them through intValue. A non-numeric value throws
                    // NumberFormatException, which is an IllegalArgumentException and is caught
                    // below.
                    Number parsedValue = Long.parseLong(rawValue);
                    counters.counters.put(trackerKey, parsedValue);
                }
            } catch (IllegalArgumentException e) {
                // Both unknown names and unparsable numbers are logged here and skipped, so one
                // bad entry does not stop the rest.
                log.debug("Ignoring unknown tracker attribute: {}", attrName);
            }
        }
        // Keeps a fetch interval present when LDAP supplied none.
        counters.counters.putIfAbsent(PodMonitor.TrackerAttributes.ATTR_TRACKER_FETCH_INTERVAL, DEFAULT_TRACKER_FETCH_INTERVAL_MS);
    }

    /**
     * Returns the combined counter attribute of the counters entry, or null when no context can be
     * obtained or the read fails. The context is closed after the read either way.
     */
    private Attributes fetchConfigFromLDAP() {
        DirContext ctx = null;
        int maxRetries = 1;
        // One attempt: on failure it waits one second and the loop ends, so ctx stays null.
        for (int i = 0; i < maxRetries; i++) {
            try {
                LdapContextManager ldap = LdapContextManager.getInstance();
                ctx = ldap.getLdapContext();
                break;
            } catch (Exception e) {
                log.debug("Could not fetch LDAP connection for initialization: " + e, e);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException te) {
                    log.debug("Sleep interruped while waiting for LDAP to be available: " + te, te);
                }
            }
        }

        if (ctx == null) {
            log.error("Could not fetch LDAP connection for configuration.");
            return null;
        }
        try {
            final String[] trackerConfigAttrs = { ATTR_SESSIONS_COUNTER_CONFIG };
            return ctx.getAttributes(RDN_COMMON_COUNTERS_PROPERTIES, trackerConfigAttrs);
        } catch (Exception e) {
            log.debug("No pool management configuration values " + e.getMessage(), e);
            return null;
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    /**
     * Reads each legacy attribute that is present into its mapped counter; any failure, including
     * a failed LDAP connection, is logged and leaves the counters as they were.
     */
    private void readOldSessionCountersFromLdap() {
        try {
            Attributes attrs = fetchPropertiesFromLDAP(RDN_COMMON_COUNTERS_PROPERTIES, sessionCountersOldConfigAttrs);
            for (Map.Entry<String, PodMonitor.TrackerAttributes> entry : OLD_SESSION_COUNTERS_MAP.entrySet()) {
                putIntAttrIfPresent(attrs, entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            log.debug("Failed to read session counters", e.getMessage(), e);
        }
    }

    /**
     * Attributes that Util.processIntegerAttr returns as null are skipped, so missing legacy
     * values keep their current counter.
     */
    private void putIntAttrIfPresent(Attributes attrs, String oldKey, PodMonitor.TrackerAttributes attr)
    {
        Integer v = Util.processIntegerAttr(attrs, oldKey);
        if (v != null) {
            setInt(attr, v);
        }
    }

    /**
     * Reads the given attributes of one LDAP entry and always closes the context; any read error
     * is rethrown as an Exception carrying the cause.
     */
    private Attributes fetchPropertiesFromLDAP(String attributeName, String[] attributeIds) throws Exception
    {
        DirContext ctx = getDirContext();
        try {
            return ctx.getAttributes(attributeName, attributeIds);
        } catch (Exception e) {
            throw new Exception("No configuration values " + e.getMessage(), e);
        } finally {
            Util.closeContext(ctx, false);
        }
    }

    /**
     * Gets an LDAP context or throws. After a failed attempt it sleeps one second; an interrupt
     * during that sleep throws at once.
     */
    private DirContext getDirContext() throws Exception{
        DirContext ctx = null;
        int maxRetries = 1;
        for (int i = 0; i < maxRetries; i++) {
            try {
                LdapContextManager ldap = LdapContextManager.getInstance();
                ctx = ldap.getLdapContext();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException te) {
                    log.debug("Sleep interruped while waiting for LDAP to be available: " + te, te);
                    throw new Exception("Sleep interruped while waiting for LDAP to be available: ");
                }
                log.debug("Could not fetch LDAP connection for initialization: " + e, e);
            }
        }

        if (ctx == null) {
            log.error("Could not fetch LDAP connection for configuration.");
            throw  new Exception ("Could not fetch LDAP connection for configuration.");
        }
        return ctx;
    }

    /**
     * Keeps values of the form KEY=VALUE, trimmed, where KEY names an attribute in SESSION_ATTRS.
     * index > 0 skips values with no '=' or with '=' first, so "=5" and "CCU_COUNT" are both
     * dropped.
     */
    private void extractValidValues(Attribute attr, Map<String, String> values) throws NamingException {
        for (int i = 0; i < attr.size(); i++) {
            String entry = (String) attr.get(i);
            int index = entry.indexOf('=');
            if (index > 0) {
                String key = entry.substring(0, index).trim();
                String val = entry.substring(index + 1).trim();

                try {
                    PodMonitor.TrackerAttributes trackerAttr = PodMonitor.TrackerAttributes.valueOf(key.toUpperCase());
                    // Known tracker attributes outside the session set are left out and logged.
                    if (SESSION_ATTRS.contains(trackerAttr)) {
                        values.put(key, val);
                        log.debug("Accepted LDAP session attribute: {}={}", key, val);
                    } else {
                        log.debug("Ignored non-session tracker attribute: {}", key);
                    }
                } catch (IllegalArgumentException e) {
                    log.debug("Ignoring unknown LDAP key: {}", key);
                }
            }
        }
    }

    /**
     * Replaces the whole combined LDAP attribute with one KEY=value string per counter from the
     * given instance, for example "CCU_COUNT_HIGH=57" or "DAILY_CCU_PEAKS=D,3,5,7,4". Any failure
     * is logged and LDAP is left unchanged.
     */
    private void setSessionCountersInLdap(SessionCountersImpl sessionCounters) {
        DirContext context = null;
        try {
            LdapContextManager ldap = LdapContextManager.getInstance();
            context = ldap.getLdapContext();

            // Loads the values already in LDAP into a fresh instance so they can stand in for null
            // or empty local values.
            SessionCountersImpl localSessionCounters = new SessionCountersImpl();
            loadSessionCountersConfigFromLdap(localSessionCounters);

            BasicAttribute attribute = new BasicAttribute(ATTR_SESSIONS_COUNTER_CONFIG);

            for (Map.Entry<PodMonitor.TrackerAttributes, Number> entry : sessionCounters.counters.entrySet()) {
                PodMonitor.TrackerAttributes key = entry.getKey();
                Object value = entry.getValue();

                // Numeric entries in counters are not null in practice, so the LDAP value is used
                // only if one is.
                Object finalValue = value != null ? value : localSessionCounters.counters.get(key);
                if (finalValue != null) {
                    attribute.add(formatAttribute(key.name(), finalValue));
                }
            }

            for (Map.Entry<PodMonitor.TrackerAttributes, String> entry : sessionCounters.stringCounters.entrySet()) {
                PodMonitor.TrackerAttributes key = entry.getKey();
                String value = entry.getValue();

                // An empty or missing peak string falls back to the one already in LDAP, so saving
                // does not erase a stored sequence.
                String finalValue = (value != null && !value.isEmpty()) ? value : localSessionCounters.stringCounters.get(key);
                if (finalValue != null && !finalValue.isEmpty()) {
                    attribute.add(formatAttribute(key.name(), finalValue));
                }
            }

            // REPLACE_ATTRIBUTE swaps all existing values of the attribute for the new set, so
            // counters not written here are removed from LDAP.
            ModificationItem modification = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
            context.modifyAttributes(RDN_COMMON_COUNTERS_PROPERTIES, new ModificationItem[]{modification});

        } catch (Exception e) {
            log.debug("Failed to update session counters in LDAP", e);
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * A null value gives "KEY=", which extractValidValues reads back as an empty value and loading
     * then skips.
     */
    private String formatAttribute(String key, Object value) {
        return key + "=" + (value == null ? "" : value.toString());
    }

    /**
     * Lists numeric counters only, for example "SessionCountersImpl [ALL_SESSIONS=3,
     * CCU_COUNT=2]"; the peak string is not included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(CLASS_NAME).append(" [");
        try {
            for (Map.Entry<PodMonitor.TrackerAttributes, Number> entry : counters.entrySet()) {
                sb.append(entry.getKey().name()).append("=").append(entry.getValue()).append(", ");
            }
            // Removes the trailing ", " after the last entry; with no entries it never matches,
            // giving "SessionCountersImpl []".
            if (sb.lastIndexOf(", ") == sb.length() - 2) {
                sb.setLength(sb.length() - 2);
            }
        } catch (Exception e) {
            sb.append("errorReadingCounters");
        }
        sb.append("]");
        return sb.toString();
    }
}
