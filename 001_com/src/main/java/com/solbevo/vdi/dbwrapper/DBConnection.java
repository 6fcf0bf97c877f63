package com.solbevo.vdi.dbwrapper;

import com.solbevo.vdi.dbwrapper.connector.JDBCConnector;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.iwa.DataSourceProvider;
import com.solbevo.vdi.dbwrapper.iwa.NativeConnectionCheck;
import com.solbevo.vdi.dbwrapper.iwa.NativeReaderProxy;
import com.solbevo.vdi.dbwrapper.iwa.NativeWriterProxy;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReaderFactory;
import com.solbevo.vdi.dbwrapper.reader.DBReader;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base for one database connection: keeps its config, state, reader and writer. The Windows auth
 * modes use native reader and writer proxies and leave conn null. SQL user auth goes through a
 * JDBC Connection.
 */
public abstract class DBConnection {

    /**
     * Indicates how many times to retry connection if an error is encountered
     */
    public static final int MAX_CONNECTION_RETRIES = 3;

    /**
     * The default timeout for a query or a prepared statement in JDBC
     */
    public static final int QUERY_TIMEOUT_SEC = 5;

    private static final Logger log = Logger.getLogger(DBConnection.class);

    public enum ConnectionState {

        /**
         * Means a connection attempt is in progress.
         */
        CONNECTING,

        /**
         * Means a connection is active.
         */
        CONNECTED,

        /**
         * Means the connection is not active.
         */
        DISCONNECTED,

        /**
         * Means an attempt at reconnection is in progress.
         */
        RECONNECTING,

        /**
         * Means there is an error during connection.
         */
        ERROR
    }

    /**
     * Internal variable to store the connection state
     */
    protected ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * internal variable to store a reference to an external ConnectionState listener
     */
    protected DBConnectionStateListener listener = null;

    /**
     * indicates that this instance is being reconfigured or shut down
     */
    protected volatile boolean isShuttingDown = false;

    /**
     * set the isShuttingDown flag
     * 
     * @param isShutdown
     *            flag shutting down flag value
     */
    public void setIsShuttingDown(boolean isShutdown) {
        // recoverConnection's retry loop checks this flag before each attempt, so setting it stops
        // the loop. A successful doConnect clears it again.
        isShuttingDown = isShutdown;
    }

    /**
     * Change the connection state
     *
     * @param state
     *            The new state to be set
     * @param message
     *            An optional explanation that goes along with the new state.
     */
    public void changeState(ConnectionState state, String message) {
        // always change the state, even if listener is not set and let the
        // relevant checks be done only on callback communication

        if (this.state != state || message != null) {
            // A non-null message re-sends the current state to the listener even when the state is
            // unchanged, which is how repeated reconnect errors reach it. The same state with a
            // null message is dropped.
            this.state = state;
            if (this.listener != null) {
                this.listener.stateChanged(this.state, message);
            }
        }
    }

    /**
     * Gets the connection state.
     *
     * @return The connection state.
     */
    public ConnectionState getState() {
        return state;
    }

    /**
     * Change the connection state
     *
     * @param state
     *            The new state to be set
     */
    public void changeState(ConnectionState state) {
        changeState(state, null);
    }

    /**
     * Set the listener for connection state changes
     *
     * @param listener
     *            The listener to be registered
     */
    public void setStateListener(DBConnectionStateListener listener) {
        this.listener = listener;
        // Config and current state are replayed to a new listener only when config is set.
        // Otherwise it hears nothing until the next change.
        if (config != null) {
            if (listener != null) {
                this.listener.configSet(config);
                this.listener.stateChanged(state);
            }
        }
    }

    /**
     * Store connection info to this database
     */
    protected Connection conn = null;

    /**
     * Database Config in use for the current connection
     */
    protected DatabaseConfig config = null;

    /**
     * Stores Wrapper for DB Reader
     */
    protected DBReader reader = null;

    /**
     * Stores Wrapper for DB Writer
     */
    protected DBWriter writer = null;

