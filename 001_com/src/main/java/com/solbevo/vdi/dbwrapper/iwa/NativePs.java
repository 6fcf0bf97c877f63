/*
 * Builds a PreparedStatement as a dynamic proxy whose handler records the SQL, positional
 * parameters and timeout in memory and sends them to a NativeSession only when the statement is
 * executed. Updates commit right after they run and roll back on failure; queries come back as a
 * MapBackedResultSet built from the worker's JSON. The proxy also implements Hook, letting callers
 * read the bound state and change the timeout without going through JDBC.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NativePs {
  private NativePs() {
  }

  public static PreparedStatement create(NativeSession session, String sqlWithQm,
      int defaultTimeoutSec) {
    InvocationHandler h = new PreparedStatementHandler(session, sqlWithQm,
        Math.max(0, defaultTimeoutSec));
    // Listing Hook alongside PreparedStatement means the one proxy object can be cast to either
    // interface.
    return (PreparedStatement) Proxy.newProxyInstance(NativePs.class.getClassLoader(),
        new Class<?>[] {PreparedStatement.class, Hook.class}, h);
  }

  /** Exposes the SQL, bound arguments and timeout of a proxied statement. */
  public interface Hook {
    String sql();

    List<Object> args();

    int timeoutSec();

    void setTimeoutSec(int s);
  }

  // ------------------- implementation -------------------

  private static final class PreparedStatementHandler implements InvocationHandler {

    private static final DateTimeFormatter ISO_TS = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private final NativeSession session;
    private final String sql;
    /**
     * Index 0 holds JDBC parameter 1; the list grows on demand as setters bind higher indices.
     */
    private final List<Object> params = new ArrayList<>(8);
    private int timeoutSec;
    private boolean closed;
    /**
     * Holds -1 until execute has run, then the row count of the latest execute; executeUpdate does
     * not change it.
     */
    private int updateCount = -1;

    PreparedStatementHandler(NativeSession s, String sql, int timeoutSec) {
      this.session = s;
      this.sql = sql;
      this.timeoutSec = timeoutSec;
    }

    private void ensureParamIndex(int i1) throws SQLException {
      if (i1 < 1) {
        throw new SQLException("Invalid parameter index: " + i1);
      }
      // Pads with nulls up to the requested index: binding index 3 on an empty list first yields
      // [null, null, null], then the setter fills slot 2.
      while (params.size() < i1) {
        params.add(null);
      }
    }

    private static Object normalize(Object o) {
      if (o == null) {
        return null;
      }
      if (o instanceof Boolean) {
        return ((Boolean) o) ? 1 : 0;
      }
      if (o instanceof Timestamp) {
        Timestamp t = (Timestamp) o;
        return ISO_TS.format(Instant.ofEpochMilli(t.getTime()));
      }
      // Also matches java.sql.Date and java.sql.Time, which extend java.util.Date; like Timestamp
      // they are formatted from epoch millis to millisecond precision in the JVM's default zone.
      if (o instanceof Date) {
        Date d = (Date) o;
        return ISO_TS.format(Instant.ofEpochMilli(d.getTime()));
      }
      return o;
    }

    /**
     * Treats any set* call with at least two arguments and an Integer first argument as a bind:
     * setString(2, "x") stores "x" at slot 1, while single-argument setters such as
     * setMaxRows(int) return false and fall to the default handling. setNull stores null whatever
     * SQL type it is given.
     */
    private boolean bindIfSetter(String name, Object[] a) throws SQLException {
      if (!name.startsWith("set")) {
        return false;
      }
      if (a == null || a.length < 2) {
        return false;
      }
      if (!(a[0] instanceof Integer)) {
        return false;
      }
      int idx = (Integer) a[0];
      ensureParamIndex(idx);
      Object v = "setNull".equals(name) ? null : a[1];
      params.set(idx - 1, normalize(v));
      return true;
    }

    private int executeUpdateInternal() throws SQLException {
      try {
        final long n = session.executePrepared(sql, params, false, timeoutSec);
        session.commit();
        // Clamps the long count into int range: -1 becomes 0 and 3,000,000,000 becomes
        // Integer.MAX_VALUE.
        return n <= 0 ? 0 : (n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n);
      } catch (DBConnectionException e) {
        try {
          // Rollback errors are suppressed so the SQLException reports the original failure, with
          // the SQL text appended.
          session.rollback();
        } catch (Exception ignore) {
        }
        throw new SQLException(
            "Failed to execute update: " + e.getMessage() + " [SQL: " + sql + "]", e);
      }
    }

    private ResultSet executeQueryInternal() throws SQLException {
      try {
        // Passes 0 as the row-limit argument whatever setMaxRows was called with, since that call
        // is not recorded.
        final WsDbClient.QueryResult qr = session.query(sql, params, 0, timeoutSec);
        return MapBackedResultSet.ofJson(qr.columnsJson, qr.rowsJson);
      } catch (DBConnectionException e) {
        throw new SQLException(
            "Failed to execute query: " + e.getMessage() + " [SQL: " + sql + "]", e);
      }
    }

    /**
     * Unrecognised methods return a value matching their return type, because a null returned for
     * a primitive would make the proxy throw NullPointerException: false, 0 or 0L for those
     * primitives, null otherwise, which also suits void methods.
     */
    private static Object defaultReturnValue(Class<?> rt) {
      if (rt == boolean.class) {
        return Boolean.FALSE;
      }
      if (rt == int.class) {
        return Integer.valueOf(0);
      }
      if (rt == long.class) {
        return Long.valueOf(0L);
      }
      // There shouldn't be other primitives in Statement/PreparedStatement APIs
      return null;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
      final String name = m.getName();

      // Hook first
      if (m.getDeclaringClass() == Hook.class) {
        switch (name) {
          case IwaConstants.ProxyMethods.H_SQL:
            return sql;
          case IwaConstants.ProxyMethods.H_ARGS:
            return params;
          case IwaConstants.ProxyMethods.H_TIMEOUT_SEC:
            return timeoutSec;
          case IwaConstants.ProxyMethods.H_SET_TIMEOUT_SEC:
            timeoutSec = Math.max(0, (Integer) a[0]);
            return null;
          default:
            return null;
        }
      }

      if (m.getDeclaringClass() == Object.class) {
        switch (name) {
          case "equals":
            // Identity semantics: a proxy equals only itself, and hashCode uses the identity hash
            // to stay consistent with that.
            return proxy == a[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          case "toString":
            return "NativePs[" + sql + "]";
          default:
            return null;
        }
      }
      if ("getUpdateCount".equals(name)) {
        return updateCount;
      }

      // Statement/PreparedStatement essentials
      switch (name) {
        case IwaConstants.ProxyMethods.CLOSE:
          // Only sets the flag that isClosed reports; no session resource is released here.
          closed = true;
          return null;
        case IwaConstants.ProxyMethods.IS_CLOSED:
          return closed;

        case IwaConstants.ProxyMethods.SET_QUERY_TIMEOUT:
          timeoutSec = Math.max(0, (Integer) a[0]);
          return null;
        case IwaConstants.ProxyMethods.GET_QUERY_TIMEOUT:
          return timeoutSec;

        case IwaConstants.ProxyMethods.CLEAR_PARAMETERS:
          params.clear();
          return null;

        case IwaConstants.ProxyMethods.EXECUTE_UPDATE:
          return executeUpdateInternal();
        case IwaConstants.ProxyMethods.EXECUTE:
          // execute always takes the update path and commits. It returns false, as no result set
          // is produced; the row count is available from getUpdateCount.
          updateCount = executeUpdateInternal();
          return false;
        case IwaConstants.ProxyMethods.EXECUTE_QUERY:
          return executeQueryInternal();
      }

      // Bind setters: set*(int, value) and setNull
      if (bindIfSetter(name, a)) {
        return null;
      }

      // Unknown method: return sensible default based on signature
      return defaultReturnValue(m.getReturnType());
    }
  }
}
