/*
 * Keeps a bounded pool of Connection4 objects in two lists, idle and busy, both guarded by one
 * monitor, the idle list. alloc reuses idle connections first, checking each one's endpoint and
 * credentials and refreshing stale ones. When no idle connection is left, it creates a new one if
 * the total is under maxPoolSize, and otherwise waits. release moves a busy connection to the
 * front of the idle list or discards it, then wakes waiting allocators. Each alloc needs a
 * matching release, or the busy count never falls and later allocators can wait forever.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ConnectionPool {
    private static Logger logger = Logger.getLogger(ConnectionPool.class);
    private List<Connection4> idleConnections = null;
    private List<Connection4> busyConnections = null;
    private int maxPoolSize;
    private int maxPoolIdle;
    private long refreshPeriod;

    public ConnectionPool(int maxPoolSize, int maxPoolIdle, long refreshPeriod) {
        this.maxPoolSize = maxPoolSize;
        this.maxPoolIdle = maxPoolIdle;
        this.refreshPeriod = refreshPeriod;
        this.idleConnections = new ArrayList();
        this.busyConnections = new ArrayList();
    }

    /**
     * The idle list doubles as the lock for both lists and all three limits. It is assigned only
     * in the constructor, so every thread synchronizes on the same object.
     */
    private Object getLocker() {
        return this.idleConnections;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        synchronized(this.getLocker()) {
            this.maxPoolSize = maxPoolSize;
        }
    }

    public void setMaxPoolIdle(int maxPoolIdle) {
        synchronized(this.getLocker()) {
            this.maxPoolIdle = maxPoolIdle;
        }
    }

    public void setRefreshPeriod(long refreshPeriod) {
        synchronized(this.getLocker()) {
            this.refreshPeriod = refreshPeriod;
        }
    }

    /**
     * Connections still held by callers are disconnected under them. Their later release finds
     * them missing from busyConnections and destroys them again, with any failure only logged.
     */
    public void reset() {
        synchronized(this.getLocker()) {
            Iterator<Connection4> iterator = this.idleConnections.iterator();

            Connection4 connection;
            while(iterator.hasNext()) {
                connection = iterator.next();
                destroy(connection);
            }

            this.idleConnections.clear();
            iterator = this.busyConnections.iterator();

            while(iterator.hasNext()) {
                connection = iterator.next();
                destroy(connection);
            }

            this.busyConnections.clear();
        }
    }

    public Connection4 alloc(String url, String userName, DestroyableString password) throws VCServerException {
        String serverName = VC.getServerNameFromURL(url);
        boolean useSSL = VC.getUseSSLFromURL(url);
        int port = VC.getPortFromURL(url);
        return this.alloc(serverName, port, userName, password, useSSL);
    }

    public Connection4 alloc(String serverName, int port, String userName, DestroyableString password, boolean useSSL) throws VCServerException {
        Connection4 connection = null;

        // The loop retries after each discarded idle connection and after each wake-up, and exits
        // only through a break with a connection or through an exception.
        while(true) {
            synchronized(this.getLocker()) {
                if (this.idleConnections.size() > 0) {
                    // Index 0 holds the most recently released connection, because release inserts
                    // at the front.
                    connection = this.idleConnections.remove(0);
                    if (this.verify(connection, serverName, port, userName, password, useSSL)) {
                        this.busyConnections.add(connection);
                        break;
                    }

                    // A connection that fails verification is disconnected and dropped, which
                    // lowers the total so that a later pass may create a new one.
                    destroy(connection);
                } else {
                    // Example: with maxPoolSize 10, 4 busy and 0 idle, a new connection is
                    // created; with 10 busy, the thread waits. create runs while the lock is held,
                    // so other threads block during the login. If create throws, nothing is added
                    // to busyConnections.
                    if (this.idleConnections.size() + this.busyConnections.size() < this.maxPoolSize) {
                        connection = this.create(serverName, port, userName, password, useSSL);
                        this.busyConnections.add(connection);
                        break;
                    }

                    // Pool is full: wait until a connection is released
                    try {
                        // wait gives up the monitor until release calls notifyAll, and the thread
                        // then re-checks both lists from the top.
                        this.getLocker().wait();
                    } catch (InterruptedException e) {
                        logger.error("User interrupted " + e.getMessage());
                        // An interrupt is turned into VCServerException with code 1100.
                        throw new VCServerException(1100, e.toString(), e);
                    }
                }
            }
        }

        Utility.validateArgument(connection != null, "connection == null");
        return connection;
    }

    /**
     * A connection not found in busyConnections, such as one left over from a reset, is destroyed
     * instead of pooled. notifyAll runs on both paths, because either one frees a slot.
     */
    public void release(Connection4 connection) {
        if (connection != null) {
            synchronized(this.getLocker()) {
                if (this.busyConnections.contains(connection)) {
                    this.busyConnections.remove(connection);
                    // Example: with maxPoolIdle 10 and 10 idle connections, the returned one is
                    // disconnected instead of kept.
                    if (this.idleConnections.size() >= this.maxPoolIdle) {
                        destroy(connection);
                    } else {
                        this.idleConnections.add(0, connection);
                    }
                } else {
                    logger.debug("Release invalid connection");
                    destroy(connection);
                }

                this.getLocker().notifyAll();
            }
        }
    }

    /**
     * If login fails, the new object is disconnected and the original exception is rethrown.
     */
    private Connection4 create(String serverName, int port, String userName, DestroyableString password, boolean useSSL) throws VCServerException {
        Connection4 conn = new Connection4(serverName, port, useSSL);

        try {
            conn.connect(userName, password);
            return conn;
        } catch (VCServerException e) {
            destroy(conn);
            throw e;
        }
    }

    /**
     * Errors from disconnect are logged at debug level and swallowed, so callers can tear down
     * connections without handling failures.
     */
    public static void destroy(Connection4 connection) {
        try {
            connection.disconnect();
        } catch (Exception e) {
            logger.debug("Failed to destory connection. " + e.getMessage());
        }

    }

    /**
     * Returns true only when server, port, username, password (compared with Objects.equals) and
     * SSL flag all match and the connection's test succeeds. On success it stamps the last-used
     * time.
     */
    private boolean verify(Connection4 connection, String serverName, int port, String userName, DestroyableString password, boolean useSSL) {
        if (connection.getServerName().equals(serverName) && connection.getPort() == port && connection.getUsername().equals(userName) && Objects.equals(connection.getPassword(), password) && connection.getUseSSL() == useSSL) {
            Date now = new Date();
            long thisTime = now.getTime();
            // Example: with refreshPeriod 1200000 and a last use at time t, a check later than
            // t+1200000 ms or earlier than t disconnects and logs in again.
            long lastTime = connection.getLastUsedTime().getTime();
            // Reconnect when the clock went backwards or the refresh period has elapsed
            if (thisTime < lastTime || thisTime > lastTime + this.refreshPeriod) {
                destroy(connection);

                try {
                    // A failed reconnect is only logged; the test that follows decides whether the
                    // connection can be used.
                    connection.connect(userName, password);
                } catch (VCServerException e) {
                    logger.debug("Failed to reconnect. " + e.getMessage());
                }
            }

            try {
                if (!connection.test()) {
                    logger.debug("Found an obsolete connection");
                    return false;
                }
            } catch (VCServerException e) {
                logger.debug("Failed to verify connection. " + e.getMessage());
                return false;
            }

            // now was captured before any reconnect and test, so the stored time is when
            // verification began.
            connection.setLastUsedTime(now);
            return true;
        } else {
            // Any mismatch takes this branch, not only a changed credential. The false result
            // makes alloc destroy the connection.
            logger.info("vCenter login credential changed.");
            return false;
        }
    }
}
