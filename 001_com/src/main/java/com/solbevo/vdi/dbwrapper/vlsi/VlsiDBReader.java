/*
 * Builds and runs SQL queries over the live event, event data, historical event and timing
 * profiler tables, using the connection and config handed to the parent reader. Each query method
 * joins the keyword constants of AbstractRenderer into SQL text, passes table names through
 * getTableName, prepares the text with doPrepareStatement, binds parameters and executes. The
 * prepared statement sits in one shared field that each call overwrites, so a returned statement
 * or result set belongs to the most recent query. The paged views share a single WHERE, ORDER BY
 * and OFFSET/FETCH tail built by commonQueryFilterLogic.
 */
package com.solbevo.vdi.dbwrapper.vlsi;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReader;
import com.solbevo.vdi.dbwrapper.servers.oracle.OracleRenderer;
import com.solbevo.vdi.dbwrapper.servers.postgresql.PostgresqlRenderer;
import com.solbevo.vdi.dbwrapper.servers.sqlserver.SQLServerRenderer;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.solbevo.vdi.dbwrapper.structure.AbstractRenderer.*;

public class VlsiDBReader extends AbstractDBReader {
    /**
     * Every query method replaces this; fillQueryParameterValues binds into it and close() closes
     * whichever statement it holds last.
     */
    protected PreparedStatement preparedStatement;
    /**
     * Bare table names; getTableName adds the configured prefix and any quoting before they reach
     * SQL.
     */
    private static final String EVENT_META_TABLE = "event";
    private static final String EVENT_DATA_TABLE = "event_data";
    private static final String EVENT_META_HISTORICAL_TABLE = "event_historical";
    public static final String TIMING_PROFILER_TABLE = "timing_profiler";
    private static final String EVENTID = "EventID";
    private static final String PROP_TYPE = "EventType";
    private static final String PROP_SESSION_ID = "SessionId";
    private static final String NAME = "Name";
    private static final String TYPE = "Type";
    private static final String INT_VALUE = "IntValue";
    private static final String STR_VALUE = "StrValue";
    private static final String TIME_VALUE = "TimeValue";
    private static final String BOOLEAN_VALUE = "BooleanValue";
    private static final String STR_BLOB_VALUE = "StrBlobValue";
    /**
     * Alias given to COUNT(*) results, so callers read the total from a column named count.
     */
    private static final String count = "count";
    private static final String PROP_SEVERITY = "Severity";
    private static final String PROP_TIME = "Time";
    private static final String PROP_MODULE = "Module";
    private static final String PROP_EVENT_TEXT = "ModuleAndEventText";
    private static final String PROP_NODE = "Node";
    private static final String PROP_USER_SID = "UserSID";
    private static final String PROP_DESKTOP_ID="DesktopId";
    private static final String PROP_USERDISKPATH_ID = "UserDiskPathId";
    private static final String PROP_APPLICATION_ID = "ApplicationId";
    private static final String PROP_MACHINE_ID = "MachineId";
    private static final String PROP_THINAPP_ID = "ThinAppId";
    private static final String PROP_USER_DISPLAY_NAME = "UserDisplayName";
    private static final Logger log = Logger.getLogger(VlsiDBReader.class);

    public VlsiDBReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    @Override
    public AbstractRenderer getRenderer() {
        AbstractRenderer renderer = null;

        // Any server type other than these three leaves renderer null.
        switch (this.config.getServerType()) {
            case ORACLE:
                renderer = OracleRenderer.getInstance();
                break;

            case SQLSERVER:
                renderer = SQLServerRenderer.getInstance();
                break;

            case POSTGRESQL:
                renderer = PostgresqlRenderer.getInstance();
                break;
        }

        return renderer;
    }


