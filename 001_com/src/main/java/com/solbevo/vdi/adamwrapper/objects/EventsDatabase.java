/*
 * Holds the connection and retention settings of one events database and compares instances by
 * those settings. The EventLongevity enum turns a retention period into a start date by stepping a
 * calendar back from a given end date, or from now. The constructors fill every setting except the
 * batch-deletion size and the history flag, which stay 0 and false until their setters run.
 * Equality and hashCode share one set of fields that leaves out the id, display name, description,
 * query timeout, batch size and auth mode, so two entries that differ only in those are equal.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

public class EventsDatabase {
    private String cn;
    private String displayName;
    private String description;
    private String hostname;
    private int port;
    private DatabaseType serverType;
    private String database;
    private String username;
    /**
     * Compared with Objects.equals in equals and hashed in hashCode, so it takes part in equality
     * through the DestroyableString's own equals.
     */
    private DestroyableString password;
    private String tablePrefix;
    private EventLongevity eventLongevity;
    /**
     * Zero or negative means unset; getQueryTimeOut swaps in the default the first time it is
     * read.
     */
    private int queryTimeout;
    public static final int DEFAULT_QUERY_TIMEOUT_IN_SECS = 120;
    public static final int DEFAULT_TIMING_PROFILER_LONGEVITY = 7;
    private int timingProfilerDataLongevity;
    private int noOfRecordsPerBatchDeletion;
    private boolean disableHistoryEvents;
    private DatabaseAuthMode databaseAuthMode;

    public static enum DatabaseType {
        MYSQL,
        SQLSERVER,
        ORACLE,
        POSTGRESQL;

        private DatabaseType() {
        }
    }

    public static enum EventLongevity {
        ONE_WEEK,
        TWO_WEEKS,
        THREE_WEEKS,
        ONE_MONTH,
        TWO_MONTHS,
        THREE_MONTHS,
        SIX_MONTHS;

        private EventLongevity() {
        }

        /**
         * Measures back from the current moment, because a new GregorianCalendar starts at now and
         * a null end date skips setTime.
         */
        public Date getStartDate() {
            return getStartDate((Date) null);
        }

        /**
         * The passed Date is only read into the calendar and is not changed; the result is a new
         * Date taken from the shifted calendar.
         */
        public Date getStartDate(Date endDate) {
            Calendar calendar = new GregorianCalendar(Locale.US);
            if (endDate != null) {
                calendar.setTime(endDate);
            }

            switch (this) {
                case ONE_WEEK: {
                    // Week periods subtract whole days: 7, 14 or 21.
                    calendar.add(Calendar.DATE, -7);
                    break;
                }
                case THREE_WEEKS: {
                    calendar.add(Calendar.DATE, -21);
                    break;
                }
                case TWO_WEEKS: {
                    calendar.add(Calendar.DATE, -14);
                    break;
                }
                case ONE_MONTH: {
                    // These periods go by calendar months, not a fixed day count. A day missing
                    // from the target month is clamped, so the 31st minus one month gives the
                    // 30th when the earlier month has 30 days.
                    calendar.add(Calendar.MONTH, -1);
                    break;
                }
                // Example: a 31st minus three months lands in a 30-day month or in February and is
                // clamped to that month's last day.
                case THREE_MONTHS: {
                    calendar.add(Calendar.MONTH, -3);
                    break;
                }
                case TWO_MONTHS: {
                    calendar.add(Calendar.MONTH, -2);
                    break;
                }
                case SIX_MONTHS: {
                    calendar.add(Calendar.MONTH, -6);
                }
            }

            return calendar.getTime();
        }
    }

    public EventsDatabase(String cn, String displayName, String description, String hostname, int port, DatabaseType serverType, String database, String username, DestroyableString password, String tablePrefix, EventLongevity eventLongevity, int qryTimeout, int timingProfilerDataLongevity, DatabaseAuthMode authMode) {
        this.cn = cn;
        this.displayName = displayName;
        this.description = description;
        // The normalized form is what gets stored and what equals compares, so two inputs that
        // normalize alike count as the same host.
        this.hostname = NetworkAddressUtil.normalizeHostString(hostname);
        this.port = port;
        this.serverType = serverType;
        this.database = database;
        this.username = username;
        this.password = password;
        // A null prefix becomes "", so getTablePrefix never returns null and equals never sees a
        // null prefix from this constructor.
        this.tablePrefix = tablePrefix == null ? "" : tablePrefix;
        this.eventLongevity = eventLongevity;
        this.queryTimeout = qryTimeout;
        this.timingProfilerDataLongevity = timingProfilerDataLongevity;
        this.databaseAuthMode = authMode;
    }

    public EventsDatabase(String cn, String displayName, String description, String hostname, int port, DatabaseType serverType, String database, String username, DestroyableString password, String tablePrefix, EventLongevity eventLongevity, int qryTimeout, int timingProfilerDataLongevity) {
        // Callers that give no auth mode get SQL_USER_AUTH.
        this(cn, displayName, description, hostname, port, serverType, database, username, password, tablePrefix, eventLongevity, qryTimeout, timingProfilerDataLongevity, DatabaseAuthMode.SQL_USER_AUTH);
    }

    public String getId() {
        return this.cn;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public DatabaseType getServerType() {
        return this.serverType;
    }

    public String getDatabaseName() {
        return this.database;
    }

    public String getUsername() {
        return this.username;
    }

    public DestroyableString getPassword() {
        return this.password;
    }

    public String getTablePrefix() {
        return this.tablePrefix;
    }

    public EventLongevity getEventLongevity() {
        return this.eventLongevity;
    }

    /**
     * Orders by id alone, through Utility.compare, and ignores every connection setting.
     */
    public int compareTo(EventsDatabase otherPool) {
        return Utility.compare(this.getId(), otherPool.getId(), true);
    }

    public int getQueryTimeOut() {
        // Example: a stored 0 or -5 is replaced by 120 and written back, so later reads skip this
        // branch and return 120 directly.
        if (this.queryTimeout <= 0) {
            this.queryTimeout = DEFAULT_QUERY_TIMEOUT_IN_SECS;
        }

        return this.queryTimeout;
    }

    public int getTimingProfilerDataLongevity() {
        return this.timingProfilerDataLongevity;
    }

    public int getNoOfRecordsPerBatchDeletion() {
        return this.noOfRecordsPerBatchDeletion;
    }

    public DatabaseAuthMode getDatabaseAuthMode() {
        return this.databaseAuthMode;
    }

    public void setNoOfRecordsPerBatchDeletion(int noOfRecrdsPerBatchDelete) {
        this.noOfRecordsPerBatchDeletion = noOfRecrdsPerBatchDelete;
    }

    public boolean getDisableHistoryEvents() {
        return this.disableHistoryEvents;
    }

    public void setDisableHistoryEvents(boolean disableHistoryEvents) {
        this.disableHistoryEvents = disableHistoryEvents;
    }

    /**
     * Overload reached from equals(Object) or called directly; a null argument gives false.
     */
    public boolean equals(EventsDatabase e) {
        if (e == null) {
            return false;
        } else {
            // String fields go through doCompare so that null matches null; the password uses
            // Objects.equals for the same null handling.
            return doCompare(this.hostname, e.getHostname()) &&
                    this.serverType == e.getServerType() &&
                    doCompare(this.database, e.getDatabaseName()) &&
                    doCompare(this.username, e.getUsername()) &&
                    Objects.equals(this.password, e.getPassword()) &&
                    this.port == e.getPort() &&
                    doCompare(this.tablePrefix, e.getTablePrefix()) &&
                    this.eventLongevity == e.getEventLongevity() &&
                    this.timingProfilerDataLongevity == e.getTimingProfilerDataLongevity() &&
                    this.disableHistoryEvents == e.getDisableHistoryEvents();
        }
    }

    /**
     * Same reference returns true at once; null or any other type fails instanceof and returns
     * false.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof EventsDatabase)) {
            return false;
        } else {
            EventsDatabase e = (EventsDatabase) o;
            return this.equals(e);
        }
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects always get equal hash
     * codes.
     */
    public int hashCode() {
        return Objects.hash(this.hostname, this.serverType, this.database, this.username, this.password, this.port, this.tablePrefix, this.eventLongevity, this.timingProfilerDataLongevity, this.disableHistoryEvents);
    }

    // Case-sensitive equality where two nulls count as equal.
    private static boolean doCompare(String a, String b) {
        return a == null && b == null || a != null && a.equals(b);
    }

    public String toString() {
        // Leaves out the password, id, display name, description, server type, query timeout,
        // batch size and history flag.
        return "Host=" + this.hostname + ", Port=" + this.port + ", Database=" + this.database + ", Prefix=" + this.tablePrefix + ", Username=" + this.username + ", EventLongevity=" + this.eventLongevity + ", TimingProfilerLongevity=" + this.timingProfilerDataLongevity + ", databaseAuthMode=" + this.databaseAuthMode;
    }
}
