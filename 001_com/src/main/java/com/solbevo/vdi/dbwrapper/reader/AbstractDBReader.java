/*
 * Provides the shared JDBC logic for database readers: existence checks on tables, views and
 * columns through the connection's metadata, and plain or date-bounded SELECT queries built as
 * strings. Table names get the configured prefix before use. The constructor creates one general
 * Statement. select runs its queries on that statement and close releases it. The date-range
 * queries instead return a fresh PreparedStatement from doPrepareStatement, which the caller must
 * close. Subclasses supply only getRenderer, which decides whether queries end with a semicolon,
 * and may override the name-case helpers.
 */
package com.solbevo.vdi.dbwrapper.reader;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public abstract class AbstractDBReader implements DBReader {

    /**
     * Table type strings passed to DatabaseMetaData.getTables by entityExists, so that results are
     * limited to tables or to views.
     */
    protected static final String TYPE_TABLE = "table";
    protected static final String TYPE_VIEW = "view";

    /**
     * Both fields are set once by the constructor; a null conn leaves generalStatement null as
     * well.
     */
    protected Connection conn = null;
    protected DatabaseConfig config = null;

    /**
     * One statement is shared by every select call. JDBC closes a statement's current ResultSet
     * when it runs another query, so a result from an earlier select is no longer usable after the
     * next one.
     */
    protected Statement generalStatement;


    public AbstractDBReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        this.conn = conn;
        this.config = config;

        if (conn != null) {
            try {
                // The SQLException is wrapped so that callers only ever handle
                // DBConnectionException from this class.
                generalStatement = conn.createStatement();
            } catch (SQLException e) {
                throw new DBConnectionException("Could not create database reader statement: " + e.getMessage(), e);
            }
        }
    }


    @Override
    public Statement getGeneralStatement() {
        return generalStatement;
    }


    /*
     * Generic check to see if a table or view exists
     */
    public boolean entityExists(String name, String type) throws DBConnectionException {
        // The prefixed name is passed to the metadata lookup in the case it was given, with its
        // pattern characters escaped, in the connection's own schema. Only tableColumnExists
        // changes the case.
        try {
            DatabaseMetaData dbm = conn.getMetaData();
            String esc = dbm.getSearchStringEscape();
            // Escaping keeps wildcard characters literal. With prefix "app_", name "log" and a
            // backslash escape, the pattern becomes app\_log, so a table named appXlog does not
            // match. The escape string is doubled first, so the escapes added afterwards are not
            // doubled again.
            String pattern = (config.getTablePrefix() + name).replace(esc, esc + esc).replace("_", esc + "_")
                    .replace("%", esc + "%");
            // check if entity exists
            try (ResultSet tables = dbm.getTables(null, conn.getSchema(), pattern, new String[] { type })) {
                // Any matching row means the entity exists. The type filter keeps a view from
                // satisfying a table check and a table from satisfying a view check.
                return tables.next();
            }
        } catch (SQLException e) {
            throw new DBConnectionException("Could not verify existence of table " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean tableExists(String viewName) throws DBConnectionException {
        return entityExists(viewName, TYPE_TABLE);
    }

    @Override
    public boolean tableColumnExists(String table, Column column) throws DBConnectionException {
        try {
            DatabaseMetaData dbm = conn.getMetaData();
            // Catalog and schema are null, so the lookup is not limited to one schema. The table
            // and column names come from the two helpers below and are used as patterns as given.
            try (ResultSet columns = dbm.getColumns(null, null,
                    getTableNameInDBSpecificCase(table), getColumnName(column))) {
                if (columns.next()) {
                    return true;
                }
                return false;
            }
        } catch (SQLException e) {
            throw new DBConnectionException(
                    "Could not verify if column exists " + column.getName() + ": " + e.getMessage(), e);
        }

    }

    /**
     * Prefixes and then upper-cases the name: prefix "app_" and table "log" give APP_LOG.
     * Subclasses can override this for databases that store names in another case.
     */
    protected String getTableNameInDBSpecificCase(String table) {
        return getFullTableName(table).toUpperCase();
    }

    /**
     * Upper-cases the column name for the metadata lookup in tableColumnExists; subclasses may
     * override it together with getTableNameInDBSpecificCase.
     */
    protected String getColumnName(Column column) {
        return column.getName().toUpperCase();
    }


    @Override
    public boolean viewExists(String viewName) throws DBConnectionException {
        return entityExists(viewName, TYPE_VIEW);
    }


    @Override
    public void close() throws DBConnectionException {
        // Only the general statement is closed; the connection is not closed here and stays with
        // whoever passed it in.
        try {
            if (generalStatement != null) {
                generalStatement.close();
            }
        } catch (SQLException e) {
            throw new DBConnectionException("Could not close Database Reader: " + e.getMessage(), e);
        }
    }

    /**
     * select, selectByDateRange and getTableNameInDBSpecificCase all apply the configured prefix
     * through this method.
     */
    public String getFullTableName(String name) {
        return config.getTablePrefix() + name;
    }

    /**
     * The overloads fill in defaults and delegate to the six-argument selectByDateRange. A null
     * column list means all columns, and a missing ascending flag means ascending order.
     */
    @Override
    public PreparedStatement selectAllByDateRange(String table, String dateCol, Date startDate, Date endDate)
            throws DBConnectionException {
        return selectByDateRange(table, null, dateCol, startDate, endDate);
    }

    @Override
    public PreparedStatement selectAllByDateRange(String table, String dateCol, Date startDate, Date endDate, boolean ascending)
            throws DBConnectionException {
        return selectByDateRange(table, null, dateCol, startDate, endDate, ascending);
    }

    @Override
    public PreparedStatement selectByDateRange(String table, String[] columns, String dateCol, Date startDate, Date endDate)
            throws DBConnectionException {
        return selectByDateRange(table, columns, dateCol, startDate, endDate, true);
    }

    /**
     * Creates a prepared statement to select via a date range. Remember to free the
     * statement.
     * 
     * @throws DBConnectionException
     **/
    @Override
    public PreparedStatement selectByDateRange(String table, String[] columns, String dateCol, Date startDate, Date endDate,
            boolean ascending) throws DBConnectionException {
        // Columns are joined with a comma and a space, and a null array becomes *. An empty array
        // leaves the column list empty.
        AbstractRenderer renderer = getRenderer();
        StringBuilder columnList = new StringBuilder();
        if (columns != null) {
            boolean firstCol = true;
            for (String column : columns) {
                if (firstCol) {
                    firstCol = false;
                } else {
                    columnList.append(",");
                    columnList.append(" ");
                }
                columnList.append(column);
            }
        } else {
            columnList.append("*");
        }

        PreparedStatement selectStatement = null;

        try {
            StringBuilder statement = new StringBuilder();
            statement.append("SELECT");
            statement.append(" ");
            statement.append(columnList.toString());
            statement.append(" ");
            statement.append("FROM");
            statement.append(" ");
            statement.append(getFullTableName(table));
            statement.append(" ");

            statement.append("WHERE");
            statement.append(" ");
            // A null end date means the current time, taken when this method is called.
            Date stopDate = endDate != null ? endDate : new Date();
            // With a start date, table "log" and column ts, the query becomes SELECT * FROM
            // app_log WHERE ts >= ? AND ts <= ? ORDER BY ts ASC. Without a start date only the
            // upper bound is kept. Both bounds are inclusive.
            if (startDate != null) {
                statement.append(dateCol);
                statement.append(" ");
                statement.append(">= ? AND");
                statement.append(" ");
                statement.append(dateCol);
                statement.append(" ");
                statement.append("<= ?");
            } else {
                statement.append(dateCol);
                statement.append(" ");
                statement.append("<= ?");
            }
            statement.append(" ORDER BY");
            statement.append(" ");
            statement.append(dateCol);
            statement.append(" ");
            statement.append(ascending ? "ASC" : "DESC");

            // The renderer decides whether this database expects a trailing semicolon.
            if (renderer.useSemicolon()) {
                statement.append(";");
            }

            selectStatement = doPrepareStatement(statement.toString());
            // Parameter indexes must match the placeholders built above. A start date gives two
            // timestamps, start then stop; otherwise the stop date alone goes at index 1.
            if (startDate != null) {
                selectStatement.setTimestamp(1, new Timestamp(startDate.getTime()));
                selectStatement.setTimestamp(2, new Timestamp(stopDate.getTime()));
            } else {
                selectStatement.setTimestamp(1, new Timestamp(stopDate.getTime()));
            }

            return selectStatement;
        } catch (SQLException e) {
            throw new DBConnectionException("Could not select by date range: " + e.getMessage(), e);
        }
    }


    /**
     * Prepares the query and applies the configured timeout. If setting the timeout fails, the
     * statement is closed before the exception is rethrown, so the caller never receives a
     * half-configured statement.
     */
    protected PreparedStatement doPrepareStatement(String query) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(query);
        try {
            stmt.setQueryTimeout(config.getQueryTimeOut());
            return stmt;
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    /**
     * Runs a SELECT with no WHERE clause on the shared general statement rather than on a prepared
     * one. The returned ResultSet belongs to that statement, so it stops being usable after the
     * next select or after close.
     */
    @Override
    public ResultSet select(String table, String[] columns) throws DBConnectionException {
        AbstractRenderer renderer = getRenderer();
        StringBuilder columnList = new StringBuilder();
        if (columns != null) {
            boolean firstCol = true;
            for (String column : columns) {
                if (firstCol) {
                    firstCol = false;
                } else {
                    columnList.append(",");
                    columnList.append(" ");
                }
                columnList.append(column);
            }
        } else {
            columnList.append("*");
        }
        try {
            StringBuilder statement = new StringBuilder();
            statement.append("SELECT");
            statement.append(" ");
            statement.append(columnList.toString());
            statement.append(" ");
            statement.append("FROM");
            statement.append(" ");
            statement.append(getFullTableName(table));
            if (renderer.useSemicolon()) {
                statement.append(";");
            }
            return generalStatement.executeQuery(statement.toString());
        } catch (SQLException e) {
            throw new DBConnectionException("Could not select from table '" + getFullTableName(table) + "': " + e.getMessage(),
                    e);
        }
    }


    /**
     * @return the renderer for the database type
     */
    public abstract AbstractRenderer getRenderer();
}
