/*
 * Talks to the "ws_dbconfig" queue, which holds database sessions on the remote side and runs SQL,
 * transactions and liveness checks for them by session id. A caller gets a session id from
 * openSession, passes it to checkConnection, beginTx/commitTx/rollbackTx, executePrepared or
 * queryJson, and finally to closeSession; this object holds only the queue reference. Every
 * operation builds a request PropertyBag, sends it through the shared FrameworkQueueRef and passes
 * the reply to ensureOk. ensureOk turns a non-zero status, or any result other than "OK", into a
 * DBConnectionException.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.connector.AbstractJDBCConnectionFactory;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.mfwj.FrameworkQueueRef;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Objects;

public final class WsDbClient {
	
	/* ======================= Queue + timeouts ======================= */

	private static final String WS_DBCONFIG_QUEUE = "ws_dbconfig";
	/**
	 * Timeout given to the queue reference for each send, 30 seconds. The login timeout below is
	 * sent to the remote side as LoginTimeoutSec.
	 */
	private static final long QUEUE_TIMEOUT_MS = 30_000L;
	private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 15;
	/**
	 * Default parsed when a numeric reply key is missing, so the result is 0.
	 */
	private static final String DEFAULT_SCALAR_ZERO = "0";

	/**
	 * One queue reference per instance, shared by every operation of that instance.
	 */
	private final FrameworkQueueRef wsDbconfigQueue = new FrameworkQueueRef(WS_DBCONFIG_QUEUE, QUEUE_TIMEOUT_MS);

	/* ======================= Public API ======================= */

	/** Result of a {@code queryJson} call. */
	public static final class QueryResult {
		/**
		 * Raw JSON text from the reply, not parsed here; "[]" when the key is missing.
		 */
		public final String columnsJson;
		public final String rowsJson;

		QueryResult(String columnsJson, String rowsJson) {
			this.columnsJson = columnsJson;
			this.rowsJson = rowsJson;
		}
	}

	/**
	 * Wire names for operations and keys; they have to match what ws_dbconfig reads and writes.
	 */
	static final class WsDb {
		private WsDb() {
			// empty
		}

		// WS ops
		static final String OP_OPEN_SESSION = "openSession";
		static final String OP_CLOSE_SESSION = "closeSession";
		static final String OP_CHECK_CONNECTION = "checkConnection";
		/**
		 * Reply key of checkConnection, kept next to the operation names.
		 */
		static final String KEY_ALIVE = "alive";
		static final String OP_BEGIN_TX = "beginTx";
		static final String OP_COMMIT_TX = "commitTx";
		static final String OP_ROLLBACK_TX = "rollbackTx";
		static final String OP_EXECUTE_PREPARED = "executePrepared";
		static final String OP_QUERY_JSON = "queryJson";

		// Keys
		static final String KEY_SERVER = "Server";
		static final String KEY_PORT = "Port";
		static final String KEY_DATABASE = "Database";
		static final String KEY_ENCRYPT = "Encrypt";
		static final String KEY_TRUST_SERVER_CERT = "TrustServerCert";
		static final String KEY_LOGIN_TIMEOUT_SEC = "LoginTimeoutSec";
		static final String KEY_QUERY_TIMEOUT_SEC = "QueryTimeoutSec";
		static final String KEY_TRANSACTIONAL = "Transactional";
		static final String KEY_SESSION_ID = "sessionId";
		static final String KEY_SQL = "sql";
		static final String KEY_PARAMS_JSON = "paramsJson";
		static final String KEY_WANT_KEYS = "wantKeys";
		static final String KEY_LIMIT = "limit";
		static final String KEY_RESULT = "result";
		static final String KEY_COLUMNS_JSON = "columnsJson";
		static final String KEY_ROWS_JSON = "rowsJson";
		static final String KEY_ROWS_AFFECTED = "rowsAffected";
		static final String KEY_LAST_INSERT_ID = "lastInsertId";
		static final String KEY_ERROR = "error";
		/**
		 * Error detail keys read by ensureOk when result is not "OK".
		 */
		static final String KEY_ERROR_STATE = "error.state";
		static final String KEY_ERROR_CODE = "error.code";
	}

	/** Open a transactional session via ws_dbconfig. */
	public String openSession(DatabaseConfig databaseConfig) throws DBConnectionException {
		// Open a transactional session by default.
		return openSession(databaseConfig, true);
	}

	/** Check if an existing session is still alive. */
	public boolean checkConnection(String sessionId) throws DBConnectionException {
		PropertyBag request = new PropertyBag();
		request.set(WsDb.KEY_SESSION_ID, sessionId);

		PropertyBag response = new PropertyBag();
		int status = wsDbconfigQueue.SendMsg(WsDb.OP_CHECK_CONNECTION, request, response);
		ensureOk(WsDb.OP_CHECK_CONNECTION, status, response);
		// A missing alive key reads as false; transport or result failures throw instead.
		return response.getBool(WsDb.KEY_ALIVE, false);
	}

	/** Open a session via ws_dbconfig, optionally transactional. */
	public String openSession(DatabaseConfig databaseConfig, boolean transactional) throws DBConnectionException {
		Objects.requireNonNull(databaseConfig, "databaseConfig");

		PropertyBag request = new PropertyBag();
		// Server is always sent. Port is sent only when positive and Database only when non-blank;
		// otherwise the keys are absent.
		request.set(WsDb.KEY_SERVER, databaseConfig.getHostname());
		if (databaseConfig.getPort() > 0) {
			request.setInt(WsDb.KEY_PORT, databaseConfig.getPort());
		}
		if (databaseConfig.getDatabaseName() != null && !databaseConfig.getDatabaseName().isBlank()) {
			request.set(WsDb.KEY_DATABASE, databaseConfig.getDatabaseName());
		}
		// Booleans travel as "true"/"false" strings. TrustServerCert is the inverse of strict
		// encryption, so strict mode sends "false".
		request.set(WsDb.KEY_ENCRYPT, String.valueOf(AbstractJDBCConnectionFactory.isSslEnabled()));
		request.set(WsDb.KEY_TRUST_SERVER_CERT, String.valueOf(!AbstractJDBCConnectionFactory.isDbForceStrictEncrypt()));
		request.setInt(WsDb.KEY_LOGIN_TIMEOUT_SEC, DEFAULT_LOGIN_TIMEOUT_SEC);
		request.set(WsDb.KEY_TRANSACTIONAL, String.valueOf(transactional));

		PropertyBag response = new PropertyBag();
		int status = wsDbconfigQueue.SendMsg(WsDb.OP_OPEN_SESSION, request, response);
		ensureOk(WsDb.OP_OPEN_SESSION, status, response);
		// Returns "" if a reply with result OK lacks sessionId.
		return response.get(WsDb.KEY_SESSION_ID, "");
	}

	/** Close a previously opened session. */
	public void closeSession(String sessionId) throws DBConnectionException {
		// Close and the three transaction calls send only the session id and check the reply.
		sendNoPayload(WsDb.OP_CLOSE_SESSION, sessionId);
	}

	/* -------------------- Transactions -------------------- */

	void beginTx(String sessionId) throws DBConnectionException {
		sendNoPayload(WsDb.OP_BEGIN_TX, sessionId);
	}

	void commitTx(String sessionId) throws DBConnectionException {
		sendNoPayload(WsDb.OP_COMMIT_TX, sessionId);
	}

	void rollbackTx(String sessionId) throws DBConnectionException {
		sendNoPayload(WsDb.OP_ROLLBACK_TX, sessionId);
	}

	/* -------------------- Data ops -------------------- */

	/**
	 * Execute non-query SQL. If {@code wantKeys} is true, returns {@code lastInsertId} (when the remote provides it; else 0); otherwise returns
	 * {@code rowsAffected}.
	 * 
	 * <p>
	 * {@code queryTimeoutSec} is forwarded to ws_dbconfig; when not positive, no timeout is sent and the server default applies.
	 */
	long executePrepared(String sessionId, String sql, String paramsJson, boolean wantKeys, int queryTimeoutSec) throws DBConnectionException {
		PropertyBag request = new PropertyBag();
		request.set(WsDb.KEY_SESSION_ID, sessionId);
		request.set(WsDb.KEY_SQL, sql);
		// PARAMS_JSON is omitted when null.
		if (paramsJson != null) {
			request.set(WsDb.KEY_PARAMS_JSON, paramsJson);
		}
		if (wantKeys) {
			request.set(WsDb.KEY_WANT_KEYS, "true");
		}
		if (queryTimeoutSec > 0) {
			request.setInt(WsDb.KEY_QUERY_TIMEOUT_SEC, queryTimeoutSec);
		}

		PropertyBag response = new PropertyBag();
		int status = wsDbconfigQueue.SendMsg(WsDb.OP_EXECUTE_PREPARED, request, response);
		ensureOk(WsDb.OP_EXECUTE_PREPARED, status, response);
		// A missing key gives 0, and a non-numeric reply value is caught and also gives 0. For
		// example a rowsAffected of "abc" returns 0, the same as a real zero.
		try {
			if (wantKeys) {
				return Long.parseLong(response.get(WsDb.KEY_LAST_INSERT_ID, DEFAULT_SCALAR_ZERO));
			} else {
				return Long.parseLong(response.get(WsDb.KEY_ROWS_AFFECTED, DEFAULT_SCALAR_ZERO));
			}
		} catch (Exception ignore) {
			return 0L;
		}
	}

	/**
	 * Query and return a compact JSON tuple.
	 *
	 * <p>
	 * {@code queryTimeoutSec} is forwarded to ws_dbconfig; when not positive, no timeout is sent and the server default applies.
	 */
	public QueryResult queryJson(String sessionId, String sql, String paramsJson, int limit, int queryTimeoutSec) throws DBConnectionException {
		PropertyBag request = new PropertyBag();
		request.set(WsDb.KEY_SESSION_ID, sessionId);
		request.set(WsDb.KEY_SQL, sql);
		// Negative limits are clamped, so -5 is sent as 0; what 0 means is decided remotely.
		request.setInt(WsDb.KEY_LIMIT, Math.max(0, limit));
		if (paramsJson != null) {
			request.set(WsDb.KEY_PARAMS_JSON, paramsJson);
		}
		if (queryTimeoutSec > 0) {
			request.setInt(WsDb.KEY_QUERY_TIMEOUT_SEC, queryTimeoutSec);
		}

		PropertyBag response = new PropertyBag();
		int status = wsDbconfigQueue.SendMsg(WsDb.OP_QUERY_JSON, request, response);
		ensureOk(WsDb.OP_QUERY_JSON, status, response);
		return new QueryResult(response.get(WsDb.KEY_COLUMNS_JSON, "[]"), response.get(WsDb.KEY_ROWS_JSON, "[]"));
	}

	/* ======================= Internals ======================= */

	private void sendNoPayload(String operation, String sessionId) throws DBConnectionException {
		PropertyBag request = new PropertyBag();
		request.set(WsDb.KEY_SESSION_ID, sessionId);

		PropertyBag response = new PropertyBag();
		int status = wsDbconfigQueue.SendMsg(operation, request, response);
		ensureOk(operation, status, response);
	}

	/**
	 * Throws {@link DBConnectionException} unless {@code response} contains "result=OK" (the ws_dbconfig contract). Includes {@code error.state} and
	 * {@code error.code} when present.
	 */
	private static void ensureOk(String operation, int status, PropertyBag response) throws DBConnectionException {
		if (status != 0) {
			// A non-zero status fails before the result key is looked at; PropertyBag.formatError
			// supplies the description.
			String msg = String.format("Operation '%s' failed with status %d: %s", operation, status, response.formatError(status));
			throw new DBConnectionException(msg);
		}
		String result = response.get(WsDb.KEY_RESULT, "");
		// Any value other than exactly "OK", including a missing key, is treated as failure.
		if ("OK".equals(result)) {
			return;
		}
		String message = response.get(WsDb.KEY_ERROR, "native error");
		String sqlState = response.get(WsDb.KEY_ERROR_STATE, "");
		String nativeCode = response.get(WsDb.KEY_ERROR_CODE, "");
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append(String.format("Operation '%s' failed: %s", operation, message));
		// The bracket is added when either field is present. For example error "Bad syntax" with
		// state "42000" and no code gives "Operation 'queryJson' failed: Bad syntax [SQLState:
		// 42000, Code: ]".
		if (!sqlState.isEmpty() || !nativeCode.isEmpty()) {
			errorMsg.append(String.format(" [SQLState: %s, Code: %s]", sqlState, nativeCode));
		}
		throw new DBConnectionException(errorMsg.toString());
	}
}