    /**
     * Selects the timing profiler tree column for one session, restricted to three event types
     * written as literals in the SQL, newest first by time. Only the session id is bound. OFFSET 0
     * ROWS skips nothing, and no FETCH clause follows, so every matching row is returned. An
     * SQLException is rethrown as DBConnectionException with the session id in its message.
     */
    public ResultSet findTimingProfilerEventDataBySessionId(String sessionId) throws DBConnectionException {
        try {
            final StringBuilder statement = new StringBuilder()
                    .append(SELECT).append(SPACE)
                    .append(TimingProfilerTableEnum.TIMING_PROFILER_TREE.value()).append(SPACE)
                    .append(FROM).append(SPACE)
                    .append(getTableName(getTimingProfilerTableName())).append(SPACE)
                    .append(WHERE).append(SPACE)
                    .append(PROP_TYPE).append(SPACE)
                    .append(IN).append(SPACE)
                    .append(OP_BRACK)
                    .append("'TIMING_PROFILER_DESKTOP_LAUNCH','TIMING_PROFILER_DESKTOP_RECONNECT','TIMING_PROFILER_APPLICATION_LAUNCH'")
                    .append(CL_BRACK)
                    .append(SPACE).append(AND).append(SPACE)
                    .append(PROP_SESSION_ID).append(SPACE).append(EQUAL).append(SPACE).append(QUESTION_MARK).append(SPACE)
					.append(ORDER_BY).append(SPACE).append(TimingProfilerTableEnum.TIME.value()).append(SPACE).append(DESC).append(SPACE)
                    .append(OFFSET).append(SPACE).append(0).append(SPACE).append(ROWS).append(SPACE);

            preparedStatement = doPrepareStatement(statement.toString());
            // Index 1 is the single ? after SessionId =.
            preparedStatement.setString(1, sessionId);
            return preparedStatement.executeQuery();
        } catch (SQLException e) {
            throw new DBConnectionException(
                    String.format("Could not get timing profiler data for %s: %s", sessionId, e.getMessage()), e);
        }
    }

    /**
     * Fetches the data rows for a slice of event ids, namely entries offset through
     * offset+rowSize-1 of eventIds. For example, rowSize 3 and offset 6 render IN (?,?,?) and bind
     * eventIds[6], [7] and [8] to parameters 1 to 3. eventIds must hold at least offset+rowSize
     * entries, or get throws IndexOutOfBoundsException. The statement is returned after execute so
     * the caller reads its result set.
     */
    public PreparedStatement findArgumentEventData(List<Integer> eventIds, int rowSize, int offset)
            throws SQLException {
        StringBuilder statement = new StringBuilder();

        statement.append(SELECT).append(SPACE).append(getArgumentList()).append(SPACE)
                .append(FROM).append(SPACE).append(getTableName(EVENT_DATA_TABLE)).append(SPACE)
                .append(WHERE).append(SPACE).append(EVENTID).append(SPACE).append(IN).append(SPACE)
                .append(OP_BRACK).append(QUESTION_MARK);

        // Starts at 1 because the first ? is already appended, which leaves rowSize-1
        // comma-prefixed markers.
        for (int index = 1; index < rowSize; index++) {
            statement.append(COMMA).append(QUESTION_MARK);
        }

        statement.append(CL_BRACK);
        preparedStatement = doPrepareStatement(statement.toString());
        // Parameter indexes are 1-based while the slice index is 0-based, hence i + 1 against
        // offset + i.
        for (int i = 0; i < rowSize; i++) {
            int eventId = eventIds.get(offset + i);
            preparedStatement.setInt(i + 1, eventId);
        }
        preparedStatement.execute();

        return preparedStatement;
    }

    /**
     * Counts every row of either the live event table, when recent is true, or the historical
     * table; the single result column is aliased count.
     */
    public ResultSet findTotalEventCount(boolean recent) throws SQLException {
        StringBuilder statement = new StringBuilder();

        statement.append(SELECT).append(SPACE).append(COUNT).append(OP_BRACK).append(STAR).append(CL_BRACK)
                .append(SPACE).append(AS).append(SPACE).append(count).append(SPACE).append(FROM).append(SPACE);

        statement.append(getTableName(recent ? getEventTableName() : EVENT_META_HISTORICAL_TABLE));
        preparedStatement = doPrepareStatement(statement.toString());

        return preparedStatement.executeQuery();
    }