    /**
     * Set to true when the connection is being recovered. To make sure only one thread is 
     * recovering the connection
     */
    boolean recovering = false;

    /**
     * the lock object to set recovering atomically
     */
    Object recoveringLock = new Object();

    /**
     * The delay grows linearly: the first attempt starts at once, the second after 1000 ms and the
     * third after 2000 ms. With 3 retries the loop sleeps at most 3000 ms in total.
     */
    private static final long RECONNECT_DELAY_MS = 1000; // Base delay, multiplied by the attempt number

    /**
     * Protected constructor of the DBConnection. Stores the DatabaseConfig for future usage
     *
     * @param config
     *            Configurations for database connection
     */
    protected DBConnection(DatabaseConfig config) {
        this.config = config;
    }

    /**
     * Makes sure connection is recycled after changing configuration (hostname, port,...)
     *
     * @param config
     *            Configurations for database connection
     */
    public void reconfigure(DatabaseConfig config) {
        // Nothing is closed here. The flag ends any running recovery loop, and the new config
        // takes effect on the next doConnect.
        this.config = config;
        setIsShuttingDown(true);
    }

    private boolean isWindowsAuth(DatabaseConfig config) {
        return config != null && DatabaseAuthMode.isWindowsAuth(config.getDatabaseAuthMode());
    }

    /**
     * Changes the read-only state of this connection.  This method is not meant to be called concurrently with any other method of this class.
     * 
     * @param readonly The flag value to set
     * @throws DBConnectionException on failures to create or close reader and writer objects
     */
    public void setReadOnly(boolean readonly) throws DBConnectionException {
        if (isWindowsAuth(config)) {
            setReadOnlyNative(readonly);
            return;
        }
        setReadOnlyJdbc(readonly);
    }

    /**
     * Native mode has no connection-level read-only flag. Read-only means having no writer, and
     * leaving it recreates the writer only when none exists.
     */
    private void setReadOnlyNative(boolean readonly) throws DBConnectionException {
        if (readonly) {
            closeAndClearWriterQuietly();
            // The helper only closes, so the field is cleared here to let a later switch back
            // build a new writer.
            writer = null;
            return;
        }
        if (writer == null) {
            writer = NativeWriterProxy.create(config);
        }
    }

    private void setReadOnlyJdbc(boolean readonly) throws DBConnectionException {
        try {
            // The driver's read-only flag is set before the writer changes, so a SQLException
            // leaves the writer as it was.
            ensureJdbcConnection();
            conn.setReadOnly(readonly);
            if (readonly) {
                closeAndClearWriterWithTrace();
                writer = null;
                return;
            }
            if (writer == null) {
                writer = AbstractDBWriterFactory.createWriter(conn, config);
            }
        } catch (SQLException e) {
            throw new DBConnectionException(e);
        }
    }

    private void ensureJdbcConnection() throws DBConnectionException {
        if (conn == null) {
            throw new DBConnectionException("No JDBC connection");
        }
    }

    private void closeAndClearWriterQuietly() {
        if (writer == null) {
            return;
        }
        // Best-effort close; we intentionally continue switching to read-only even
        // if closing the writer throws.
        try {
            writer.close();
        } catch (DBConnectionException ignored) {
            // ignored
        }
    }

