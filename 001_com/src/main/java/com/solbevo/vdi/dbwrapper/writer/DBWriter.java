/*
 * Defines the operations a database writer offers: schema changes, prepared insert, update and
 * delete statements, value binding, execution, and transaction control over one connection. In
 * AbstractDBWriter, prepared statements are bound with populatePreparedStatement and then run with
 * execute or executeAndGetIndex. Writes there stay pending until commit or rollback.
 */
package com.solbevo.vdi.dbwrapper.writer;

import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.structure.IndexType;

import java.sql.PreparedStatement;
import java.sql.Statement;

public interface DBWriter {
  public Statement getGeneralStatement();
  public void createTable(String name, Column[] columns) throws DBConnectionException;
  public void alterTableAddColumn(String table, Column column) throws DBConnectionException;
  public PreparedStatement prepareGeneralStatement(String statement) throws DBConnectionException;
  public PreparedStatement prepareDeleteFromTableStatement(String name, String condition) throws DBConnectionException;
  public void deleteFromTable(String name, String condition) throws DBConnectionException;
  public PreparedStatement prepareInsertStatement(String table, Column[] columns) throws DBConnectionException;
  public PreparedStatement prepareInsertStatement(String table, String[] columns) throws DBConnectionException;
  public PreparedStatement prepareUpdateStatement(String table, String name, String value) throws DBConnectionException;

  public void populatePreparedStatement(PreparedStatement stmt, Object[] values,
      int maxStringLen) throws DBConnectionException;

  public void dropTable(String name) throws DBConnectionException;
  public void dropView(String name) throws DBConnectionException;

  public void execute(PreparedStatement stmt) throws DBConnectionException;
  /**
   * In AbstractDBWriter the returned value is the first generated key, or -1 when there is none.
   */
  public int executeAndGetIndex(PreparedStatement stmt, String table,
      String primaryKey) throws DBConnectionException;
  
  public void commit() throws DBConnectionException;
  public void rollback() throws DBConnectionException;
  public void close() throws DBConnectionException;

  public String getFullTableName(String table);
  public void createIndex(String table, String attr, IndexType indexType) throws DBConnectionException;

  public AbstractRenderer getRenderer();
  /**
   * AbstractDBWriter leaves this method abstract, so each concrete subclass must provide it.
   */
  public PreparedStatement prepareDeleteStatementInBatches(String tableName, String condition, int batchSize) throws DBConnectionException;
}
