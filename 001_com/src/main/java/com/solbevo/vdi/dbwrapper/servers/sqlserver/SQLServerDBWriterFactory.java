/*
 * Factory that hands out SQL Server writers to code working through AbstractDBWriterFactory.
 */
package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;

import java.sql.Connection;

public class SQLServerDBWriterFactory extends AbstractDBWriterFactory {

    @Override
    public DBWriter getWriter(final Connection conn, final DatabaseConfig config) throws DBConnectionException {
        // Each call returns a new writer bound to the given connection and config.
        return new SQLServerDBWriter(conn, config);
    }

}