    /**
     * Counts events whose Time is at or after the given date, one row per Severity value with its
     * count. date must be non-null, since getTime is called on it.
     */
    public PreparedStatement findEventCountFromGivenDate(Date date) throws SQLException {
        StringBuilder statement = new StringBuilder();

        statement.append(SELECT).append(SPACE).append(COUNT).append(OP_BRACK).append(STAR).append(CL_BRACK)
                .append(SPACE).append(AS).append(SPACE).append(count).append(COMMA).append(PROP_SEVERITY).append(SPACE)
                .append(FROM).append(SPACE).append(getTableName(getEventTableName())).append(SPACE).append(WHERE)
                .append(SPACE).append(PROP_TIME).append(GREATER_THAN).append(EQUAL).append(QUESTION_MARK).append(SPACE)
                .append(GROUP_BY).append(SPACE).append(PROP_SEVERITY);

        preparedStatement = doPrepareStatement(statement.toString());
        // Converts to a java.sql.Timestamp with the same millisecond value so it can bind to the
        // single Time >= ? marker.
        java.sql.Timestamp from = new java.sql.Timestamp(date.getTime());
        preparedStatement.setTimestamp(1, from);
        preparedStatement.execute();

        return preparedStatement;
    }

    /**
     * Pages through live events, selecting the event columns plus a UserDisplayName column taken
     * from event_data by a correlated subquery. For each event row e, the subquery selects
     * StrValue from the data row ed that has the same event id and whose Name is the literal
     * 'UserDisplayName'. The event table gets the alias e so the subquery can refer to it.
     * filterString and sortByAttribute enter the SQL text as given, and queryParameterValues must
     * match the ? marks in filterString, in order.
     */
    public PreparedStatement findAuditEventSummary(int offset, int fetchSize, String sortByAttribute,
                                                   boolean isDescOrderSort, String filterString, List<Object> queryParameterValues)
            throws SQLException {
        // Aliases for the two tables; the subquery's WHERE compares ed.EventID with e.eventid and
        // ed.name with the literal.
        String eventDataTableAlias = "ed";
        String eventTableAlias = "e";

        StringBuilder statement = new StringBuilder();
        statement.append(SELECT).append(SPACE).append(getEventColumnList()).append(COMMA).append(SPACE)
                .append(OP_BRACK).append(SELECT).append(SPACE).append(STR_VALUE).append(SPACE).append(FROM).append(SPACE)
                .append(getTableName(EVENT_DATA_TABLE)).append(SPACE).append(eventDataTableAlias).append(SPACE)
                .append(WHERE).append(SPACE).append(eventDataTableAlias).append(DOT).append(EVENTID).append(SPACE)
                .append(EQUAL).append(SPACE).append(eventTableAlias).append(DOT).append(EVENTID.toLowerCase())
                .append(SPACE).append(AND).append(SPACE).append(eventDataTableAlias).append(DOT)
                .append(NAME.toLowerCase()).append(SPACE).append(EQUAL).append(SPACE).append(APOSTROPHE)
                .append(PROP_USER_DISPLAY_NAME).append(APOSTROPHE).append(SPACE).append(CL_BRACK).append(SPACE)
                .append(AS).append(SPACE).append(PROP_USER_DISPLAY_NAME).append(SPACE).append(FROM).append(SPACE)
                .append(getTableName(getEventTableName())).append(SPACE).append(eventTableAlias)
                .append(SPACE);
        // The tail is appended after FROM event-table e, so filter and sort columns are written
        // against the outer event row.
        statement.append(commonQueryFilterLogic(offset, fetchSize, sortByAttribute, isDescOrderSort, filterString, queryParameterValues));
        log.trace("Query to return the audit events: {}", statement.toString());

        preparedStatement = doPrepareStatement(statement.toString());
        // Binding runs after doPrepareStatement, because it writes into the field that call has
        // just replaced.
        fillQueryParameterValues(queryParameterValues);
        // Gives the driver a hint to retrieve rows in batches the size of one page.
        preparedStatement.setFetchSize(fetchSize);
        preparedStatement.execute();

        return preparedStatement;
    }

