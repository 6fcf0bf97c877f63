/*
 * Creates a DBWriter bound to a given JDBC connection and database configuration.
 */
package com.solbevo.vdi.dbwrapper.writer;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.sql.Connection;

public interface DBWriterFactory {
  public DBWriter getWriter(Connection conn, DatabaseConfig config) throws DBConnectionException;
}
