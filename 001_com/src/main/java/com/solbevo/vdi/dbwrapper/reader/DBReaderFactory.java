/*
 * One-method factory that builds a DBReader for a connection and its config;
 * AbstractDBReaderFactory.createReader chooses the implementation by server type.
 */
package com.solbevo.vdi.dbwrapper.reader;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.sql.Connection;

public interface DBReaderFactory {
    public DBReader getReader(Connection conn, DatabaseConfig config) throws DBConnectionException;
}
