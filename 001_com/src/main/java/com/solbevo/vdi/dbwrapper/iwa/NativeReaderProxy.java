/*
 * Builds a DBReader as a dynamic proxy whose handler turns reader calls into SQL sent over a
 * NativeSession. create opens a non-transactional session first, and ReaderHandler then dispatches
 * each call by method name. Existence checks run a cheap probe query and report any failure as
 * false. select returns a result set wrapped so that closing it also closes its prepared
 * statement, while the date-range calls return a prepared statement whose parameters are bound but
 * which has not been executed. Object names are qualified with a schema and name prefix parsed
 * once from the configured table prefix, and close releases the shared general statement before
 * the session.
 */
package com.solbevo.vdi.dbwrapper.iwa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.DBReader;
import com.solbevo.vdi.dbwrapper.structure.Column;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

public final class NativeReaderProxy {

    private NativeReaderProxy() {
    }

    /**
     * The session is opened before any proxy exists, so a failed open throws DBConnectionException
     * and nothing needs cleaning up. The proxy also implements AutoCloseable and
     * NativeConnectionCheck so callers can cast to either one, and every call goes to the same
     * handler.
     */
    public static DBReader create(DatabaseConfig dbConfig) throws DBConnectionException {
        NativeSession nativeSession = NativeSession.open(dbConfig, false);
        ReaderHandler handler = new ReaderHandler(dbConfig, nativeSession);
        return (DBReader) Proxy.newProxyInstance(
                NativeReaderProxy.class.getClassLoader(),
                new Class<?>[]{DBReader.class, AutoCloseable.class, NativeConnectionCheck.class},
                handler);
    }

    /**
     * Calls are matched by method name alone, so overloads that share a name reach the same case
     * and are told apart only by their argument count, as DateRangeCall does.
     */
    private static final class ReaderHandler implements InvocationHandler {
        private static final String METHOD_GET_GENERAL_STATEMENT = "getGeneralStatement";
        private static final String METHOD_CHECK_CONNECTION = "checkConnection";
        private static final String METHOD_TABLE_EXISTS = "tableExists";
        private static final String METHOD_VIEW_EXISTS = "viewExists";
        private static final String METHOD_TABLE_COLUMN_EXISTS = "tableColumnExists";
        private static final String METHOD_SELECT = "select";
        private static final String METHOD_SELECT_BY_DATE_RANGE = "selectByDateRange";
        private static final String METHOD_SELECT_ALL_BY_DATE_RANGE = "selectAllByDateRange";

        /**
         * Used when the table prefix gives no schema part, for example a prefix of "tbl_" alone.
         */
        private static final String DEFAULT_SCHEMA = "dbo";

        /**
         * Row cap for probe queries, which only need to know whether a query succeeds.
         */
        private static final int SCALAR_LIMIT = 1;

        private static final ObjectMapper JSON = new ObjectMapper();

        private final DatabaseConfig dbConfig;
        private final NativeSession nativeSession;

        private final int timeoutSec;
        private final String schemaName;
        private final String objectPrefix;
        private final Statement generalStatement;