    /**
     * Same paging as findAuditEventSummary, but selects only the event columns from the live event
     * table, with no display-name subquery.
     */
    public PreparedStatement findHelpdeskActivityView(int offset, int fetchSize, String sortByAttribute,
                                                      boolean isDescOrderSort, String filterString, List<Object> queryParameterValues) throws SQLException {
        final StringBuilder statement = new StringBuilder();
        statement.append(SELECT).append(SPACE).append(getEventColumnList()).append(SPACE)
                .append(FROM).append(SPACE).append(getTableName(getEventTableName())).append(SPACE);
        statement.append(commonQueryFilterLogic(offset, fetchSize, sortByAttribute, isDescOrderSort, filterString, queryParameterValues));
        log.trace("Query to return the helpdesk activity events: {}", statement);

        preparedStatement = doPrepareStatement(statement.toString());
        fillQueryParameterValues(queryParameterValues);
        preparedStatement.setFetchSize(fetchSize);
        preparedStatement.execute();

        return preparedStatement;
    }

    /**
     * Counts the rows of whatever table name is passed, after getTableName has applied the prefix,
     * optionally restricted by filterString; a null or empty filter counts all rows. Parameters
     * are bound from queryParameterValues in order.
     */
    public ResultSet findEventCount(String filterString, List<Object> queryParameterValues, String table) throws SQLException {
        StringBuilder statement = new StringBuilder();
        statement.append(SELECT).append(SPACE)
        		 .append(COUNT).append(OP_BRACK).append(1).append(CL_BRACK)
        		 .append(SPACE).append(FROM).append(SPACE)
        		 .append(getTableName(table)).append(SPACE);
        if (filterString != null && !filterString.isEmpty()) {
            statement.append(WHERE).append(SPACE).append(filterString);
        }
        log.trace(" Query for the number of events retrieved {}", statement);
        preparedStatement = doPrepareStatement(statement.toString());
        fillQueryParameterValues(queryParameterValues);
        preparedStatement.execute();

        // After execute, getResultSet returns the single row holding COUNT(1).
        return preparedStatement.getResultSet();
    }


    /**
     * Builds the shared tail for paged queries. With filter "Severity = ?", sort Time, desc true,
     * offset 20 and fetchSize 10, it yields WHERE Severity = ? ORDER BY Time DESC OFFSET 20 ROWS
     * FETCH NEXT 10 ROWS ONLY. queryParameterValues is not read here; binding happens in the
     * caller.
     */
    private StringBuilder commonQueryFilterLogic(int offset, int fetchSize, String sortByAttribute,
                                                 boolean isDescOrderSort, String filterString, List<Object> queryParameterValues) {
        StringBuilder statement = new StringBuilder();

        if ((filterString != null) && !filterString.isEmpty()) {
            statement.append(WHERE).append(SPACE).append(filterString).append(SPACE);
        }

        // ORDER BY is always emitted because OFFSET/FETCH follow it; without DESC the database's
        // default ascending order applies.
        statement.append(ORDER_BY).append(SPACE).append(sortByAttribute).append(SPACE);

        if (isDescOrderSort) {
            statement.append(DESC).append(SPACE);
        }

        statement.append(OFFSET).append(SPACE).append(offset).append(SPACE)
                .append(ROWS).append(SPACE)
                .append(FETCH_NEXT).append(SPACE).append(fetchSize).append(SPACE)
                .append(ROWS).append(SPACE)
                .append(ONLY).append(SPACE);

        return statement;
    }

    /**
     * Event data columns in a fixed order, joined by commas without spaces:
     * EventID,Name,Type,IntValue,StrValue,TimeValue,BooleanValue,StrBlobValue.
     */
    private String getArgumentList() {
        return String.join(COMMA, EVENTID, NAME, TYPE, INT_VALUE, STR_VALUE, TIME_VALUE, BOOLEAN_VALUE, STR_BLOB_VALUE);
    }

