/*
 * Factory that hands out SQL Server readers, so callers working with AbstractDBReaderFactory get
 * the SQL Server SQL dialect.
 */
package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReaderFactory;
import com.solbevo.vdi.dbwrapper.reader.DBReader;

import java.sql.Connection;

public class SQLServerDBReaderFactory extends AbstractDBReaderFactory {

    @Override
    public DBReader getReader(final Connection conn, final DatabaseConfig config) throws DBConnectionException {

        // Each call creates a new reader bound to the given connection and config.
        return new SQLServerDBReader(conn, config);
    }

}
