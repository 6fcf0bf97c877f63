/*
 * Creates PostgreSQL readers, passing the given connection and config unchanged to each new
 * reader, which quotes prefixed table names and lower-cases column names.
 */
package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReaderFactory;
import com.solbevo.vdi.dbwrapper.reader.DBReader;

import java.sql.Connection;

public class PostgresqlDBReaderFactory extends AbstractDBReaderFactory {

    @Override
    public DBReader getReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        return new PostgresqlDBReader(conn, config);
    }
}