    /**
     * The mandatory event attributes followed by MachineId, ThinAppId and SessionId. It is
     * protected and overridable, and both paged event queries use it.
     */
    protected String getEventColumnList() {
        return String.join(COMMA, getMandatoryEventAttributes(),
                PROP_MACHINE_ID, PROP_THINAPP_ID, PROP_SESSION_ID);
    }

    private String getMandatoryEventAttributes() {
        return String.join(COMMA, EVENTID, PROP_TYPE, PROP_SEVERITY, PROP_TIME, PROP_MODULE, PROP_EVENT_TEXT, PROP_NODE,
                PROP_USER_SID, PROP_DESKTOP_ID, PROP_USERDISKPATH_ID, PROP_APPLICATION_ID);
    }

    /**
     * Binds values to ? marks from index 1 in list order. Only String, Timestamp and Integer
     * values are bound; a value of any other type, or null, is skipped without advancing the
     * index. For example, ["x", 5L, 7] binds "x" to 1 and 7 to 2.
     */
    private void fillQueryParameterValues(List<Object> queryParameterValues) throws SQLException {
        int param = 1;
        for (Object o : queryParameterValues) {
            if (o instanceof String) {
                preparedStatement.setString(param++, (String) o);
            } else if (o instanceof Timestamp) {
                preparedStatement.setTimestamp(param++, (Timestamp) o);
            } else if (o instanceof Integer) {
                preparedStatement.setInt(param++, (Integer) o);
            }
        }
    }

    /**
     * Closes the parent's resources first, then the last prepared statement; a failure when
     * closing the statement is rethrown as DBConnectionException.
     */
    @Override
    public void close() throws DBConnectionException {
        super.close();

        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } catch (SQLException e) {
                throw new DBConnectionException("Could not close Database Reader: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Pages through the timing profiler table with the same filter, sort and paging tail as the
     * event views.
     */
    public PreparedStatement findTimingProfilerView(int offset, int fetchSize, String sortByAttribute, boolean isDescOrderSort, String filterString, List<Object> queryParameterValues)
            throws SQLException {
    	// Every TimingProfilerTableEnum constant becomes a selected column, in declaration order,
    	// named by its value().
    	TimingProfilerTableEnum[] columnArray = TimingProfilerTableEnum.class.getEnumConstants();
        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append(SELECT).append(SPACE)
                .append(String.join(COMMA, Arrays.stream(columnArray).map(n -> n.value()).toArray(String[]::new))).append(SPACE)
                .append(FROM).append(SPACE).append(getTableName(getTimingProfilerTableName())).append(SPACE);
        selectQuery.append(commonQueryFilterLogic(offset, fetchSize, sortByAttribute, isDescOrderSort, filterString, queryParameterValues));
        log.trace("Query to return the TimingProfilerView : {}", selectQuery);
        preparedStatement = doPrepareStatement(selectQuery.toString());
        fillQueryParameterValues(queryParameterValues);
        preparedStatement.setFetchSize(fetchSize);
        preparedStatement.execute();

        return preparedStatement;
    }

    /**
     * Returns the bare name. getTableName adds the prefix and quoting, and this method is public
     * and non-final, so a subclass can change the table the live-event queries use.
     */
    public String getEventTableName() {
        return EVENT_META_TABLE;
    }


    public String getTimingProfilerTableName() {return TIMING_PROFILER_TABLE;};

    /**
     * Prepends the configured table prefix to name. For example, prefix "p_" and name "event" give
     * p_event.
     */
    private String getTableName(String name) {
        String fullTableName = config.getTablePrefix() + name;
        // For PostgreSQL only, the result is wrapped in double quotes, as "p_event"; quoted
        // identifiers there keep their exact case.
        if (config.getServerType() == DatabaseConfig.DatabaseType.POSTGRESQL)
            fullTableName = '"' + fullTableName + '"';
        return fullTableName;
    }


}
