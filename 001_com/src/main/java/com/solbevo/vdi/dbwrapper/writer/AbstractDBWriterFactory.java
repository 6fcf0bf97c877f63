/*
 * Chooses the factory that matches the configured server type (Oracle, SQL Server or PostgreSQL)
 * and asks it for a writer bound to the given connection. A null configuration or any other server
 * type is rejected with a DBConnectionException.
 */
package com.solbevo.vdi.dbwrapper.writer;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.servers.oracle.OracleDBWriterFactory;
import com.solbevo.vdi.dbwrapper.servers.postgresql.PostgresqlDBWriterFactory;
import com.solbevo.vdi.dbwrapper.servers.sqlserver.SQLServerDBWriterFactory;

import java.sql.Connection;

public abstract class AbstractDBWriterFactory implements DBWriterFactory {

  @Override
  public abstract DBWriter getWriter(Connection conn, DatabaseConfig config)
      throws DBConnectionException;
  
  public static DBWriter createWriter(Connection conn, DatabaseConfig config) throws DBConnectionException {
    if (config == null) {
      throw new DBConnectionException("Database configuration cannot be null");
    }
    
    DBWriterFactory fac = null;
    switch (config.getServerType()) {
    case ORACLE:
      fac = new OracleDBWriterFactory();
      break;
    case SQLSERVER:
      fac = new SQLServerDBWriterFactory();
      break;
    case POSTGRESQL:
      fac = new PostgresqlDBWriterFactory();
      break;
    default:
      throw new DBConnectionException("Unknown server type: " + config.getServerType());
    }
    
    // The chosen factory gets both the connection and the configuration, so the writer it returns
    // can use the table prefix and timeout.
    return fac.getWriter(conn, config);
  }
}
