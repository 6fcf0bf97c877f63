/*
 * Writes events to the events database whose settings are read through AdamEventsDatabaseManager,
 * and keeps the connection in step with configuration changes. init registers for reconfigure
 * notifications, opens the connection and starts a background task that truncates current events
 * and timing profiler data every twelve hours. onReconfigure acts only on the events database
 * category: it re-reads the settings and, on a separate thread, either closes the forwarder or
 * rebuilds the connection. Inserts, cleanup rounds and connection swaps all synchronise on lock,
 * and connection is volatile so every thread sees a replacement. When Windows authentication is
 * configured, the service managed by WsAdminClient is kept in line with the configured account.
 */
package com.solbevo.vdi.events.server.forwarders.database;

import com.solbevo.vdi.adamwrapper.adam.AdamEventsDatabaseManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.coreadmin.monitor.DBMonitor;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.dbwrapper.DBConnection;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.iwa.WsAdminClient;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.DBVersionException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventDBException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.onramp.MessageHandlerException;

import java.util.List;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class DatabaseForwarder implements EventForwarder, IReconfigureNotification {

    protected static final Logger log = Logger.getLogger(DatabaseForwarder.class);

    /** Interval between database cleanup activities */
    public static final int CLEANUP_TASK_PERIOD = 60 * 60 * 1000 * 12; // 12
    // hours

    private volatile EventDBConnection connection = null;
    /**
     * Last settings read; null means none are held yet, and initConnection re-reads them while
     * null. onReconfigure compares new settings against this value.
     */
    private EventsDatabase settings = null;
    /**
     * Static, so one reference is shared by every instance: a thread starts only while the field
     * is null, and close on any instance stops that task and clears the field.
     */
    private static CleanupTask cleanupTask;
    /**
     * Makes the shutdown flagging in close happen once; stopping the cleanup task and releasing
     * the connection still run on every call.
     */
    private boolean closed = false;
    private boolean trackHealth = false;
    /**
     * Guards all use of connection by inserts, cleanup rounds and reconfiguration.
     */
    private Object lock = new Object();
    /**
     * Set by attachHandler; the reconfigure thread cancels it on version or forwarder errors.
     */
    private AbstractEventForwarderHandler handler = null;

    public DatabaseForwarder() {
        this(false);
    }

    public DatabaseForwarder(final boolean trackHealth){
        this.trackHealth = trackHealth;
    }

    @Override
    public void init() throws EventForwarderException {
        log.debug("Registering Forwarder as work item for LDAP notifications");
        // The result of initConnection is not checked, so with no settings or a failed connection,
        // init still succeeds and the cleanup task still starts; forwardEvent or onReconfigure can
        // connect later.
        TomcatWorkItem.AddClient(this);
        initConnection();
        startCleanupTask();
    }

    @Override
    public void attachHandler(AbstractEventForwarderHandler handler) {
        this.handler = handler;
    }

    /**
     * Retrieve the database settings for the events database
     *
     * @return the first configured events database, or null if none is available
     */
    public static EventsDatabase getDBSettings() {

        EventsDatabase db = null;
        VDIContext ctxt = null;
        try {
            ctxt = VDIContextFactory.defaultVDIContext();
            AdamEventsDatabaseManager manager = AdamEventsDatabaseManager.getInstance();
            List objs = manager.getAll(ctxt);
            // Only the first configured database is used and any extras only cause a warning; a
            // null or empty result leaves db null.
            if (objs != null && objs.size() > 0) {
                db = (EventsDatabase) objs.get(0);
                if (objs.size() > 1) {
                    log.warn("Multiple Events Databases configured. Using: "
                            + db.toString());
                }
            } else {
                log.warn("No Events Databases specified in ADAM, will not store Events");
            }

        } catch (ADAMConnectionFailedException e) {
            log.error("Could not retrieve Events Database settings from ADAM: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(
                        "Could not retrieve Events Database settings from ADAM: "
                                + e.getMessage(), e);
            }

        } catch (ADAMServerException e) {
            log.error(
                    "Could not retrieve Events Database settings from ADAM: "
                            + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(
                        "Could not retrieve Events Database settings from ADAM: "
                                + e.getMessage(), e);
            }
        } finally {
            // The context is released whether the lookup succeeded or failed.
            VDIContext.release(ctxt);
        }
        return db;
    }

    /**
     * @return whether the connection successfully initialised
     */
    private boolean initConnection() throws EventForwarderException{

        // Settings come from the directory only when none are held, so later calls reuse them
        // until onReconfigure replaces them.
        if (settings == null) {
            settings = DatabaseForwarder.getDBSettings();
            if (settings == null) {
                log.warn("Events DB init skipped because DB settings are unavailable");
                return false;
            }
        }

        // No old settings are passed, so this call can only set up the service for a Windows auth
        // mode and never resets it.
        syncWsDbConfigService(settings, null);

        DatabaseHealth health = null;
        // A new health tracker is made for each attempt, and only when trackHealth is set.
        if (trackHealth) {
            health = new DatabaseHealth(
                    DBMonitor.TrackerObjects.EVENTS_DATABASE.toString());
        }

        try {
            // connection is assigned before init; if init throws, the field keeps this object and
            // the method returns false.
            connection = new EventDBConnection(settings);
            if (connection != null) {
                if (health != null) {
                    // The listener is attached before init so that the tracker sees state changes
                    // made during init.
                    connection.setStateListener(health);
                }
                connection.init();
                if (health != null) {
                    health.configSet(settings);
                }

            }
            return true;
        } catch (DBConnectionException e) {
            log.error("Problem initializing Events Database connection: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Problem initializing Events Database connection: "
                        + e.getMessage(), e);
            }
            // The tracker is given the settings first, then the ERROR state with the exception
            // message, so it knows which database failed.
            if (health != null) {
                health.configSet(settings);
                health.stateChanged(DBConnection.ConnectionState.ERROR, e.getMessage());
            }
            return false;
        } catch (EventForwarderException e) {
            log.error("Problem initializing Events Database connection: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Problem initializing Events Database connection: "
                        + e.getMessage(), e);
            }
            if (health != null) {
                health.configSet(settings);
                health.stateChanged(DBConnection.ConnectionState.ERROR, e.getMessage());
            }
            return false;
        }
    }

    /**
     * Start the events database cleanup task
     */
    private synchronized void startCleanupTask() {
        // A thread is started only while no task is recorded; once close clears the field, a later
        // init or reconfigure starts a new one.
        if (cleanupTask == null) {
            cleanupTask = new CleanupTask();
            new Thread(cleanupTask, "CleanupTask").start();
        } else {
            log.debug("The cleanup task is already initiated.");
        }
    }

    /**
     * Cleanup task which runs periodically to clear out old data from the
     * database.
     */
    class CleanupTask implements Runnable {

        /** Flag that the cleanup process is running */
        volatile boolean running = true;

        /**
         * Run periodic cleanup activities
         */
        @Override
        public void run() {
            // running is checked only between rounds, so after close clears it the thread can
            // still sleep out the period and do one more round before it ends.
            while (running) {
                try {
                    log.trace("Started Events cleanup task");
                    // 60 * 60 * 1000 * 12 = 43,200,000 ms, which is twelve hours; sleeping first
                    // means the first truncation comes a full period after start.
                    Thread.sleep(CLEANUP_TASK_PERIOD);
                    // connection and lock belong to the forwarder whose startCleanupTask created
                    // this task; holding lock keeps truncation from interleaving with inserts or a
                    // connection swap.
                    synchronized (lock) {
                        if (connection != null) {
                            connection.truncateCurrentEvents();
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("No connection for current Event database cleanup");
                            }
                        }

                    }
                } catch (EventDBException e) {
                    log.error("Event database error:" + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Event database error:" + e.getMessage(), e);
                    }
                } catch (java.lang.InterruptedException e) {
                    // An interrupt during the sleep skips the events truncation for this round,
                    // but the profiler step below still runs and the loop goes on.
                    log.error("Interrupted waiting to cleanup database:"
                            + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Interrupted waiting to cleanup database:"
                                        + e.getMessage(), e);
                    }
                } catch (Throwable e) {
                    // Throwable is caught so that no error ends the cleanup thread.
                    log.error("Unexpected error during database cleanup: "
                            + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Unexpected error during database cleanup: "
                                        + e.getMessage(), e);
                    }
                }

                // Profiler cleanup runs every round, even when the events step failed or was
                // interrupted.
                try {
                    log.trace("Started Timing Profiler data cleanup task");
                    synchronized (lock) {
                        if (connection != null) {
                            connection.truncateTimingProfiler();
                        } else {
                            log.debug("No connection for current Event database cleanup");
                        }
                    }
                } catch (EventDBException e) {
                    log.error("Event database error: {}", new Object[]{e.getMessage(), e});
                } catch (Throwable e) {
                    log.error("Unexpected error during database cleanup: "
                            + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * @see net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification#onReconfigure(java.lang.String,
     *      com.solbevo.vdi.mfwj.PropertyBag)
     */
    @Override
    public void onReconfigure(String bagName, PropertyBag changeSet) {

        // A missing Category becomes the empty string and falls through to the trace-only branch.
        String category = changeSet.get("Category", "");
        if ("Events Database".equals(category)) {
            if (log.isDebugEnabled()) {
                log.debug("Re-initialising database connection at database forwarder");
            }
            final EventsDatabase oldSettings = settings;
            final EventsDatabase newSettings = DatabaseForwarder
                    .getDBSettings();

            // Check if the config actually changed
            if ((newSettings != null) && newSettings.equals(settings)) {

                if (log.isDebugEnabled()) {
                    log.debug("Events database configuration unchanged, ignoring");
                }

            } else {

                // settings is replaced on the notifying thread before the background work starts.
                settings = newSettings;
                if (newSettings == null) {
                    log.info("New database configuration is empty, Events will not be stored");
                    // Deconfiguring runs on its own thread: the old settings are passed so that a
                    // former Windows auth mode resets the service, and close then stops cleanup
                    // and releases the connection.
                    new Thread("EventDBDeconfigure") {
                        @Override
                        public void run() {
                            try {
                                // If switched away from Windows auth, reset the service
                                syncWsDbConfigService(null, oldSettings);
                                close();
                            } finally {
                                if (log.isDebugEnabled()) {
                                    log.debug("Event database deconfigure thread exiting.");
                                }
                            }
                        }
                    }.start();
                } else {
                    log.info("Reconfiguring database connection");
                    new Thread("EventDBReconfigure") {
                        @Override
                        public void run() {
                            // Keep wsdbconfig service in sync with any auth mode change
                            syncWsDbConfigService(settings, oldSettings);
                            // This restarts the cleanup task if an earlier close had cleared it.
                            startCleanupTask();

                            DatabaseHealth health = null;
                            if (trackHealth) {
                                health = new DatabaseHealth(
                                        DBMonitor.TrackerObjects.EVENTS_DATABASE
                                                .toString());
                            }
                            try {
                                // The connection is flagged as shutting down before the lock is
                                // taken, while inserts may still hold it; the flag is cleared
                                // under the lock once the rebuild finishes.
                                EventDBConnection current = connection;
                                if (current != null) {
                                    // Flag the current connection as shutting down
                                    current.setIsShuttingDown(true);
                                }

                                synchronized (lock) {
                                    // An existing connection is reconfigured in place and
                                    // re-initialised; with no connection, initConnection builds
                                    // one from the settings just stored.
                                    if (connection != null) {
                                        connection
                                                .reconfigure(settings);
                                        // Reinitialise, will rebuild connection
                                        connection.init();
                                    } else {
                                        // We're in degraded mode and need to
                                        // get
                                        // online
                                        initConnection();
                                    }
                                    if (health != null) {
                                        health.configSet(settings);
                                    }
                                    // If the rebuild throws, this line is skipped and the
                                    // shutting-down flag stays set.
                                    if (connection != null) {
                                        connection.setIsShuttingDown(false);
                                    }
                                }
                            } catch (DBConnectionException e) {
                                log.error("Problem reconfiguring Events database connection: "
                                        + e.getMessage());
                                if (log.isDebugEnabled()) {
                                    log.debug(
                                            "Problem reconfiguring Events database connection: "
                                                    + e.getMessage(), e);
                                }
                                if (health != null) {
                                    health.configSet(settings);
                                    health.stateChanged(DBConnection.ConnectionState.ERROR,
                                            e.getMessage());
                                }
                            } catch (DBVersionException e) {
                                // A version conflict is logged only at debug level; the tracker
                                // then records an ERROR state and the handler is cancelled, which
                                // stops its receivers and ends the task.
                                if (log.isDebugEnabled()) {
                                    log.debug(
                                            "Version conflict when reconfiguring Events database connection: "
                                                    + e.getMessage(), e);
                                }
                                if (health != null) {
                                    health.configSet(settings);
                                    health.stateChanged(DBConnection.ConnectionState.ERROR,
                                            e.getMessage());
                                }
                                handler.cancel();
                            } catch (EventForwarderException e) {
                                // Other forwarder errors also cancel the handler, while a
                                // DBConnectionException above is only reported and the task keeps
                                // running.
                                log.error("Problem reconfiguring Events database connection: "
                                        + e.getMessage());
                                if (log.isDebugEnabled()) {
                                    log.debug(
                                            "Problem reconfiguring Events database connection: "
                                                    + e.getMessage(), e);
                                }
                                if (health != null) {
                                    health.configSet(settings);
                                    health.stateChanged(DBConnection.ConnectionState.ERROR,
                                            e.getMessage());
                                }
                                handler.cancel();
                            } finally {
                                if (log.isDebugEnabled()) {
                                    log.debug("Event database reconfigure thread exiting.");
                                }
                            }

                        }
                    }.start();
                }
            }

        } else {
            if (log.isTraceEnabled()) {
                log.trace("Ignoring LDAP notification for category: "
                        + category);
            }
        }

    }

    /**
     * Synchronise the wsdbconfig service with the Events DB auth mode.
     * When switching away from Windows auth, reset it to Local System, disabled.
     */
    private void syncWsDbConfigService(final EventsDatabase newSettings, final EventsDatabase oldSettings) {
        // Every exception is caught, so a service problem never stops connection setup or
        // reconfiguration.
        try {
            com.solbevo.vdi.dbwrapper.DatabaseAuthMode newMode = newSettings != null
                    ? newSettings.getDatabaseAuthMode() : null;
            com.solbevo.vdi.dbwrapper.DatabaseAuthMode oldMode = oldSettings != null
                    ? oldSettings.getDatabaseAuthMode() : null;

            // The new mode is checked first; the old mode matters only when the new one is absent
            // or not Windows auth. For example, old Windows auth and new non-Windows auth resets
            // the service, while neither mode being Windows auth does nothing.
            if (newMode != null && com.solbevo.vdi.dbwrapper.DatabaseAuthMode.isWindowsAuth(newMode)) {
                String encryptedPassword = null;
                // A password is prepared only for DOMAIN_USER_AUTH with a stored password; it is
                // decrypted and re-encrypted with the SSO option, and if that fails a null
                // password is passed on.
                if (newMode == com.solbevo.vdi.dbwrapper.DatabaseAuthMode.DOMAIN_USER_AUTH
                        && newSettings.getPassword() != null) {
                    try {
                        String decrypted = com.solbevo.vdi.crypto.SecurityManagerUtil
                                .decryptAsText(newSettings.getPassword());
                        encryptedPassword = com.solbevo.vdi.crypto.SecurityManagerUtil
                                .encryptText(decrypted, com.solbevo.vdi.crypto.SecurityManagerUtil.SSO, true);
                    } catch (Exception e) {
                        log.warn("Could not decrypt/re-encrypt event DB password for service sync: " + e.getMessage());
                    }
                }
                log.info("Synchronising wsdbconfig service for " + newMode + " with account " + newSettings.getUsername());
                // The retrying call receives the configured username and a password that may be
                // null.
                com.solbevo.vdi.dbwrapper.iwa.WsAdminClient.ensureServiceForConfigWithRetry(
                        newSettings.getUsername(), encryptedPassword, newMode);
            } else if (oldMode != null && com.solbevo.vdi.dbwrapper.DatabaseAuthMode.isWindowsAuth(oldMode)) {
                log.info("Resetting wsdbconfig service to Local System (switched away from Windows auth)");
                com.solbevo.vdi.dbwrapper.iwa.WsAdminClient.resetServiceToLocalSystemDisabled();
            }
        } catch (MessageHandlerException e) {
            log.error("Failed to synchronise wsdbconfig service configuration: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to synchronise wsdbconfig service configuration", e);
            }
        } catch (Exception e) {
            log.error("Unexpected error synchronising wsdbconfig service: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Unexpected error synchronising wsdbconfig service", e);
            }
        }
    }

    @Override
    public String getId() {
        return AbstractEventForwarderHandler.HORIZON_DATABASE_EVENT_FORWARDER;
    }

    @Override
    public void forwardEvent(List<Event> events) throws ForwardingException {

        // The whole batch is handled under lock, so cleanup rounds and connection swaps wait until
        // it is committed or has failed.
        synchronized (lock) {
            // An empty batch returns before any connection attempt is made.
            if(events.isEmpty()) return;
            if (null == connection) {
                // With no settings held, the batch is dropped without an exception.
                if(null == settings) return;

                try {
                    // The call throws only when initialisation failed and left no connection
                    // object; if a connection object was assigned before its init failed, the
                    // batch goes on to it.
                    if (!initConnection() && null == connection) {
                        throw new ForwardingException(new IllegalStateException(
                                "Events database connection unavailable"));
                    }
                } catch (EventForwarderException e) {
                    log.error("DB connection initialization failed. Event could not be forwarded to DatabaseForwarder: {}",
                            new Object[]{e.getMessage()});
                    throw new ForwardingException(e);
                }
            }

            try {
                // Each insert passes false, unlike the single-event path, which passes true; all
                // writes are committed together once every insert succeeds.
                for(Event event : events){
                    connection.insertEvent(event, false);
                }
                if (connection != null) {
                    connection.commitWrites();
                }
            } catch (EventDBException e) {
                // A failed insert throws before the commit, and the error reaches the caller
                // wrapped in ForwardingException.
                log.error("DB insertion failed. Events could not be forwarded to DatabaseForwarder: {}",
                        new Object[]{e.getMessage()});
                throw new ForwardingException(e);
            }
        }

    }

    @Override
    public void forwardEvent(Event event) throws ForwardingException {

        synchronized (lock) {
            try {
                // There is no lazy connect here: with no connection the event is dropped without
                // an exception.
                if (null == connection) {
                    return;
                }
                connection.insertEvent(event, true);
            } catch (EventDBException e) {
                throw new ForwardingException(e);
            }
        }
    }

    @Override
    public void close() {
        try {
            // The cleanup task is stopped on every call, and because the field is static this
            // stops the task shared by all instances.
            if (cleanupTask != null) {
                cleanupTask.running = false;
                cleanupTask = null;
            }

            // Repeated calls return here, but the finally block below still runs.
            if (closed) {
                return;
            }
            closed = true;

            // The volatile field is read once into a local, so the flag is set on a single object
            // even if another thread swaps the field.
            EventDBConnection current = connection;
            if (current != null) {
                current.setIsShuttingDown(true);
            }

        } finally {
            if (connection != null) {
                try {
                    EventDBConnection connectionToClose = null;
                    // The connection is detached under lock, so no insert or cleanup round can use
                    // it afterwards; it is closed only after the lock is released.
                    synchronized (lock) {
                        if (connection != null) {
                            connectionToClose = connection;
                            connection = null;
                        }
                    }
                    if (connectionToClose != null) {
                        connectionToClose.close();
                    }
                } catch (DBConnectionException e) {
                    // A failure to close is only logged, and the field stays null either way.
                    log.warn("Could not close database connection: "
                            + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "Could not close database connection: "
                                        + e.getMessage(), e);
                    }
                }
            }
        }
    }
}
