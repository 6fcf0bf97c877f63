/*
 * Keeps a process-wide registry of ConnectionPool instances keyed by pool id. Each pool is created
 * on its first allocation with the manager's current size, idle and refresh limits. Callers
 * allocate and release under the same id. The map has its own monitor, which is dropped before
 * pool.alloc so that waiting on one full pool does not block other pools. Changing any limit
 * pushes all three current values to every existing pool.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectionPoolManager {
    private static Logger logger;
    private static final int DEFAULT_MAX_POOL_SIZE = 10;
    private static final int DEFAULT_MAX_POOL_IDLE = 10;
    /**
     * 1200000 ms is twenty minutes, the default connection age after which a pooled connection
     * logs in again before reuse.
     */
    private static final long DEFAULT_REFRESH_PERIOD = 1200000L;
    private static ConnectionPoolManager instance;
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    private int maxPoolIdle = DEFAULT_MAX_POOL_IDLE;
    private long refreshPeriod = DEFAULT_REFRESH_PERIOD;
    private final Map<String, ConnectionPool> pools = new HashMap();

    private ConnectionPoolManager() {
    }

    public static ConnectionPoolManager getInstance() {
        return instance;
    }

    private Object getLocker() {
        return this.pools;
    }

    public int getMaxPoolIdle() {
        return this.maxPoolIdle;
    }

    /**
     * The field is written without the lock; updateSettings then copies all three values into each
     * existing pool while holding the map lock.
     */
    public void setMaxPoolIdle(int maxPoolIdle) {
        this.maxPoolIdle = maxPoolIdle;
        this.updateSettings();
    }

    public int getMaxPoolSize() {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        this.updateSettings();
    }

    public long getRefreshPeriod() {
        return this.refreshPeriod;
    }

    public void setRefreshPeriod(long refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
        this.updateSettings();
    }

    /**
     * The pool leaves the map before it is reset, which disconnects its idle and busy connections.
     * A later release under that id finds no pool and destroys the connection directly.
     */
    public void destroyPool(String poolId) {
        synchronized(this.getLocker()) {
            if (this.pools.containsKey(poolId)) {
                ConnectionPool pool = this.pools.remove(poolId);
                pool.reset();
            }

        }
    }

    public Connection4 allocConnection(String vcPoolId, String url, String userName, DestroyableString password) throws VCServerException {
        String serverName = VC.getServerNameFromURL(url);
        boolean useSSL = VC.getUseSSLFromURL(url);
        int port = VC.getPortFromURL(url);
        return this.allocConnection(vcPoolId, serverName, port, userName, password, useSSL);
    }

    public Connection4 allocConnection(String vcPoolId, String serverName, int port, String userName, DestroyableString password, boolean useSSL) throws VCServerException {
        ConnectionPool pool = null;
        synchronized(this.getLocker()) {
            if (this.pools.containsKey(vcPoolId)) {
                pool = this.pools.get(vcPoolId);
            } else {
                // The limits are captured when the pool is created; later changes reach it only
                // through updateSettings.
                pool = new ConnectionPool(this.maxPoolSize, this.maxPoolIdle, this.refreshPeriod);
                this.pools.put(vcPoolId, pool);
            }
        }

        Utility.validateNotNull(pool, "pool == null");
        // Called outside the map lock, since alloc may block waiting for a free connection.
        return pool.alloc(serverName, port, userName, password, useSSL);
    }

    /**
     * A null connection is ignored.
     */
    public void releaseConnection(String poolId, Connection4 connection) {
        if (connection != null) {
            ConnectionPool pool = null;
            synchronized(this.getLocker()) {
                if (this.pools.containsKey(poolId)) {
                    pool = this.pools.get(poolId);
                }
            }

            if (pool != null) {
                pool.release(connection);
            } else {
                logger.warn("Vcenter Connection Pool: " + poolId + " not found ");
                ConnectionPool.destroy(connection);
            }
        }
    }

    private void updateSettings() {
        synchronized(this.getLocker()) {
            Iterator<ConnectionPool> iterator = this.pools.values().iterator();

            while(iterator.hasNext()) {
                ConnectionPool pool = iterator.next();
                pool.setMaxPoolIdle(this.maxPoolIdle);
                pool.setMaxPoolSize(this.maxPoolSize);
                pool.setRefreshPeriod(this.refreshPeriod);
            }

        }
    }

    static {
        // The logger is assigned before the instance is built, and both happen in the static
        // initializer.
        logger = Logger.getLogger(ConnectionPoolManager.class);
        instance = new ConnectionPoolManager();
    }
}
