/*
 * Selects the JDBC connection factory matching a config's server type, configures it, and can open
 * a connection from it in one call; each call builds a fresh factory instance.
 */
package com.solbevo.vdi.dbwrapper.connector;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.servers.oracle.OracleJDBCConnectionFactory;
import com.solbevo.vdi.dbwrapper.servers.postgresql.PostgresqlJDBCConnectionFactory;
import com.solbevo.vdi.dbwrapper.servers.sqlserver.SQLServerJDBCConnectionFactory;

import java.sql.Connection;

public abstract class JDBCConnector {

    /**
     * Gets a new JDBC connection to the specified database
     *
     * @param dbConfig - Configuration object for the target database
     * @return a connection to the target database
     */
    public static Connection getConnection(DatabaseConfig dbConfig) throws DBConnectionException {
        JDBCConnectionFactory fac = getConnectionFactory(dbConfig);
        return fac.getConnection();
    }

    /**
     * Rejects a null config with DBConnectionException; a null server type instead makes the enum
     * switch throw NullPointerException, and an unlisted type reaches the default branch.
     */
    public static JDBCConnectionFactory getConnectionFactory(DatabaseConfig dbConfig) throws DBConnectionException {
        if (dbConfig == null) {
            throw new DBConnectionException("Database configuration cannot be null");
        }

        JDBCConnectionFactory fac = null;
        switch (dbConfig.getServerType()) {
            case ORACLE:
                fac = new OracleJDBCConnectionFactory();
                break;

            case SQLSERVER:
                fac = new SQLServerJDBCConnectionFactory();
                break;

            case POSTGRESQL:
                fac = new PostgresqlJDBCConnectionFactory();
                break;

            default:
                throw new DBConnectionException("Unknown server type: " + dbConfig.getServerType());
        }

        // configure runs before the factory is returned, so callers can call getConnection on it
        // at once.
        fac.configure(dbConfig);
        return fac;
    }
}
