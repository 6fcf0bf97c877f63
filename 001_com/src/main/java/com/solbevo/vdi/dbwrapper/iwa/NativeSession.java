/*
 * Holds one remote session, identified by the id a WsDbClient returns from openSession, and passes
 * that id on every call. Argument lists are serialized to JSON before they are sent, and
 * queryScalar reads the first cell of the returned rows JSON. close can be called more than once,
 * and for a transactional session it rolls back before closing, so uncommitted work is discarded.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.util.List;

public final class NativeSession implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final int SCALAR_LIMIT = 1;

    private static final String ENCODE_PARAMS_FAILED_PREFIX = "Failed to encode parameters: ";
    private static final String PARSE_SCALAR_FAILED_PREFIX = "Failed to parse scalar result: ";

    private final WsDbClient client;
    private final String sessionId;
    private final boolean transactional;

    /**
     * Volatile so that a close made on one thread is seen by checkConnection on another.
     */
    private volatile boolean closed;

    private NativeSession(WsDbClient client, String sessionId, boolean transactional) {
        this.client = client;
        this.sessionId = sessionId;
        this.transactional = transactional;
        this.closed = false;
    }

    public static NativeSession open(DatabaseConfig cfg, boolean transactional) throws DBConnectionException {
        WsDbClient client = new WsDbClient();
        String sessionId = client.openSession(cfg, transactional);
        return new NativeSession(client, sessionId, transactional);
    }

    public long execute(String sql, int timeoutSec) throws DBConnectionException {
        // Runs with no parameters and no generated keys, and returns whatever count the client
        // reports.
        return client.executePrepared(sessionId, sql, null, false, timeoutSec);
    }

    public long executePrepared(String sql, List<Object> args, boolean wantGeneratedKeys, int timeoutSec)
            throws DBConnectionException {
        // Null args send no parameters at all, while an empty list is sent as "[]".
        String paramsJson = null;
        if (args != null) {
            try {
                paramsJson = JSON.writeValueAsString(args);
            } catch (Exception e) {
                throw new DBConnectionException(ENCODE_PARAMS_FAILED_PREFIX + e.getMessage(), e);
            }
        }
        return client.executePrepared(sessionId, sql, paramsJson, wantGeneratedKeys, timeoutSec);
    }

    public WsDbClient.QueryResult query(String sql, List<Object> args, int maxRows, int timeoutSec)
            throws DBConnectionException {
        String paramsJson = null;
        try {
            if (args != null) {
                paramsJson = JSON.writeValueAsString(args);
            }
        } catch (Exception e) {
            throw new DBConnectionException(ENCODE_PARAMS_FAILED_PREFIX + e.getMessage(), e);
        }
        return client.queryJson(sessionId, sql, paramsJson, maxRows, timeoutSec);
    }

    /**
     * Expects rows as an array of arrays. [[42]] returns the Number 42, while [], [[]] and
     * [[null]] return null, booleans stay Boolean and anything else becomes text. Any parse
     * failure is wrapped as DBConnectionException.
     */
    public Object queryScalar(String sql, int timeoutSec) throws DBConnectionException {
        WsDbClient.QueryResult qr = client.queryJson(sessionId, sql, null, SCALAR_LIMIT, timeoutSec);
        try {
            JsonNode rows = JSON.readTree(qr.rowsJson);
            if (!rows.isArray()) {
                return null;
            }
            if (rows.isEmpty()) {
                return null;
            }

            JsonNode first = rows.get(0);
            if (!first.isArray() || first.isEmpty()) {
                return null;
            }

            JsonNode v = first.get(0);
            if (v.isNull()) {
                return null;
            }
            if (v.isNumber()) {
                return v.numberValue();
            }
            if (v.isBoolean()) {
                return v.booleanValue();
            }
            return v.asText();
        } catch (Exception e) {
            throw new DBConnectionException(PARSE_SCALAR_FAILED_PREFIX + e.getMessage(), e);
        }
    }

    /**
     * A closed session answers false without a round trip, and a client error also counts as
     * false.
     */
    public boolean checkConnection() {
        if (closed) {
            return false;
        }
        try {
            return client.checkConnection(sessionId);
        } catch (DBConnectionException ignored) {
            return false;
        }
    }

    /**
     * Does nothing for a non-transactional session.
     */
    public void commit() throws DBConnectionException {
        if (!transactional) {
            return;
        }
        client.commitTx(sessionId);
    }

    /**
     * Does nothing for a non-transactional session.
     */
    public void rollback() throws DBConnectionException {
        if (!transactional) {
            return;
        }
        client.rollbackTx(sessionId);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (transactional) {
                try {
                    client.rollbackTx(sessionId);
                } catch (Exception ignored) {
                }
            }
            client.closeSession(sessionId);
        } catch (Exception ignored) {
        }
    }
}
