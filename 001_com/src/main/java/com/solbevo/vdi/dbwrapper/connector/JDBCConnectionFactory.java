package com.solbevo.vdi.dbwrapper.connector;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.sql.Connection;

/**
 * Interface for creating JDBC connections to different database types.
 */
public interface JDBCConnectionFactory {
    /**
     * Configure the factory with the specified database configuration.
     * 
     * @param config The database configuration
     */
    void configure(DatabaseConfig config);
    
    /**
     * Create a new JDBC connection.
     * 
     * @return A new connection
     * @throws DBConnectionException if the connection cannot be established
     */
    Connection getConnection() throws DBConnectionException;
}
