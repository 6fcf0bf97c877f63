/*
 * Builds SQL text for table, index, insert, update, delete and drop operations and runs it over
 * one JDBC connection. Dialect details come from the renderer a subclass returns from
 * getRenderer(). Every table name this class puts into SQL goes through getFullTableName, which
 * adds the configured prefix and square brackets. DDL and immediate deletes run on the shared
 * generalStatement created in the constructor, while insert, update and general statements are
 * returned as PreparedStatements with the configured query timeout. Callers fill those with
 * populatePreparedStatement and run them with execute or executeAndGetIndex. They must then call
 * commit or rollback, because the constructor turns auto-commit off.
 */
package com.solbevo.vdi.dbwrapper.writer;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.structure.IndexType;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractDBWriter implements DBWriter {

  private static final Logger log = Logger.getLogger(AbstractDBWriter.class);
  
  protected Connection conn;
  protected DatabaseConfig config;
  /**
   * Created once per writer and reused for every non-prepared statement this class runs; close()
   * closes it.
   */
  protected Statement generalStatement;

  public AbstractDBWriter(Connection conn, DatabaseConfig config)
      throws DBConnectionException {
    this.conn = conn;
    this.config = config;
    // With a null connection no statement is created, so generalStatement and conn stay null.
    if (conn != null) {
      try {
        generalStatement = conn.createStatement();
        // With auto-commit off, nothing written through this connection is made permanent until
        // commit() is called.
        conn.setAutoCommit(false);
      } catch (SQLException e) {
        throw new DBConnectionException(
            "Could not create database writer statement: " + e.getMessage(), e);
      }
    }
  }
  
  @Override
  public Statement getGeneralStatement() {
    return generalStatement;
  }

  @Override
  public String getFullTableName(String name) {
    // Example: with table prefix "evt_" and name "log" this returns "[evt_log]".
    return "[" + this.config.getTablePrefix() + name + "]";
  }

  @Override
  public abstract AbstractRenderer getRenderer();

  @Override
  public void createTable(String name, Column[] columns) throws DBConnectionException {

    // Indexed columns are collected during the column loop and indexed only after the CREATE TABLE
    // has run, since an index needs the table to exist.
    List<Column> indexedCols = new LinkedList<Column>();
    AbstractRenderer renderer = getRenderer();

    StringBuilder query = new StringBuilder();
    query.append("CREATE");
    query.append(" ");
    query.append("TABLE");
    query.append(" ");
    query.append(this.getFullTableName(name));
    query.append(" ");
    query.append("(");
    // The separator flag puts ", " before every column but the first. Columns {id, msg} give
    // "CREATE TABLE [p_t] (id <type>, msg <type>)". An empty array gives "()".
    boolean separator = false;
    for (Column col : columns) {
      if (col.isIndexed()) {
        indexedCols.add(col);
      }
      if (separator) {
        query.append(",");
        query.append(" ");
      } else {
        separator = true;
      }

      query.append(col.getName());
      query.append(" ");
      query.append(renderer.renderType(col));
    }
    query.append(")");

    if (renderer.useSemicolon()) {
      query.append(";");
    }

    try {
      String theQuery = query.toString();
      if (log.isTraceEnabled()) {
        log.trace("createTable: Calling execute with query: " + theQuery);
      }
      generalStatement.execute(theQuery);

      for (Column col : indexedCols) {
        this.createIndex(name, col.getName(), col.getIndexType());
      }

    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }

  /**
   * type is inserted verbatim between DROP and the bracketed table name, for example "DROP VIEW
   * [p_v]". The two callers below pass "VIEW" or "TABLE".
   */
  public void drop(String name, String type) throws DBConnectionException {
    AbstractRenderer renderer = getRenderer();
    StringBuilder query = new StringBuilder();
    query.append("DROP");
    query.append(" ");
    query.append(type);
    query.append(" ");
    query.append(this.getFullTableName(name));
    if (renderer.useSemicolon()) {
      query.append(";");
    }
    try {
      generalStatement.execute(query.toString());
    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage());
    }
  }

  @Override
  public void dropView(String name) throws DBConnectionException {
    this.drop(name, "VIEW");
  }

  @Override
  public void dropTable(String name) throws DBConnectionException {
    this.drop(name, "TABLE");
  }

  @Override
  public PreparedStatement prepareInsertStatement(String table, Column[] columns)
      throws DBConnectionException {

    // Copies the column names in array order, so parameter positions in the prepared INSERT match
    // the order of the Column array.
    String[] colNames = new String[columns.length];
    int index = 0;
    for (Column c : columns) {
      colNames[index] = c.getName();
      ++index;
    }

    return this.prepareInsertStatement(table, colNames);
  }

  @Override
  public PreparedStatement prepareInsertStatement(String table, String[] columns)
      throws DBConnectionException {

    AbstractRenderer renderer = getRenderer();
    StringBuilder insertStatement = new StringBuilder();
    insertStatement.append("INSERT INTO");
    insertStatement.append(" ");
    insertStatement.append(this.getFullTableName(table));
    insertStatement.append(" ");
    StringBuilder columnNames = new StringBuilder();
    StringBuilder values = new StringBuilder();
    // Column names and renderer placeholders are built in parallel with matching commas. For
    // columns {a, b} the result is "INSERT INTO [p_t] (a,b) VALUES (<param a>,<param b>)".
    boolean separator = false;
    for (String column : columns) {
      if (separator) {
        columnNames.append(",");
        values.append(",");
      } else {
        separator = true;
      }
      columnNames.append(column);
      values.append(renderer.renderPreparedParam(column));
    }
    insertStatement.append("(");
    insertStatement.append(columnNames);
    insertStatement.append(")");
    insertStatement.append(" ");
    insertStatement.append("VALUES");
    insertStatement.append(" ");
    insertStatement.append("(");
    insertStatement.append(values);
    insertStatement.append(")");

    if (renderer.useSemicolon()) {
      insertStatement.append(";");
    }

    try {
      // RETURN_GENERATED_KEYS is requested so that executeAndGetIndex can read the generated key
      // after running this statement.
      PreparedStatement stmt = conn.prepareStatement(insertStatement.toString(),
          Statement.RETURN_GENERATED_KEYS);
      try {
        stmt.setQueryTimeout(config.getQueryTimeOut());
        return stmt;
      } catch (SQLException e) {
        // If setting the timeout fails, the statement is closed before rethrowing, so a
        // half-configured statement is never handed out.
        stmt.close();
        throw e;
      }
    } catch (SQLException e) {
      throw new DBConnectionException("Unable to generate event insertion statements: " + e);
    }

  }

  @Override
  public PreparedStatement prepareUpdateStatement(String table, String name, String value)
      throws DBConnectionException {

    // value is the column being set and name is the column matched in WHERE. For name "id" and
    // value "state" this builds "UPDATE [p_t] SET state=<param> WHERE id=<param> ". Parameter 1 is
    // the new value and parameter 2 is the key.
    AbstractRenderer renderer = getRenderer();
    StringBuilder updateStatement = new StringBuilder();
    updateStatement.append("UPDATE");
    updateStatement.append(" ");
    updateStatement.append(this.getFullTableName(table));
    updateStatement.append(" ");
    updateStatement.append("SET");
    updateStatement.append(" ");
    updateStatement.append(value);
    updateStatement.append("=");
    updateStatement.append(renderer.renderPreparedParam(value));
    updateStatement.append(" ");
    updateStatement.append("WHERE");
    updateStatement.append(" ");
    updateStatement.append(name);
    updateStatement.append("=");
    updateStatement.append(renderer.renderPreparedParam(name));
    updateStatement.append(" ");

    if (renderer.useSemicolon()) {
      updateStatement.append(";");
    }

    try {
      PreparedStatement stmt = conn.prepareStatement(updateStatement.toString());
      try {
        stmt.setQueryTimeout(config.getQueryTimeOut());
        return stmt;
      } catch (SQLException e) {
        stmt.close();
        throw e;
      }
    } catch (SQLException e) {
      throw new DBConnectionException("Unable to update table : " + table, e);
    }

  }

  /**
   * Binds one non-null value at 1-based position i according to its Java type. A null value would
   * fail at value.getClass(), which is why populatePreparedStatement handles nulls before calling
   * this.
   */
  public void populatePreparedStatementAttr(PreparedStatement stmt, int i, Object value,
      int maxStringLen) throws DBConnectionException {

    try {
      if (value instanceof Boolean) {
        // Booleans are stored as the integers 1 and 0.
        stmt.setInt(i, ((Boolean) value) ? 1 : 0);
      } else if (value instanceof String) {
        String valAsString = (String) value;
        // Strings longer than maxStringLen are cut. With maxStringLen 5, "abcdefgh" is bound as
        // "abcde". maxStringLen must not be negative, because substring(0, n) throws for negative
        // n.
        if (valAsString.length() > maxStringLen) {
          valAsString = valAsString.substring(0, maxStringLen);
        }
        stmt.setString(i, valAsString);
      } else if (value instanceof Integer) {
        stmt.setInt(i, ((Integer) value));
      } else if (value instanceof Long) {
        stmt.setLong(i, ((Long) value));
      } else if (value instanceof Date) {
        // Any java.util.Date, including its subclasses, is bound as a Timestamp with the same
        // millisecond value.
        stmt.setTimestamp(i, new Timestamp(((Date) value).getTime()));
      } else {
        // Types not matched above, such as Double or Short, are rejected rather than bound.
        throw new DBConnectionException("Cannot add provided Object type to prepared statement: "
            + value.getClass().getCanonicalName());
      }
    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }

  @Override
  public void populatePreparedStatement(PreparedStatement stmt, Object[] values, int maxStringLen)
      throws DBConnectionException {
    try {
      // Clearing first stops values from a previous row staying bound when the same statement is
      // reused.
      stmt.clearParameters();
      ParameterMetaData pmd = stmt.getParameterMetaData();
      for (int i = 0; i < values.length; ++i) {
        if (values[i] == null) {
          // The SQL type needed for setNull is taken from the statement's parameter metadata,
          // because a null carries no Java type. JDBC positions are 1-based, so array index 0
          // binds parameter 1.
          stmt.setNull(i + 1, pmd.getParameterType(i + 1));
        } else {
          populatePreparedStatementAttr(stmt, i + 1, values[i], maxStringLen);
        }
      }
    } catch (SQLException e) {
      throw new DBConnectionException("Could not populate prepared statement: " + e.getMessage(), e);
    }
  }

  @Override
  public int executeAndGetIndex(PreparedStatement stmt, String table, String primaryKey)
      throws DBConnectionException {

    // Stays -1 when the driver returns no generated-key row.
    int autoIncValue = -1;
    try {
      stmt.execute();

      ResultSet rs = stmt.getGeneratedKeys();

      if (rs.next()) {
        // Only the first column of the first generated-key row is read. The table and primaryKey
        // arguments are not used here.
        autoIncValue = rs.getInt(1);
      }

    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage(), e);
    }

    return autoIncValue;
  }

  @Override
  public void execute(PreparedStatement stmt) throws DBConnectionException {

    try {

      // executeUpdate is used because these statements change rows and return no result set. The
      // change still needs commit().
      stmt.executeUpdate();

    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage());
    }
  }

  @Override
  public void commit() throws DBConnectionException {

    try {
      conn.commit();
    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }

  @Override
  public void rollback() throws DBConnectionException {
    try {
      conn.rollback();
    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }

  @Override
  public PreparedStatement prepareDeleteFromTableStatement(String name, String condition) throws DBConnectionException {
    // Uses the same DELETE text as deleteFromTable but returns it prepared, with the configured
    // timeout, instead of running it at once.
    return this.prepareGeneralStatement(this.deleteFromTableStatement(name, condition));
  }

  @Override
  public PreparedStatement prepareGeneralStatement(String statement) throws DBConnectionException {
    try {
      PreparedStatement stmt = conn.prepareStatement(statement);
      try {
        stmt.setQueryTimeout(config.getQueryTimeOut());
        return stmt;
      } catch (SQLException e) {
        stmt.close();
        throw e;
      }
    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }

  @Override
  public void deleteFromTable(String name, String condition) throws DBConnectionException {
    String statement = this.deleteFromTableStatement(name, condition);
    try {
      // Runs at once on the shared statement. Like every write here, it is not permanent until
      // commit().
      generalStatement.execute(statement);

    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage());
    }
  }

  public String deleteFromTableStatement(String name, String condition) {
    AbstractRenderer renderer = getRenderer();
    StringBuilder deleteStatement = new StringBuilder();
    deleteStatement.append("DELETE FROM");
    deleteStatement.append(" ");
    deleteStatement.append(this.getFullTableName(name));
    deleteStatement.append(" ");
    deleteStatement.append("WHERE");
    deleteStatement.append(" ");
    // condition is inserted verbatim after WHERE, so it must already be valid SQL for the target
    // server.
    deleteStatement.append(condition);
    if (renderer.useSemicolon()) {
      deleteStatement.append(";");

    }
    return deleteStatement.toString();

  }

  @Override
  public void close() throws DBConnectionException {
    try {
      generalStatement.close();
    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage());
    }
  }

  // ---------- Indexing ----------

  @Override
  public void createIndex(String table, String attr, IndexType indexType) throws DBConnectionException {
    AbstractRenderer renderer = getRenderer();
    StringBuilder create = new StringBuilder();

    create.append("CREATE");
    create.append(" ");
    create.append("INDEX");
    create.append(" ");
    // Index name is built from the hashes of the table and column names
    create.append("IDX_");
    // The index name is "IDX_" followed by the unsigned hashes of the bracketed full table name
    // and the column name. Unsigned formatting keeps a '-' out of the name, so a hash of -1 is
    // written as "4294967295".
    create.append(Integer.toUnsignedString(this.getFullTableName(table).hashCode()));
    create.append("_");
    create.append(Integer.toUnsignedString(attr.hashCode()));

    create.append(" ");
    create.append("ON");
    create.append(" ");
    create.append(this.getFullTableName(table));
    create.append("(");
    // Column rendering goes through an overridable hook so that subclasses can add syntax for the
    // given IndexType.
    this.indexedColumn(attr, create, indexType);
    create.append(")");

    if (renderer.useSemicolon()) {
      create.append(";");
    }

    try {

      String theQuery = create.toString();
      if (log.isTraceEnabled()) {
        log.trace("createIndex: Calling execute with query: " + theQuery);
      }
      generalStatement.execute(theQuery);

    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }

  }

  /**
   * The base version writes only the column name and does not read indexType.
   */
  protected void indexedColumn(String attr, StringBuilder create, IndexType indexType) {
    create.append(attr);
  }

  @Override
  public void alterTableAddColumn(String table, Column column) throws DBConnectionException {
    AbstractRenderer renderer = getRenderer();
    StringBuilder query = new StringBuilder();
    // Builds "ALTER TABLE [p_t] ADD <name> <type>", where the type text comes from the renderer
    // just as in createTable.
    query.append("ALTER");
    query.append(" ");
    query.append("TABLE");
    query.append(" ");
    query.append(this.getFullTableName(table));
    query.append(" ");
    query.append("ADD");
    query.append(" ");
    query.append(column.getName());
    query.append(" ");
    query.append(renderer.renderType(column));
    if (renderer.useSemicolon()) {
      query.append(";");
    }
    try {
      String theQuery = query.toString();
      if (log.isTraceEnabled()) {
        log.trace("alterTable: Calling execute with query: " + theQuery);
      }
      generalStatement.execute(theQuery);
    } catch (SQLException e) {
      throw new DBConnectionException(e);
    }
  }
}
