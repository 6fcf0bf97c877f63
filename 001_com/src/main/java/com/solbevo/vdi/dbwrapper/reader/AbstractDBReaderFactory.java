/*
 * Picks the reader factory that matches the configured server type (Oracle, SQL Server or
 * PostgreSQL) and asks it for a reader on the given connection. A null config, or a server type
 * with no case here, is rejected with DBConnectionException before any reader is built. Subclasses
 * implement getReader for a single database.
 */
package com.solbevo.vdi.dbwrapper.reader;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.servers.oracle.OracleDBReaderFactory;
import com.solbevo.vdi.dbwrapper.servers.postgresql.PostgresqlDBReaderFactory;
import com.solbevo.vdi.dbwrapper.servers.sqlserver.SQLServerDBReaderFactory;

import java.sql.Connection;

public abstract class AbstractDBReaderFactory implements DBReaderFactory {

    @Override
    public abstract DBReader getReader(Connection conn, DatabaseConfig config) throws DBConnectionException;

    /**
     * Each call builds a new factory instance; the connection is passed on as given.
     */
    public static DBReader createReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        if (config == null) {
            throw new DBConnectionException("Database configuration cannot be null");
        }

        DBReaderFactory fac = null;
        // A null server type makes this enum switch throw NullPointerException instead of reaching
        // the default branch.
        switch (config.getServerType()) {
            case ORACLE:
                fac = new OracleDBReaderFactory();
                break;
            case SQLSERVER:
                fac = new SQLServerDBReaderFactory();
                break;
            case POSTGRESQL:
                fac = new PostgresqlDBReaderFactory();
                break;
            default:
                throw new DBConnectionException("Unknown server type: " + config.getServerType());
        }

        return fac.getReader(conn, config);
    }
}
