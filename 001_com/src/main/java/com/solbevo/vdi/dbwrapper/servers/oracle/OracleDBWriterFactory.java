package com.solbevo.vdi.dbwrapper.servers.oracle;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;

import java.sql.Connection;

/**
 * A factory for creating OracleDBWriter objects.
 */
public class OracleDBWriterFactory extends AbstractDBWriterFactory {

    /**
     * Gets the writer.
     *
     * @param conn the conn
     * @param config the config
     * @return the writer
     * @throws DBConnectionException the DB connection exception
     */
    @Override
    public DBWriter getWriter(Connection conn, DatabaseConfig config) throws DBConnectionException {
        // Each call creates a new writer bound to the given connection and config. Nothing is
        // cached.
        return new OracleDBWriter(conn, config);
    }

}
