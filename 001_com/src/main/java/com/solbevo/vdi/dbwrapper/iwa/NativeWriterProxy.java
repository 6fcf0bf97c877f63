/*
 * Builds a DBWriter on top of a NativeSession rather than a JDBC connection, as a dynamic proxy
 * whose handler dispatches purely on the called method's name. create opens the session and gives
 * it to WriterHandler. WriterHandler renders SQL through WriterSqlUtil with the SQL Server
 * renderer. It then either runs that SQL on the session at once or wraps it with NativePs.create.
 * Statements recognised as NativePs.Hook are later executed by handing their SQL, arguments and
 * timeout back to the session, while any other PreparedStatement goes through plain JDBC. The
 * session and one shared Statement proxy live as long as the writer and are released together on
 * close.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.WriterSqlUtil;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.servers.sqlserver.SQLServerRenderer;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public final class NativeWriterProxy {

	private NativeWriterProxy() {
	}

	/**
	 * The returned object also implements AutoCloseable and NativeConnectionCheck, and calls
	 * through any of those types reach the same handler, so close and checkConnection behave the
	 * same whichever type the caller holds.
	 */
	public static DBWriter create(DatabaseConfig config) throws DBConnectionException {
		NativeSession session = NativeSession.open(config, true);
		WriterHandler handler = new WriterHandler(config, session);
		return (DBWriter) Proxy.newProxyInstance(NativeWriterProxy.class.getClassLoader(),
				new Class<?>[] { DBWriter.class, AutoCloseable.class, NativeConnectionCheck.class }, handler);
	}

	/**
	 * Dispatch uses the method name alone, so overloads sharing a name share a branch and read
	 * their arguments by position with unchecked casts. A name missing from the switch throws
	 * UnsupportedOperationException.
	 */
	private static final class WriterHandler implements InvocationHandler {

		private static final String M_GET_GENERAL_STATEMENT = "getGeneralStatement";
		private static final String M_PREPARE_INSERT_STATEMENT = "prepareInsertStatement";
		private static final String M_PREPARE_UPDATE_STATEMENT = "prepareUpdateStatement";
		private static final String M_PREPARE_GENERAL_STATEMENT = "prepareGeneralStatement";
		private static final String M_CHECK_CONNECTION = "checkConnection";
		private static final String M_CREATE_TABLE_STATEMENT = "createTableStatement";
		private static final String M_CREATE_TABLE = "createTable";
		private static final String M_CREATE_INDEX = "createIndex";
		private static final String M_PREPARE_DELETE_FROM_TABLE_STATEMENT = "prepareDeleteFromTableStatement";
		private static final String M_DELETE_FROM_TABLE = "deleteFromTable";
		private static final String M_DELETE_FROM_TABLE_STATEMENT = "deleteFromTableStatement";
		private static final String M_EXECUTE = "execute";
		private static final String M_EXECUTE_AND_GET_INDEX = "executeAndGetIndex";
		private static final String M_POPULATE_PREPARED_STATEMENT = "populatePreparedStatement";
		private static final String M_COMMIT = "commit";
		private static final String M_ROLLBACK = "rollback";
		private static final String M_CLOSE = "close";
		private static final String M_GET_FULL_TABLE_NAME = "getFullTableName";
		private static final String M_GET_RENDERER = "getRenderer";
		private static final String M_PREPARE_DELETE_STATEMENT_IN_BATCHES = "prepareDeleteStatementInBatches";
		private static final String M_DROP_VIEW = "dropView";
		private static final String M_DROP_TABLE = "dropTable";
		private static final String M_ALTER_TABLE_ADD_COLUMN = "alterTableAddColumn";

		private final DatabaseConfig config;
		private final NativeSession session;
		/**
		 * The renderer is the SQL Server singleton whatever the config says, and every builder
		 * call and the semicolon check in dropEntity use it.
		 */
		private final AbstractRenderer renderer = SQLServerRenderer.getInstance();
		private final int defaultTimeoutSec;
		private final Statement generalStatement;

		WriterHandler(DatabaseConfig config, NativeSession session) {
			this.config = Objects.requireNonNull(config);
			this.session = Objects.requireNonNull(session);
			// Negative configured timeouts are clamped, so -5 becomes 0. Every statement and
			// direct execution made by this handler uses this value.
			this.defaultTimeoutSec = Math.max(0, config.getQueryTimeOut());
			// Built once here, so every getGeneralStatement call returns the same Statement,
			// backed by the same session.
			this.generalStatement = createStatementProxy(session, defaultTimeoutSec);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			switch (methodName) {
			case M_GET_GENERAL_STATEMENT:
				return generalStatement;
			case M_PREPARE_INSERT_STATEMENT:
				return prepareInsertStatement(args);
			case M_PREPARE_UPDATE_STATEMENT:
			// Both names wrap the caller's raw SQL from the first argument unchanged.
			case M_PREPARE_GENERAL_STATEMENT:
				return NativePs.create(session, (String) args[0], defaultTimeoutSec);
			case M_CREATE_TABLE_STATEMENT:
				return prepareCreateTableStatement(args);
			case M_CREATE_TABLE:
				// Runs immediately on the session, but nothing is committed; the caller must call
				// commit for the change to be kept.
				executeWithoutCommit(WriterSqlUtil.buildCreateTable(config, (String) args[0], (Column[]) args[1], renderer));
				return null;
			case M_CREATE_INDEX:
				executeWithoutCommit(WriterSqlUtil.buildCreateIndex(config, (String) args[0], (String) args[1], renderer));
				return null;
			case M_PREPARE_DELETE_FROM_TABLE_STATEMENT:
				return NativePs.create(session,
						WriterSqlUtil.buildDelete(config, (String) args[0], (String) args[1], renderer), defaultTimeoutSec);
			case M_DELETE_FROM_TABLE:
				executeWithoutCommit(WriterSqlUtil.buildDelete(config, (String) args[0], (String) args[1], renderer));
				return null;
			case M_DELETE_FROM_TABLE_STATEMENT:
				return WriterSqlUtil.buildDelete(config, (String) args[0], (String) args[1], renderer);
			case M_EXECUTE:
				return handleExecute((PreparedStatement) args[0]);
			case M_EXECUTE_AND_GET_INDEX:
				return handleExecuteAndGetIndex((PreparedStatement) args[0]);
			case M_POPULATE_PREPARED_STATEMENT:
				handlePopulatePreparedStatement(args);
				return null;
			case M_COMMIT:
				session.commit();
				return null;
			case M_ROLLBACK:
				session.rollback();
				return null;
			case M_CLOSE:
				closeResources();
				return null;
			case M_GET_FULL_TABLE_NAME:
				return WriterSqlUtil.fullTableName(config, (String) args[0]);
			case M_GET_RENDERER:
				return renderer;
			case M_PREPARE_DELETE_STATEMENT_IN_BATCHES:
				return prepareDeleteInBatches(args);
			case M_DROP_VIEW:
				dropEntity((String) args[0], "VIEW");
				return null;
			case M_DROP_TABLE:
				dropEntity((String) args[0], "TABLE");
				return null;
			case M_ALTER_TABLE_ADD_COLUMN:
				executeWithoutCommit(WriterSqlUtil.buildAlterTableAddColumn(config, (String) args[0], (Column) args[1], renderer));
				return null;
			case M_CHECK_CONNECTION:
				return session.checkConnection();
			case "toString":
				return String.format("NativeWriterProxy(%s/%s)", config.getHostname(), config.getDatabaseName());
			case "hashCode":
				// The proxy's own identity is used, so equals is true only for the very same proxy
				// instance, which keeps it consistent with this hash.
				return System.identityHashCode(proxy);
			case "equals":
				return args != null && args.length == 1 && proxy == args[0];
			default:
				throw new UnsupportedOperationException("Method not supported: " + methodName);
			}
		}

		/**
		 * For a Hook, the session call's long row count is clamped into int range: negatives
		 * become 0 and 3,000,000,000 becomes Integer.MAX_VALUE. A session failure rolls back
		 * before it is rethrown. The JDBC path only wraps the SQLException and does not roll back.
		 */
		private int handleExecute(PreparedStatement preparedStatement) throws DBConnectionException {
			if (preparedStatement instanceof NativePs.Hook hook) {
				try {
					// The hook's arguments are copied into a new list before being passed on. The
					// flag is false here and true in handleExecuteAndGetIndex, where the returned
					// long is read as a generated id.
					long rowsAffected = session.executePrepared(hook.sql(), new ArrayList<>(hook.args()), false,
							hook.timeoutSec());
					return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, rowsAffected));
				} catch (DBConnectionException ex) {
					rollbackQuietly();
					throw ex;
				}
			}
			try {
				return preparedStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new DBConnectionException("execute failed: " + ex.getMessage(), ex);
			}
		}

		private int handleExecuteAndGetIndex(PreparedStatement preparedStatement) throws DBConnectionException {
			if (preparedStatement instanceof NativePs.Hook hook) {
				try {
					long id = session.executePrepared(hook.sql(), new ArrayList<>(hook.args()), true, hook.timeoutSec());
					return (int) id;
				} catch (DBConnectionException ex) {
					// Unlike handleExecute, no rollback happens here. Failures whose message
					// contains this text are rewrapped with a fixed message, keeping the original
					// as the cause; all others are rethrown as they are.
					if (message(ex).contains("Session not found")) {
						throw new DBConnectionException("Session not found during transactional write", ex);
					}
					throw ex;
				}
			}
			// Other statements run through plain JDBC. Returns -1 when the statement yields no
			// generated key.
			try {
				preparedStatement.executeUpdate();
				try (ResultSet keys = preparedStatement.getGeneratedKeys()) {
					return keys != null && keys.next() ? keys.getInt(1) : -1;
				}
			} catch (SQLException ex) {
				throw new DBConnectionException("executeAndGetIndex failed: " + ex.getMessage(), ex);
			}
		}

		private Object prepareInsertStatement(Object[] args) {
			String tableName = (String) args[0];
			String sql = buildInsertSql(tableName, args[1]);
			return NativePs.create(session, sql, defaultTimeoutSec);
		}

		/**
		 * Accepts either Column[], whose names are taken in array order, or String[]; any other
		 * type fails with a ClassCastException.
		 */
		private String buildInsertSql(String table, Object columns) {
			if (columns instanceof Column[] cols) {
				String[] names = new String[cols.length];
				for (int i = 0; i < cols.length; i++) {
					names[i] = cols[i].getName();
				}
				return WriterSqlUtil.buildInsert(config, table, names, renderer);
			}
			return WriterSqlUtil.buildInsert(config, table, (String[]) columns, renderer);
		}

		private Object prepareCreateTableStatement(Object[] args) {
			return NativePs.create(session, WriterSqlUtil.buildCreateTable(config, (String) args[0], (Column[]) args[1], renderer),
					defaultTimeoutSec);
		}

		private Object prepareDeleteInBatches(Object[] args) {
			String table = (String) args[0];
			String condition = (String) args[1];
			int batchSize = (Integer) args[2];
			// With table "Logs", condition "Age > 30" and batch size 500 this gives "DELETE
			// TOP(500) FROM " plus the full table name plus " WHERE Age > 30". The condition is
			// inserted exactly as given, and a null batch size fails when it is unboxed.
			String sql = String.format("%s %s(%d) %s%s WHERE %s", "DELETE", "TOP", batchSize,
					"FROM", WriterSqlUtil.fullTableName(config, table), condition);
			return NativePs.create(session, sql, defaultTimeoutSec);
		}

		/**
		 * Used by every DDL and delete call that runs at once. Any session failure triggers a
		 * rollback of the session before the exception reaches the caller.
		 */
		private void executeWithoutCommit(String sql) throws DBConnectionException {
			try {
				session.execute(sql, defaultTimeoutSec);
			} catch (DBConnectionException ex) {
				rollbackQuietly();
				throw ex;
			}
		}

		private void dropEntity(String name, String type) throws DBConnectionException {
			StringBuilder sql = new StringBuilder();
			sql.append("DROP").append(" ").append(type).append(" ")
					.append(WriterSqlUtil.fullTableName(config, name));
			// Whether the trailing semicolon is added depends on the renderer, giving for example
			// "DROP VIEW " plus the full name plus ";".
			if (renderer.useSemicolon()) {
				sql.append(";");
			}
			executeWithoutCommit(sql.toString());
		}

		private void handlePopulatePreparedStatement(Object[] args) throws DBConnectionException {
			PreparedStatement preparedStatement = (PreparedStatement) args[0];
			Object[] values = (Object[]) args[1];
			int maxLength = (Integer) args[2];
			try {
				// Clearing first stops values bound for an earlier row from carrying over. JDBC
				// indexes are 1-based, so values[0] binds to parameter 1.
				preparedStatement.clearParameters();
				for (int i = 0; i < values.length; i++) {
					setParam(preparedStatement, i + 1, values[i], maxLength);
				}
			} catch (SQLException ex) {
				throw new DBConnectionException("Could not populate prepared statement: " + ex.getMessage(), ex);
			}
		}

		/**
		 * A failure closing the shared statement is swallowed so that session.close still runs.
		 */
		private void closeResources() {
			try {
				generalStatement.close();
			} catch (Exception ignore) {
				// ignore
			}
			session.close();
		}

		private void rollbackQuietly() {
			try {
				session.rollback();
			} catch (Exception ignore) {
				// ignore
			}
		}

		/**
		 * Yields an empty string for a null throwable or null message, so the contains check never
		 * sees null.
		 */
		private static String message(Throwable t) {
			return t != null && t.getMessage() != null ? t.getMessage() : "";
		}

		private Statement createStatementProxy(NativeSession session, int timeoutSec) {
			return (Statement) Proxy.newProxyInstance(NativeWriterProxy.class.getClassLoader(), new Class<?>[] { Statement.class },
					new StmtHandler(session, timeoutSec));
		}

		/**
		 * Only execute reaches the session. The closed flag is recorded and reported but never
		 * checked, so execute still runs after close. Any other Statement method returns a default
		 * for its return type: false, 0, 0L, or null for objects, so executeUpdate gives 0 and
		 * executeQuery gives null.
		 */
		private static final class StmtHandler implements InvocationHandler {
			private final NativeSession session;
			private final int timeoutSec;
			private boolean closed;

			StmtHandler(NativeSession session, int timeoutSec) {
				this.session = session;
				this.timeoutSec = timeoutSec;
			}

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				switch (method.getName()) {
				case "execute":
					session.execute((String) args[0], timeoutSec);
					// Reports true whatever the SQL did, so a caller cannot tell from the return
					// value whether a result set exists.
					return true;
				case "close":
					closed = true;
					return null;
				case "isClosed":
					return closed;
				case "getQueryTimeout":
					return timeoutSec;
				default:
					Class<?> returnType = method.getReturnType();
					if (returnType == boolean.class) {
						return false;
					}
					if (returnType == int.class) {
						return 0;
					}
					if (returnType == long.class) {
						return 0L;
					}
					return null;
				}
			}
		}

		/**
		 * The maxLength limit applies to strings only, and only when it is above 0. With maxLength
		 * 5, "abcdefgh" is sent as "abcde", while 0 or less sends the full text. Booleans are
		 * bound as 1 or 0. Any java.util.Date, including its java.sql subclasses, becomes a
		 * Timestamp holding the same milliseconds. Types not listed fall through to setObject.
		 */
		private void setParam(PreparedStatement ps, int index, Object value, int maxLength) throws SQLException {
			if (value == null) {
				ps.setNull(index, Types.NULL);
			} else if (value instanceof Boolean b) {
				ps.setInt(index, Boolean.TRUE.equals(b) ? 1 : 0);
			} else if (value instanceof Integer i) {
				ps.setInt(index, i);
			} else if (value instanceof Long l) {
				ps.setLong(index, l);
			} else if (value instanceof Date d) {
				ps.setTimestamp(index, new Timestamp(d.getTime()));
			} else if (value instanceof byte[] bytes) {
				ps.setBytes(index, bytes);
			} else if (value instanceof String s) {
				if (maxLength > 0 && s.length() > maxLength) {
					s = s.substring(0, maxLength);
				}
				ps.setString(index, s);
			} else {
				ps.setObject(index, value);
			}
		}
	}
}
