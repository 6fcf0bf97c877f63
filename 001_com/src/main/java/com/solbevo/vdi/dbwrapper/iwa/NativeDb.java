/*
 * Runs one SELECT through a WsDbClient session per call: it opens a session, sends the SQL with
 * its arguments serialized as a JSON array, and turns the returned column-name and row JSON into a
 * list of ordered maps. Arguments are normalized first, booleans to 0/1 and dates to local-zone
 * ISO text. Overloads without a config use the last one stored in DataSourceProvider. Failures
 * surface as DBConnectionException.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeDb {

  private static final ObjectMapper JSON = new ObjectMapper();

  private NativeDb() {
  }

  /**
   * Execute a SELECT via the IWA Worker (JSON rows -> List<Map>).
   *
   * SQL must use '?' placeholders.
   */
  public static List<Map<String, Object>> query(String sql, List<Object> positionalArgs,
      int maxRows, int timeoutSec) throws DBConnectionException {
    // Fails if remember() has never received a non-null config, since the provider's slot starts
    // empty.
    DatabaseConfig cfg = DataSourceProvider.peekLastConfig();
    if (cfg == null) {
      throw new DBConnectionException("No DatabaseConfig");
    }
    return query(cfg, sql, positionalArgs, maxRows, timeoutSec);
  }

  public static List<Map<String, Object>> query(DatabaseConfig cfg, String sql,
      List<Object> positionalArgs, int maxRows, int timeoutSec) throws DBConnectionException {
    // One-shot: open -> query -> close
    WsDbClient client = new WsDbClient();
    // Opened outside the try, so if opening fails there is no session id and nothing to close.
    String sessionId = client.openSession(cfg, false);
    try {
      String argsJson = serializeArgsAsJsonArray(positionalArgs);
      // Negative limits are clamped to 0, e.g. maxRows -5 is sent as 0.
      WsDbClient.QueryResult res = client.queryJson(sessionId, sql, argsJson, Math.max(0, maxRows),
          Math.max(0, timeoutSec));
      return mapRowsToColumnNames(checkNullWithFallback(res.columnsJson, "[]"),
          checkNullWithFallback(res.rowsJson, "[]"));
    } catch (DBConnectionException e) {
      throw e;
    } catch (Exception e) {
      // Also catches the IllegalStateException thrown by argument serialization or row parsing, so
      // callers see only DBConnectionException.
      throw new DBConnectionException("NativeDb.query failed", e);
    } finally {
      // Close failures are swallowed so they never replace the query's result or its exception.
      try {
        client.closeSession(sessionId);
      } catch (Exception ignore) {
      }
    }
  }

  public static List<Map<String, Object>> query(String sql, int maxRows, int timeoutSec)
      throws DBConnectionException {
    return query(sql, Collections.<Object> emptyList(), maxRows, timeoutSec);
  }

  private static String checkNullWithFallback(String maybeNull, String fallback) {
    return maybeNull == null ? fallback : maybeNull;
  }

  private static String serializeArgsAsJsonArray(List<Object> args) {
    try {
      List<Object> normalized = new ArrayList<>();
      // A null argument list serializes as "[]", the same as an empty one.
      if (args != null) {
        for (Object a : args) {
          normalized.add(normalizeArgForNativeBinding(a));
        }
      }
      return JSON.writeValueAsString(normalized);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to serialize args to JSON", e);
    }
  }

  /**
   * Java Booleans are sent as 0/1; java.sql.Date/Timestamp are sent to native as ISO-8601
   * strings.
   */
  private static Object normalizeArgForNativeBinding(Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof Boolean) {
      return Boolean.TRUE.equals(o) ? Integer.valueOf(1) : Integer.valueOf(0);
    }
    if (o instanceof Timestamp) {
      Timestamp t = (Timestamp) o;
      // Formatted to millisecond precision in the JVM's default zone, so sub-millisecond nanos are
      // dropped: a Timestamp at 12:34:56.789123 local time ends in "T12:34:56.789".
      return ISO_TIMESTAMP_FORMAT.format(t.toInstant());
    }
    if (o instanceof Date) {
      Date d = (Date) o;
      Instant inst = Instant.ofEpochMilli(d.getTime());
      return ISO_TIMESTAMP_FORMAT.format(inst);
    }
    return o;
  }

  private static List<Map<String, Object>> mapRowsToColumnNames(String columnsJson,
      String rowsJson) {
    try {
      List<String> cols = JSON.readValue(columnsJson, new TypeReference<List<String>>() {
      });
      List<List<Object>> rows = JSON.readValue(rowsJson, new TypeReference<List<List<Object>>>() {
      });

      List<Map<String, Object>> out = new ArrayList<>(rows.size());
      for (List<Object> r : rows) {
        // allow null values, e.g., ConcurrentHashMap will choke
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs values with names by position and stops at the shorter list: three columns and a
        // two-value row give a two-entry map, and surplus row values are dropped. A repeated
        // column name keeps its first position but takes the later value.
        int n = Math.min(cols.size(), r.size());
        for (int i = 0; i < n; i++) {
          m.put(cols.get(i), r.get(i));
        }
        out.add(m);
      }
      return out;
    } catch (Exception e) {
      throw new IllegalStateException("Failed to parse native rows", e);
    }
  }

  // --- native timestamps format ---
  private static final DateTimeFormatter ISO_TIMESTAMP_FORMAT = DateTimeFormatter
      .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

}
