/*
 * SQL Server writer that supplies the SQL Server renderer and builds a chunked DELETE. The
 * statement is only prepared here, with the configured query timeout, and is returned unexecuted.
 */
package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriter;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLServerDBWriter extends AbstractDBWriter {
    private static final Logger log = Logger.getLogger(SQLServerDBWriter.class);

    public SQLServerDBWriter(final Connection conn, final DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    @Override
    public AbstractRenderer getRenderer() {
        return SQLServerRenderer.getInstance();
    }

    @Override
    public PreparedStatement prepareDeleteStatementInBatches(final String table, final String condition,
            final int recordsCount) throws DBConnectionException {
        final StringBuilder query = new StringBuilder();
        // TOP(n) limits each run to at most n matching rows, so recordsCount 500 yields "DELETE
        // TOP(500) ..." and removes up to 500 rows. Running it again removes the next chunk that
        // still matches the condition.
        query.append("DELETE")
                .append(" ")
                .append("TOP").append("(").append(recordsCount).append(")")// delete top(x) rows
                .append(" ")
                .append("FROM")
                .append(getFullTableName(table))
                .append(" ")
                .append("WHERE")
                .append(" ")
                .append(condition);
        
        try {
            final PreparedStatement stmt = conn.prepareStatement(query.toString());
            // The timeout comes from the config, so a long delete is stopped by the driver instead
            // of blocking.
            stmt.setQueryTimeout(config.getQueryTimeOut());
            return stmt;
        } catch (SQLException e) {
            // SQLException is wrapped so callers only deal with DBConnectionException.
            throw new DBConnectionException(e);
        }
    }

}