    private void closeAndClearWriterWithTrace() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (DBConnectionException e) {
            // Best-effort close; intentionally swallow and trace.
            log.trace("Failed to close writer for read-only connection : {}", e.getMessage());
        }
    }

    /**
     * Returns the cached reader or builds one: a native proxy for Windows auth, or a JDBC reader
     * that needs a live conn.
     */
    protected synchronized DBReader requireReader() throws DBConnectionException {
        if (reader != null) {
            return reader;
        }
        if (isWindowsAuth(config)) {
            reader = NativeReaderProxy.create(config);
            return reader;
        }
        if (conn == null) {
            throw new DBConnectionException("No active JDBC connection for reader");
        }
        reader = AbstractDBReaderFactory.createReader(conn, config);
        return reader;
    }

    /**
     * Same rules as requireReader, for the writer.
     */
    protected synchronized DBWriter requireWriter() throws DBConnectionException {
        if (writer != null) {
            return writer;
        }
        if (isWindowsAuth(config)) {
            writer = NativeWriterProxy.create(config);
            return writer;
        }
        if (conn == null) {
            throw new DBConnectionException("No active JDBC connection for writer");
        }
        writer = AbstractDBWriterFactory.createWriter(conn, config);
        return writer;
    }

    /**
     * Indicates if read only mode is active
     * 
     * @return The flag value
     * @throws DBConnectionException if sql exception happens
     */
    public boolean isReadOnly() throws DBConnectionException {
        // Windows auth always reports read-only, whether or not a writer exists.
        if (isWindowsAuth(config)) {
            return true;
        }
        try {
            if (conn == null) {
                throw new DBConnectionException("No JDBC connection");
            }
            return conn.isReadOnly();
        } catch (SQLException e) {
            // Only the message of the SQLException is kept, not its cause.
            throw new DBConnectionException(e.getMessage());
        }
    }

    /**
     * Attempts to connect the database named in the stored DatabaseConfig. Opens a database connection and stores information related to that
     * connection.
     *
     * @throws DBConnectionException
     *             If any errors occur.
     */
    public void connect() throws DBConnectionException {
        // On failure the state becomes ERROR with the message, and the exception is rethrown.
        try {
            changeState(ConnectionState.CONNECTING);
            doConnect();
            changeState(ConnectionState.CONNECTED);
        } catch (DBConnectionException e) {
            changeState(ConnectionState.ERROR, e.getMessage());
            throw e;
        }
    }

    /**
     * Performs a quick check to make sure the database connection is alive and ready
     *
     * @return True if connection is ready, False otherwise
     */
    public boolean checkConnection() {
        // Windows auth is healthy only while CONNECTED and while both proxies answer their own
        // check. The JDBC branch ignores state and only asks whether conn is open.
        if (isWindowsAuth(config)) {
            if (state != ConnectionState.CONNECTED) {
                return false;
            }
            return checkReaderAndWriterStatus();
        }

        try {
            return conn != null && !conn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean checkReaderAndWriterStatus() {
        if (reader == null || writer == null) {
            return false;
        }

        // A reader or writer that cannot ping counts as unhealthy, never as healthy by default.
        if (!(reader instanceof NativeConnectionCheck && writer instanceof NativeConnectionCheck)) {
            log.error("checkWindowsAuthConnectionAfterDoConnect failed because native resources do not implement NativeConnectionCheck [readerClass={}, writerClass={}]",
                    reader.getClass().getName(), writer.getClass().getName());
            return false;
        }

        return ((NativeConnectionCheck) reader).checkConnection() && ((NativeConnectionCheck) writer).checkConnection();
    }

    private static void closeQuietly(Connection c) {
        if (c == null) {
            return;
        }
        try {
            // Any exception is swallowed, including runtime ones.
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Attempts to reconnect. This is intended for use after connection errors. It differs from connect() by attempting multiple times with
     * some delay between attempts.
     * @return true if reconnection was successful, false otherwise.
     * @throws Exception if a SQL exception or any other error happens
     */
    public boolean recoverConnection() throws Exception {
        // Only one thread recovers at a time. A concurrent caller gets false at once and does not
        // wait for the other thread's outcome.
        if (!setRecovering(true)) {
            return false;
        }
        try {
            changeState(ConnectionState.RECONNECTING);
            logReconnectStart();

            // Old resources are released before the first attempt. Each doConnect also releases
            // whatever a failed attempt left behind.
            closePreviousResourcesQuietly();

            int reties = MAX_CONNECTION_RETRIES;
            int count = 0;
            String lastFailure = null;
            String lastReportedFailure = null;

            while (!isShuttingDown && reties > 0) {
                if (count > 0) {
                    try {
                        // backoff delay before retry
                        long delay = RECONNECT_DELAY_MS * count;
                        log.trace("Waiting {}ms before retry attempt {}", delay, count + 1);
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so the caller can still see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                log.trace("Attempting to reconnect");
                try {
                    doConnect();
                    verifyConnectionAfterConnect();
                    onReconnectSuccess();
                    return true;
                } catch (DBConnectionException e) {
                    lastFailure = e.getMessage();
                    log.trace("Database reconnection failed, will retry ({})", lastFailure);
                    // A failure is reported to the listener and the error log only when its
                    // message differs from the last one reported. The same error on every attempt
                    // is therefore announced once.
                    lastReportedFailure = reportReconnectFailureIfChanged(lastFailure, lastReportedFailure);
                } catch (Exception e) {
                    lastFailure = e.getMessage();
                    log.trace("Database reconnection failed (unexpected), will retry ({})", lastFailure);
                    lastReportedFailure = reportReconnectFailureIfChanged(lastFailure, lastReportedFailure);
                }
                reties--;
                count++;
            }

            return onReconnectStopped(reties);
        } finally {
            // Runs on every exit, including exceptions thrown from a listener, so later recoveries
            // are not locked out.
            setRecovering(false);
        }
    }

    private void logReconnectStart() {
        if (log.isDebugEnabled()) {
            log.debug("Reconnecting to database: " + config.getHostname() + "/" + config.getDatabaseName());
        }
    }

    private String reportReconnectFailureIfChanged(String lastFailure, String lastReportedFailure) {
        // Null messages are never reported.
        if (lastFailure == null || lastFailure.equals(lastReportedFailure)) {
            return lastReportedFailure;
        }

        changeState(ConnectionState.RECONNECTING, lastFailure);
        log.error("Reconnection to database {}/{} failed with exception: {}", config.getHostname(), config.getDatabaseName(), lastFailure);
        return lastFailure;
    }

    private void verifyConnectionAfterConnect() throws DBConnectionException {
        // A success from doConnect alone is not trusted: Windows auth pings both proxies, and JDBC
        // checks that conn is open.
        if (isWindowsAuth(config)) {
            if (!checkReaderAndWriterStatus()) {
                throw new DBConnectionException("IWA ping failed after doConnect()");
            }
            return;
        }

        if (!checkConnection()) {
            throw new DBConnectionException("JDBC health check failed after doConnect()");
        }
    }

    private void onReconnectSuccess() {
        // The message is empty rather than null, so the listener always receives a string.
        changeState(ConnectionState.CONNECTED, "");
        log.debug("Successfully reconnected to database: {}/{}", config.getHostname(), config.getDatabaseName());
    }

    private boolean onReconnectStopped(int retriesRemaining) {
        // Shutdown is checked first, so a cancelled recovery ends DISCONNECTED even if its retries
        // also ran out.
        if (isShuttingDown) {
            log.info("Database reconnect cancelled, connection is shutting down.");
            changeState(ConnectionState.DISCONNECTED, "Connection is shutting down");
            return false;
        }

        if (retriesRemaining == 0) {
            log.info("Max retries reached, database reconnect cancelled.");
            changeState(ConnectionState.ERROR, "Max retries reached, could not reconnect to database");
            return false;
        }

        log.info("Database reconnect interrupted, database reconnect cancelled.");
        changeState(ConnectionState.ERROR, "Reconnect interrupted, could not reconnect to database");
        return false;
    }

    /**
     * this function actually makes the database connection without storing the exception - conn information is stored upon successful
     * connection
     *
     * @throws DBConnectionException
     *             Exception to be thrown upon error
     */
    protected void doConnect() throws DBConnectionException {
        if (config == null) {
            throw new DBConnectionException("DatabaseConfig is null");
        }

        // Prevent resource leak: in case client reconnects, old resources must be closed.
        closePreviousResourcesQuietly();

        DatabaseAuthMode mode = config.getDatabaseAuthMode();
        if (DatabaseAuthMode.isWindowsAuth(mode)) {
            // The config is remembered with DataSourceProvider before the proxies are created.
            DataSourceProvider.remember(config);
            reader = NativeReaderProxy.create(config);
            writer = NativeWriterProxy.create(config);
            conn = null;
            isShuttingDown = false;
            return;
        }

        this.conn = JDBCConnector.getConnection(config);
        this.reader = AbstractDBReaderFactory.createReader(this.conn, config);
        // isReadOnly reads the conn just assigned, so a read-only connection gets no writer. If a
        // factory throws, conn stays assigned until the next doConnect or close releases it.
        if (!isReadOnly()) {
            this.writer = AbstractDBWriterFactory.createWriter(this.conn, config);
        }
        // Cleared only after every step succeeded, so a failed attempt keeps any pending shutdown.
        isShuttingDown = false;
    }

    protected void closePreviousResourcesQuietly() {
        // Close any previous native resources and JDBC connection if present. Best-effort cleanup.
        closeNativeResourcesQuietly();
        // Reader and writer are closed before the connection they may use.
        closeQuietly(conn);
        conn = null;
    }

    private void closeNativeResourcesQuietly() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            reader = null;
        }

        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
            writer = null;
        }
    }

    /**
     * helper function that allows the creation of custom Prepared Statements within classes derived from DBConnection, using the configured
     * query timeout. Should an error occur, the method will throw a SQLException.
     *
     * @param aSQL
     *            String containing appropriate SQL code for the intended query
     * @return Appropriate prepared statement
     * @throws SQLException
     *             If any errors occur
     */
    protected PreparedStatement doPrepareStatement(String aSQL) throws SQLException {
        // Needs a JDBC conn, so it is not usable in Windows auth mode. The timeout comes from the
        // config, not QUERY_TIMEOUT_SEC.
        PreparedStatement stmt = conn.prepareStatement(aSQL);
        try {
            stmt.setQueryTimeout(config.getQueryTimeOut());
            return stmt;
        } catch (SQLException e) {
            // Closed on failure so the statement is not leaked while the error propagates.
            stmt.close();
            throw e;
        }
    }

    /**
     * Gets a reference to the DB Reader
     *
     * @return A reference to the reader
     * @throws DBConnectionException
     *             If any errors occur
     */
    public DBReader getReader() throws DBConnectionException {
        // Outside CONNECTED this always goes through requireReader, which still returns a cached
        // reader if one exists.
        if (state != ConnectionState.CONNECTED || reader == null) {
            reader = requireReader();
        }
        return reader;
    }

    /**
     * Gets a reference to the DB Writer
     *
     * @return A reference to the writer
     * @throws DBConnectionException
     *             If any errors occur
     */
    public DBWriter getWriter() throws DBConnectionException {
        if (state != ConnectionState.CONNECTED || writer == null) {
            writer = requireWriter();
        }
        return writer;
    }

    /**
     * Closes the DB connection
     *
     * @throws DBConnectionException
     *             If any errors occur
     */
    public void close() throws DBConnectionException {

        // Each resource is closed in its own block, so a failing reader does not skip the writer
        // or the connection. Fields are nulled in finally, so later requireReader and
        // requireWriter calls build new ones.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (DBConnectionException e) {
            log.trace("Failed on closing reader");
        } finally {
            reader = null;
            log.debug("Released DB reader and will initialize later");
        }
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (DBConnectionException e) {
            log.trace("Failed on closing writer");
        } finally {
            writer = null;
            log.debug("Released DB writer and will initialized later");
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            // Only a connection close failure propagates, and the DISCONNECTED change below is
            // then not made.
            throw new DBConnectionException("Could not close database connection: " + e.getMessage(), e);
        } finally {
            conn = null;
            log.debug("Released connection and will initialized later");
        }
        changeState(ConnectionState.DISCONNECTED);
    }

    /**
     * try to set isRecovering atomically.
     * @return false if it has been set already
     * 
     * @param set
     *            the new isRecovering value
     */
    public boolean setRecovering(boolean set) {
        synchronized (recoveringLock) {
            // Setting true fails when recovery is already running. Setting false always succeeds.
            if (recovering && set) {
                log.debug("Connection is being recovered by another");
                return false;
            }
            recovering = set;
        }
        return true;
    }
}
