package com.solbevo.vdi.dbwrapper.servers.oracle;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReaderFactory;
import com.solbevo.vdi.dbwrapper.reader.DBReader;

import java.sql.Connection;

/**
 * A factory for creating OracleDBReader objects.
 */
public class OracleDBReaderFactory extends AbstractDBReaderFactory {

    /**
     * Gets the reader.
     *
     * @param conn the conn
     * @param config the config
     * @return the reader
     * @throws DBConnectionException the DB connection exception
     */
    @Override
    public DBReader getReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        // Each call builds a new reader over the given connection and config. The factory holds no
        // state.
        return new OracleDBReader(conn, config);
    }

}