        ReaderHandler(DatabaseConfig dbConfig, NativeSession nativeSession) {
            this.dbConfig = Objects.requireNonNull(dbConfig, "dbConfig");
            this.nativeSession = Objects.requireNonNull(nativeSession, "nativeSession");

            // A negative configured timeout is clamped to 0 and then passed on to every query.
            this.timeoutSec = Math.max(0, dbConfig.getQueryTimeOut());

            // Parsed once per handler. For example, "[sales].tbl_" gives schema "sales" and object
            // prefix "tbl_", so the short name "Orders" resolves to [sales].[tbl_Orders].
            PrefixParts prefixParts = PrefixParts.parse(dbConfig.getTablePrefix());
            this.schemaName = prefixParts.schema != null ? prefixParts.schema : DEFAULT_SCHEMA;
            this.objectPrefix = prefixParts.namePrefix != null ? prefixParts.namePrefix : "";

            // Created once and returned on every getGeneralStatement call, so all callers share
            // one instance.
            this.generalStatement = createStatementProxy(nativeSession, timeoutSec);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Object methods are answered first so they never reach the unsupported default below.
            // Equality is proxy identity, which matches the identity hash code.
            switch (methodName) {
                case "toString":
                    return String.format("NativeReaderProxy(%s/%s)", dbConfig.getHostname(), dbConfig.getDatabaseName());
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return args != null && args.length == 1 && (proxy == args[0]);
                default:
                    break;
            }

            switch (methodName) {
                case METHOD_GET_GENERAL_STATEMENT:
                    return generalStatement;

                case METHOD_CHECK_CONNECTION:
                    return nativeSession.checkConnection();

                case METHOD_TABLE_EXISTS:
                case METHOD_VIEW_EXISTS: {
                    // tableExists and viewExists run the same probe, so either one is true for any
                    // object the session can select from.
                    String shortName = (String) args[0];
                    return objectSelectable(shortName);
                }

                case METHOD_TABLE_COLUMN_EXISTS: {
                    String shortName = (String) args[0];
                    Column column = (Column) args[1];
                    // Only the column's name is used, and it is compared case-insensitively
                    // against the reported column list.
                    return columnSelectable(shortName, column.getName());
                }

                case METHOD_SELECT: {
                    String shortName = (String) args[0];
                    String[] columns = (String[]) args[1];

                    String sql = buildSelectSql(shortName, columns);
                    // Ownership: on success the wrapped ResultSet closes ps when it is closed. If
                    // executeQuery throws, ps is closed here before the exception is rethrown.
                    PreparedStatement ps = NativePs.create(nativeSession, sql, timeoutSec);
                    try {
                        ResultSet rs = ps.executeQuery();
                        return wrapResultSet(rs, ps);
                    } catch (SQLException e) {
                        closeQuietly(ps);
                        throw e;
                    }
                }

                case METHOD_SELECT_BY_DATE_RANGE:
                case METHOD_SELECT_ALL_BY_DATE_RANGE: {
                    // Normalizes the two argument layouts, in which selectAllByDateRange has no
                    // column list, into one set of fields.
                    DateRangeCall call = DateRangeCall.from(methodName, args);

                    String sql = buildDateRangeSql(
                            call.shortName,
                            call.columns,
                            call.dateColumn,
                            call.start,
                            call.ascending);

                    PreparedStatement ps = NativePs.create(nativeSession, sql, timeoutSec);
                    try {
                        // The statement is returned unexecuted, so the caller must execute and
                        // close it. A binding failure closes it here instead.
                        bindDateRangeParams(ps, call.start, call.end);
                        return ps;
                    } catch (SQLException e) {
                        closeQuietly(ps);
                        throw e;
                    }
                }

                case "close":
                    // The general statement is closed before the session it uses. Its close only
                    // sets a flag, so the session close does the actual release.
                    closeQuietly(generalStatement);
                    nativeSession.close();
                    return null;

                default:
                    throw new UnsupportedOperationException("Method not supported on NativeReaderProxy: " + methodName);
            }
        }

        /**
         * Any DBConnectionException, including a lost connection, is read as "not selectable". For
         * example, with schema dbo and no prefix, "Orders" gives SELECT TOP(1) 1 AS one FROM
         * [dbo].[Orders].
         */
        private boolean objectSelectable(String shortName) {
            String sql = String.format("SELECT TOP(%d) 1 AS one FROM %s", SCALAR_LIMIT, bracketedFqn(shortName));
            try {
                nativeSession.query(sql, null, SCALAR_LIMIT, timeoutSec);
                return true;
            } catch (DBConnectionException ignored) {
                return false;
            }
        }

        private boolean columnSelectable(String shortName, String columnName) {
            // WHERE 1=0 returns no rows but still produces the column list. A missing columnsJson
            // is treated as an empty array, which yields false.
            String sql = String.format("SELECT * FROM %s WHERE 1=0", bracketedFqn(shortName));
            try {
                WsDbClient.QueryResult qr = nativeSession.query(sql, null, SCALAR_LIMIT, timeoutSec);
                String columnsJson = qr.columnsJson != null ? qr.columnsJson : "[]";
                return columnsJsonContains(columnsJson, columnName);
            } catch (DBConnectionException | JsonProcessingException ignored) {
                return false;
            }
        }

