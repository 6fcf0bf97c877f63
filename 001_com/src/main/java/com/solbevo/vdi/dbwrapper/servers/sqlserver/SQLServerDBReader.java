/*
 * Builds a SQL Server SELECT that reads rows whose date column falls within a range, ordered by
 * that column. The column list, the qualified table name from getFullTableName and the renderer's
 * semicolon setting are put together into one SQL string. That string is handed to
 * doPrepareStatement, so the caller gets back a prepared but unexecuted statement.
 */
package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReader;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class SQLServerDBReader extends AbstractDBReader {

    public SQLServerDBReader(final Connection conn, final DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    @Override
    public PreparedStatement selectByDateRange(final String table, final String[] columns, final String dateCol, final Date startDate, final Date endDate,
            final boolean ascending) throws DBConnectionException {

        final AbstractRenderer renderer = getRenderer();

        // Columns are joined with ", ", so {"id", "name"} gives "id, name". A null array selects
        // "*", while an empty array leaves the list empty.
        final StringBuilder columnList = new StringBuilder();
        if (columns != null) {
            boolean firstCol = true;
            for (final String column : columns) {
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

        final StringBuilder statement = new StringBuilder();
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

        // A null endDate means "up to now", so the upper bound is always present.
        final Date stopDate = (endDate != null) ? endDate : new Date();
        // Both bounds are inclusive and written as quoted Timestamp.toString() literals. Without a
        // startDate only the upper bound is applied, so every row up to stopDate matches.
        if (startDate != null) {
            statement.append(dateCol);
            statement.append(" ");
            statement.append(">= '" + new Timestamp(startDate.getTime()).toString() + "' AND");
            statement.append(" ");
            statement.append(dateCol);
            statement.append(" ");
            statement.append("<= '" + new Timestamp(stopDate.getTime()).toString() + "'");
        } else {
            statement.append(dateCol);
            statement.append(" ");
            statement.append("<= '" + new Timestamp(stopDate.getTime()).toString() + "'");
        }

        statement.append("ORDER BY");
        statement.append(" ");
        statement.append(dateCol);
        statement.append(" ");
        statement.append(ascending ? "ASC" : "DESC");

        // The SQL Server renderer returns true here, so the statement always ends with ";".
        if (renderer.useSemicolon()) {
            statement.append(";");
        }

        try {
            return doPrepareStatement(statement.toString());
        } catch (final SQLException e) {
            throw new DBConnectionException("Could not select by date range: " + e.getMessage(), e);
        }
    }

    @Override
    public AbstractRenderer getRenderer() {
        return SQLServerRenderer.getInstance();
    }

}
