package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.IndexType;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriter;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The Class PostgresqlDBWriter.
 */
public class PostgresqlDBWriter extends AbstractDBWriter {

    /** The log. */
    private static final Logger log =
        Logger.getLogger(PostgresqlDBWriter.class);

    /**
     * Instantiates a new postgresql db writer.
     *
     * @param conn the conn
     * @param config the config
     * @throws DBConnectionException the DB connection exception
     */
    public PostgresqlDBWriter(Connection conn, DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    /**
     * Return the renderer depending on the DBMS.
     *
     * @return abstract renderer
     */
    @Override
    public AbstractRenderer getRenderer() {
        return PostgresqlRenderer.getInstance();
    }

    /**
     * Returns table name with database prefix.
     *
     * @param name the name
     * @return the full table name
     */
    @Override
    public String getFullTableName(String name) {
        // Enclose the name in double quotes.
        String fullTableName =
            "\"" + config.getTablePrefix() + name + "\"";
        // The quotes preserve case, so the name must match the case it was created with.
        return fullTableName;
    }

    /**
     * This method prepares the column name to be used in the index.
     *
     * @param attr      column name
     * @param create    StringBuilder to which the column name must be appended
     * @param indexType the index type
     */
    @Override
    protected void indexedColumn(String attr, StringBuilder create, IndexType indexType) {
        // A function index wraps the column, so "name" becomes UPPER(name).
        if (IndexType.Function.equals(indexType)) {
            create.append("UPPER");
            create.append("(");
            create.append(attr);
            create.append(")");
        } else {
            create.append(attr);
        }
    }

    /**
     * Prepares DELETE statement to delete records in batches.
     *
     * @param table        table name
     * @param condition   filter condition query
     * @param recordsCount batch size
     * @return prepared statement
     * @throws DBConnectionException if unable to prepare the delete statement
     */
    @Override
    public PreparedStatement prepareDeleteStatementInBatches(String table, String condition, int recordsCount)
        throws DBConnectionException {
        StringBuilder query = new StringBuilder();
        // Throws for any table except timing_profiler, so only that table supports batched
        // deletes.
        String primarycolumn = getPrimaryColumn(table);
        // PostgreSQL's DELETE has no LIMIT clause, so rows are picked by key through a limited
        // subquery. With recordsCount 500, at most 500 matching rows go per execution.
        query.append("DELETE FROM").append(" ")
            .append(getFullTableName(table)).append(" ")
            .append("WHERE").append(" ")
            .append(primarycolumn).append(" ")
            .append("IN").append("(")
            .append("SELECT").append(" ")
            .append(primarycolumn).append(" ")
            .append("FROM").append(" ")
            .append(getFullTableName(table)).append(" ")
            .append("WHERE").append(" ")
            .append(condition).append(" ")
            .append("LIMIT").append(" ")
            .append(recordsCount).append(")");

        try {
            PreparedStatement stmt = conn.prepareStatement(query.toString());
            // The configured timeout applies to each execution.
            stmt.setQueryTimeout(config.getQueryTimeOut());
            return stmt;
        } catch (SQLException e) {
            throw new DBConnectionException(e);
        }
    }

    /**
     * Gets the primary column name based on table name.
     *
     * @param table the table name
     * @return primary column name
     * @throws DBConnectionException the db connection exception
     */
    private String getPrimaryColumn(String table) throws DBConnectionException {
        String primaryColumn = null;
        // The table name is compared ignoring case. Every other table leaves primaryColumn null.
        if ("timing_profiler".equalsIgnoreCase(table)) {
            // timing_profiler table
            TimingProfilerTableEnum[] columnArray = TimingProfilerTableEnum.class.getEnumConstants();
            // Uses the first constant flagged as the primary column, or EVENT_ID when none is
            // flagged.
            TimingProfilerTableEnum primaryColumnEnum = Arrays.stream(columnArray)
                .filter(n -> n.isPrimaryColumn())
                .findFirst()
                .orElse(TimingProfilerTableEnum.EVENT_ID);
            primaryColumn = primaryColumnEnum.value();
        }

        if (primaryColumn == null) {
            throw new DBConnectionException("No primary column found, so delete is unusable");
        }

        return primaryColumn;
    }

}
