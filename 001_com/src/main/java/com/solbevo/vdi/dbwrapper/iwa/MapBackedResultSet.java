/*
 * Parses a JSON column list and JSON rows into maps with lower-cased keys, then serves them
 * through a dynamic ResultSet proxy. The proxy's Handler keeps the cursor position, the closed
 * flag and the wasNull state. Getters resolve a 1-based index or a case-insensitive label to a
 * column name, look it up in the current row, and convert the raw value to the getter's return
 * type. getMetaData returns a second proxy over the same column list. As with any ResultSet, next
 * must be called before the first read.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds read-only, forward-only ResultSet proxies over the rows a native query returned as JSON:
 * the column names as an array of strings, the rows as an array of objects (by column name) or of
 * arrays (by position). Values are read with the usual getters, by index or by label (labels
 * ignore case). Methods not named in invoke throw SQLFeatureNotSupportedException.
 */
public final class MapBackedResultSet {

  private static final ObjectMapper JSON = new ObjectMapper();

  private MapBackedResultSet() {
  }

  /**
   * @param columnsJson the column names, e.g. ["id","name"]; null means none
   * @param rowsJson the rows, e.g. [{"id":1,"name":"a"}] or [[1,"a"]]; null means none
   * @return the result set, before its first row
   * @throws SQLException when either text is not JSON of that form
   */
  public static ResultSet ofJson(String columnsJson, String rowsJson) throws SQLException {
    List<String> columns = new ArrayList<>();
    List<Map<String, Object>> rows = new ArrayList<>();
    try {
      // A null text is read as an empty array, giving no columns or no rows.
      JsonNode cols = JSON.readTree(columnsJson == null ? "[]" : columnsJson);
      for (JsonNode c : cols) {
        columns.add(c.asText());
      }
      JsonNode rowNodes = JSON.readTree(rowsJson == null ? "[]" : rowsJson);
      for (JsonNode r : rowNodes) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (r.isArray()) {
          // Positional values are matched to columns by index: extra values past the column list
          // are dropped, and a short row leaves the later columns absent, so they read as null.
          for (int i = 0; i < r.size() && i < columns.size(); i++) {
            row.put(columns.get(i).toLowerCase(Locale.ROOT), JSON.treeToValue(r.get(i), Object.class));
          }
        } else {
          r.fields().forEachRemaining(e -> {
            try {
              row.put(e.getKey().toLowerCase(Locale.ROOT), JSON.treeToValue(e.getValue(), Object.class));
            } catch (Exception ex) {
              // The lambda cannot throw checked exceptions, so the Jackson error is wrapped here
              // and then turned into SQLException by the outer catch.
              throw new IllegalArgumentException(ex);
            }
          });
          // A row object may name columns the column list lacks.
          if (columns.isEmpty() && rows.isEmpty()) {
            // Only the first row, if it is an object and no column list was given, supplies the
            // column names, in that row's field order. Fields that later rows add are kept in
            // their maps but cannot be reached by index or label.
            r.fieldNames().forEachRemaining(columns::add);
          }
        }
        rows.add(row);
      }
    } catch (Exception e) {
      // Invalid JSON or a failed value conversion surfaces as SQLException with the cause
      // attached.
      throw new SQLException("Invalid query result: " + e.getMessage(), e);
    }
    // Each call builds a new Handler, so every result set has its own cursor and closed state.
    return (ResultSet) Proxy.newProxyInstance(MapBackedResultSet.class.getClassLoader(),
        new Class<?>[] {ResultSet.class}, new Handler(columns, rows));
  }

  private static final class Handler implements InvocationHandler {
    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    /**
     * The value is -1 before the first row and rows.size() after the last; positions in between
     * are 0-based row indexes.
     */
    private int position = -1;
    private boolean closed = false;
    private boolean lastWasNull = false;

    private Handler(List<String> columns, List<Map<String, Object>> rows) {
      this.columns = Collections.unmodifiableList(columns);
      this.rows = rows;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      switch (name) {
        case "next":
          checkOpen();
          // The position stops at rows.size(), so once rows run out next keeps returning false;
          // for example, with 2 rows next returns true, true, false, false.
          if (position < rows.size()) {
            position++;
          }
          return position < rows.size();
        case "close":
          closed = true;
          return null;
        case "isClosed":
          return closed;
        case "wasNull":
          return lastWasNull;
        case "findColumn":
          return indexOf((String) args[0]);
        case "getRow":
          // getRow is 1-based and returns 0 when the cursor is before the first row or after the
          // last.
          return position >= 0 && position < rows.size() ? position + 1 : 0;
        case "getType":
          return ResultSet.TYPE_FORWARD_ONLY;
        case "getConcurrency":
          return ResultSet.CONCUR_READ_ONLY;
        case "getMetaData":
          return metaData();
        case "unwrap":
          throw new SQLException("Not a wrapper");
        case "isWrapperFor":
          return false;
        case "hashCode":
          // A proxy routes hashCode, equals and toString through invoke as well, so they are
          // answered here with identity semantics.
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "toString":
          return "MapBackedResultSet" + columns;
        default:
          break;
      }
      // Every other getter that takes a column index or label comes here, e.g. getString(1),
      // getInt("ID") or getObject(1, Long.class). The second argument matters only when the return
      // type is Object.
      if (name.startsWith("get") && args != null && args.length >= 1
          && (args[0] instanceof Integer || args[0] instanceof String)) {
        Object value = value(args[0]);
        // This is set before conversion, so wasNull describes this read even if the conversion
        // then fails.
        lastWasNull = value == null;
        return convert(value, method.getReturnType(), args.length > 1 ? args[1] : null);
      }
      throw new SQLFeatureNotSupportedException("ResultSet." + name + " is not supported");
    }

    private void checkOpen() throws SQLException {
      if (closed) {
        throw new SQLException("Result set closed");
      }
    }

    private int indexOf(String label) throws SQLException {
      for (int i = 0; i < columns.size(); i++) {
        if (columns.get(i).equalsIgnoreCase(label)) {
          return i + 1;
        }
      }
      throw new SQLException("No column " + label);
    }

    private Object value(Object column) throws SQLException {
      checkOpen();
      if (position < 0 || position >= rows.size()) {
        throw new SQLException("No current row");
      }
      // Labels resolve through the column list, not the row map, so a label must be among the
      // columns even when the row holds that key.
      int index = column instanceof Integer ? (Integer) column : indexOf((String) column);
      if (index < 1 || index > columns.size()) {
        throw new SQLException("Column index out of range: " + index);
      }
      // A column absent from the row map reads as null.
      return rows.get(position).get(columns.get(index - 1).toLowerCase(Locale.ROOT));
    }

    private static Object convert(Object value, Class<?> type, Object extra) throws SQLException {
      try {
        if (type == String.class) {
          return value == null ? null : String.valueOf(value);
        }
        if (type == int.class) {
          // Null reads as the primitive zero. Text is trimmed and parsed as BigDecimal, and
          // fractions are truncated, e.g. "3.9" gives 3.
          return value == null ? 0 : number(value).intValue();
        }
        if (type == long.class) {
          return value == null ? 0L : number(value).longValue();
        }
        if (type == short.class) {
          return value == null ? (short) 0 : number(value).shortValue();
        }
        if (type == byte.class) {
          return value == null ? (byte) 0 : number(value).byteValue();
        }
        if (type == double.class) {
          return value == null ? 0d : number(value).doubleValue();
        }
        if (type == float.class) {
          return value == null ? 0f : number(value).floatValue();
        }
        if (type == boolean.class) {
          if (value == null) {
            return false;
          }
          if (value instanceof Boolean) {
            return value;
          }
          String s = String.valueOf(value).trim();
          // Only "1" or "true" in any case count as true; other text, such as "yes", gives false.
          return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == BigDecimal.class) {
          // Building from the text form keeps a Double such as 0.1 as exactly 0.1 rather than its
          // binary expansion.
          return value == null ? null : new BigDecimal(String.valueOf(value));
        }
        if (type == Timestamp.class || type == java.sql.Date.class || type == java.sql.Time.class) {
          Timestamp ts = timestamp(value);
          if (ts == null || type == Timestamp.class) {
            return ts;
          }
          // Date and Time keep the full millisecond instant of the parsed timestamp; no fields are
          // cleared.
          return type == java.sql.Date.class ? new java.sql.Date(ts.getTime()) : new java.sql.Time(ts.getTime());
        }
        if (type == Object.class) {
          if (extra instanceof Class && value != null) {
            // getObject with a Class argument recurses with that class, and a class not matched
            // above ends in SQLFeatureNotSupportedException.
            return convert(value, (Class<?>) extra, null);
          }
          return value;
        }
      } catch (IllegalArgumentException | DateTimeParseException e) {
        throw new SQLException("Cannot convert " + value + " to " + type.getSimpleName(), e);
      }
      throw new SQLFeatureNotSupportedException("Getter for " + type.getName() + " is not supported");
    }

    private static Number number(Object value) {
      return value instanceof Number ? (Number) value : new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * Numbers are epoch milliseconds; text is ISO-8601 (with or without offset) or JDBC escape
     * format.
     */
    private static Timestamp timestamp(Object value) {
      if (value == null) {
        return null;
      }
      if (value instanceof Number) {
        return new Timestamp(((Number) value).longValue());
      }
      String s = String.valueOf(value).trim();
      try {
        // Forms are tried in order: date-time with offset, instant, local date-time, JDBC escape,
        // then a date or time alone.
        return Timestamp.from(OffsetDateTime.parse(s).toInstant());
      } catch (DateTimeParseException e) {
        try {
          return Timestamp.from(Instant.parse(s));
        } catch (DateTimeParseException e2) {
          try {
            // This form and the JDBC escape form are read in the JVM's default time zone, unlike
            // the two forms above that carry an offset.
            return Timestamp.valueOf(LocalDateTime.parse(s));
          } catch (DateTimeParseException e3) {
            try {
              return Timestamp.valueOf(s);
            } catch (IllegalArgumentException e4) {
              // Text with no colon is taken as a date at midnight, otherwise as a time on
              // 1970-01-01; e.g. "08:30" becomes 1970-01-01 08:30. A parse failure here reaches
              // convert as SQLException.
              return s.indexOf(':') < 0
                  ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay())
                  : Timestamp.valueOf(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)));
            }
          }
        }
      }
    }

    private ResultSetMetaData metaData() {
      return (ResultSetMetaData) Proxy.newProxyInstance(MapBackedResultSet.class.getClassLoader(),
          new Class<?>[] {ResultSetMetaData.class}, (p, m, a) -> {
            switch (m.getName()) {
              case "getColumnCount":
                return columns.size();
              case "getColumnName":
              case "getColumnLabel":
                // Indexes are 1-based, as in JDBC.
                return columns.get((Integer) a[0] - 1);
              default:
                throw new SQLFeatureNotSupportedException("ResultSetMetaData." + m.getName() + " is not supported");
            }
          });
    }
  }
}