        /**
         * Expects a JSON array of column names. Anything other than an array gives false, and each
         * entry is compared as text without regard to case.
         */
        private boolean columnsJsonContains(String columnsJson, String columnName) throws JsonProcessingException {
            JsonNode node = JSON.readTree(columnsJson);
            if (node == null || !node.isArray()) {
                return false;
            }
            for (JsonNode item : node) {
                String col = item != null ? item.asText(null) : null;
                if (col != null && col.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
            return false;
        }

        // ===== Statement/ResultSet proxy wiring =====
        private static Statement createStatementProxy(NativeSession session, int timeoutSec) {
            // Exposes only the Statement interface, and this statement is backed by the session
            // rather than by a JDBC connection.
            return (Statement) Proxy.newProxyInstance(
                    NativeReaderProxy.class.getClassLoader(),
                    new Class<?>[]{Statement.class},
                    new StatementHandler(session, timeoutSec));
        }

        /**
         * Implements just enough of Statement: execute and executeQuery are forwarded to the
         * session, close only records a flag, and every other method returns a neutral default.
         */
        private static final class StatementHandler implements InvocationHandler {
            private final NativeSession session;
            private final int timeoutSec;

            private boolean closed;

            StatementHandler(NativeSession session, int timeoutSec) {
                this.session = Objects.requireNonNull(session, "session");
                this.timeoutSec = Math.max(0, timeoutSec);
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                switch (name) {
                    case "execute":
                        try {
                            // Always reports true whether or not the SQL produced rows.
                            // DBConnectionException is rewrapped because a checked exception that
                            // Statement.execute does not declare would reach the caller as
                            // UndeclaredThrowableException.
                            session.execute((String) args[0], timeoutSec);
                            return true;
                        } catch (DBConnectionException e) {
                            throw new SQLException(e.getMessage(), e);
                        }
                    case "executeQuery":
                        // Follows the same ownership rule as select: the wrapped ResultSet closes
                        // ps, and ps is closed here only if execution fails.
                        PreparedStatement ps = NativePs.create(session, (String) args[0], timeoutSec);
                        try {
                            ResultSet rs = ps.executeQuery();
                            return wrapResultSet(rs, ps);
                        } catch (SQLException e) {
                            closeQuietly(ps);
                            throw e;
                        }

                    case "close":
                        closed = true;
                        return null;

                    case "isClosed":
                        return closed;

                    // There is no JDBC Connection behind this statement, so null is returned.
                    case "getConnection":
                        return null;

                    case "getQueryTimeout":
                        return timeoutSec;

                    case "setQueryTimeout":
                        // Ignored, so the timeout remains the value fixed at construction.
                        return null;

                    default:
                        break;
                }

                // Zero or false is returned for these primitive return types because returning
                // null for a primitive return makes the proxy throw NullPointerException.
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

        private static ResultSet wrapResultSet(ResultSet rs, PreparedStatement ps) {
            return (ResultSet) Proxy.newProxyInstance(
                    NativeReaderProxy.class.getClassLoader(),
                    new Class<?>[]{ResultSet.class},
                    new ResultSetHandler(rs, ps));
        }

        /**
         * close is intercepted so that the statement is closed even when rs.close throws. Every
         * other call is forwarded reflectively, and InvocationTargetException is unwrapped so the
         * caller sees the original SQLException.
         */
        private static final class ResultSetHandler implements InvocationHandler {
            private final ResultSet rs;
            private final PreparedStatement ps;

            ResultSetHandler(ResultSet rs, PreparedStatement ps) {
                this.rs = Objects.requireNonNull(rs, "rs");
                this.ps = Objects.requireNonNull(ps, "ps");
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if ("close".equals(name)) {
                    try {
                        rs.close();
                    } finally {
                        closeQuietly(ps);
                    }
                    return null;
                }
                if ("isClosed".equals(name)) {
                    return rs.isClosed();
                }
                try {
                    return method.invoke(rs, args);
                } catch (InvocationTargetException ite) {
                    throw ite.getCause();
                }
            }
        }

        // ===== SQL building & parameter binding =====
        private String buildSelectSql(String shortName, String[] columns) {
            // Column names are joined verbatim, without brackets, and null or empty means "*". For
            // example, {"Id","Name"} gives SELECT Id, Name FROM [dbo].[Orders].
            String selectList = (columns != null && columns.length > 0) ? String.join(", ", columns) : "*";
            return String.format("SELECT %s FROM %s", selectList, bracketedFqn(shortName));
        }

        /**
         * The number of placeholders depends on the same start-null test that bindDateRangeParams
         * uses, so the two methods must stay in step. With a start date the result reads WHERE
         * Created >= ? AND Created <= ? ORDER BY Created DESC.
         */
        private String buildDateRangeSql(
                String shortName,
                String[] columns,
                String dateColumn,
                Date start,
                boolean ascending) {
            String selectList = (columns != null && columns.length > 0) ? String.join(", ", columns) : "*";
            StringBuilder sql = new StringBuilder(160);
            sql.append("SELECT ").append(selectList)
                    .append(" FROM ").append(bracketedFqn(shortName))
                    .append(" WHERE ");

            if (start != null) {
                sql.append(dateColumn).append(" >= ? AND ").append(dateColumn).append(" <= ?");
            } else {
                sql.append(dateColumn).append(" <= ?");
            }

            sql.append(" ORDER BY ").append(dateColumn).append(ascending ? " ASC" : " DESC");
            return sql.toString();
        }

        private void bindDateRangeParams(PreparedStatement ps, Date start, Date end) throws SQLException {
            // A null end means the current time. With a start date there are two parameters in the
            // order start then stop; without one, only stop is bound.
            Timestamp stop = new Timestamp((end != null ? end : new Date()).getTime());
            if (start != null) {
                ps.setObject(1, new Timestamp(start.getTime()));
                ps.setObject(2, stop);
            } else {
                ps.setObject(1, stop);
            }
        }

        private String bracketedFqn(String shortName) {
            String objectName = objectPrefix.isEmpty() ? shortName : (objectPrefix + shortName);
            // The schema is escaped before its dots become separators, so a dotted schema spans
            // several bracket levels. For example, schema "a.b", prefix "t_" and name "X" give
            // [a].[b].[t_X].
            return "[" + escape(schemaName).replace(".", "].[") + "].[" + escape(objectName) + "]";
        }

        private static String escape(String identifier) {
            // Doubling "]" keeps a name such as x]y inside its brackets as [x]]y]. Null becomes an
            // empty name.
            return identifier == null ? "" : identifier.replace("]", "]]");
        }

        /**
         * Null is ignored and close failures are swallowed, so cleanup inside a catch block never
         * hides the exception being rethrown.
         */
        private static void closeQuietly(AutoCloseable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }

        /**
         * Brackets are stripped and the string is split at the last dot. "db.sales.tbl_" gives
         * schema "db.sales" and prefix "tbl_", "sales." gives schema "sales" with an empty prefix,
         * and ".x" gives no schema, so dbo is used, and prefix "x".
         */
        private static final class PrefixParts {
            final String schema;
            final String namePrefix;

            private PrefixParts(String schema, String namePrefix) {
                this.schema = schema;
                this.namePrefix = namePrefix != null ? namePrefix : "";
            }

            static PrefixParts parse(String rawPrefix) {
                String normalized = rawPrefix == null ? "" : rawPrefix;
                normalized = normalized.replace("[", "").replace("]", "").trim();

                if (normalized.isEmpty()) {
                    return new PrefixParts(null, "");
                }

                int dot = normalized.lastIndexOf('.');
                if (dot < 0) {
                    return new PrefixParts(null, normalized);
                }

                String schemaPart = normalized.substring(0, dot).trim();
                String prefixPart = normalized.substring(dot + 1).trim();

                String schema = schemaPart.isEmpty() ? null : schemaPart;
                return new PrefixParts(schema, prefixPart);
            }
        }

        private static final class DateRangeCall {
            final String shortName;
            final String[] columns;
            final String dateColumn;
            final Date start;
            final Date end;
            final boolean ascending;

            private DateRangeCall(String shortName, String[] columns, String dateColumn, Date start, Date end,
                    boolean ascending) {
                this.shortName = shortName;
                this.columns = columns;
                this.dateColumn = dateColumn;
                this.start = start;
                this.end = end;
                this.ascending = ascending;
            }

            /**
             * selectAllByDateRange takes (name, dateColumn, start, end[, ascending]), while
             * selectByDateRange takes (name, columns, dateColumn, start, end[, ascending]).
             */
            static DateRangeCall from(String methodName, Object[] args) {
                boolean selectAll = METHOD_SELECT_ALL_BY_DATE_RANGE.equals(methodName);
                if (selectAll) {
                    String shortName = (String) args[0];
                    String dateCol = (String) args[1];
                    Date start = (Date) args[2];
                    Date end = (Date) args[3];
                    // Ascending order is used only when the optional trailing Boolean is present
                    // and true. Otherwise the rows are sorted descending.
                    boolean ascending = args.length == 5 && (Boolean) args[4];
                    return new DateRangeCall(shortName, null, dateCol, start, end, ascending);
                }

                String shortName = (String) args[0];
                String[] columns = (String[]) args[1];
                String dateCol = (String) args[2];
                Date start = (Date) args[3];
                Date end = (Date) args[4];
                boolean ascending = args.length == 6 && (Boolean) args[5];
                return new DateRangeCall(shortName, columns, dateCol, start, end, ascending);
            }
        }
    }
}
