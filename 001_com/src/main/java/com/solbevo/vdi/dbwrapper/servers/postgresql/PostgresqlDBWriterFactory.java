/*
 * Creates a new PostgreSQL writer on each call, passing the connection and config unchanged; the
 * writer quotes prefixed table names and builds LIMIT-based batch deletes.
 */
package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;

import java.sql.Connection;

public class PostgresqlDBWriterFactory extends AbstractDBWriterFactory {

    @Override
    public DBWriter getWriter(Connection conn, DatabaseConfig config) throws DBConnectionException {
        return new PostgresqlDBWriter(conn, config);
    }

}
