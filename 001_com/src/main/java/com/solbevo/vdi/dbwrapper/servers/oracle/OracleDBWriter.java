package com.solbevo.vdi.dbwrapper.servers.oracle;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.structure.IndexType;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriter;
import com.solbevo.vdi.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Class OracleDBWriter.
 */
public class OracleDBWriter extends AbstractDBWriter {

    /** The log. */
    private static final Logger log =
        Logger.getLogger(OracleDBWriter.class);

    /**
     * Instantiates a new oracle db writer.
     *
     * @param conn the conn
     * @param config the config
     * @throws DBConnectionException the DB connection exception
     */
    public OracleDBWriter(Connection conn, DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    /**
     * To get Full Name of database tables.
     *
     * @param name view/table name
     * @return tableName (with Full name).
     */
    @Override
    public String getFullTableName(String name) {
        // Unlike the PostgreSQL writer, the name is not quoted, so Oracle folds it to upper case.
        return config.getTablePrefix() + name;
    }

    /**
     * This method is used to Create Sequence for Primary Key.
     *
     * @param name the name
     * @throws DBConnectionException the DB connection exception
     */
    public void createPKSequence(String name) throws DBConnectionException {
        StringBuilder sequence = new StringBuilder();
        sequence.append("CREATE").append(" ");
        sequence.append("SEQUENCE").append(" ");
        // The sequence is named prefix + table + "_sq". createPKTrigger and dropTable rebuild the
        // same name, so all three must stay in step.
        sequence.append(getFullTableName(name + "_sq")).append(" ");
        // The sequence has no upper limit and hands out 1, 2, 3 and so on.
        sequence.append("start with 1 increment by 1 nomaxvalue");
        try {
            generalStatement.execute(sequence.toString());
        }
        catch (SQLException e) {
            throw new DBConnectionException(e);
        }
    }

    /**
     * This method is used to Create a trigger for the created Sequence.
     *
     * @param table the table
     * @param column the column
     * @throws DBConnectionException the DB connection exception
     */
    public void createPKTrigger(String table, String column) throws DBConnectionException {
        // The trigger fills the key column from the table's sequence on every insert. The sequence
        // must already exist, and createTable creates it before this call.
        StringBuilder trigger = new StringBuilder();
        trigger.append("CREATE").append(" ");
        trigger.append("TRIGGER").append(" ");
        trigger.append(getFullTableName(table + "_tr")).append(" ");
        trigger.append("BEFORE INSERT ON").append(" ");
        trigger.append(getFullTableName(table)).append(" ");
        trigger.append("for each row").append(" ");
        trigger.append("BEGIN").append(" ");
        trigger.append("SELECT").append(" ");
        trigger.append(getFullTableName(table + "_sq")).append(".");
        trigger.append("nextval").append(" ").append("INTO").append(" ");
        // :new.<column> refers to the row being inserted. The column name is used as given.
        trigger.append(":").append("new").append(".").append(column).append(" ");
        trigger.append("FROM").append(" ").append("dual");
        trigger.append(";").append(" ");
        trigger.append("end").append(";");
        try {
            generalStatement.execute(trigger.toString());
        }
        catch (SQLException e) {
            throw new DBConnectionException(e);
        }
    }

    /**
     * Executes the statement and returns the maximum value of the primary key column of the given table.
     *
     * @param statement - Prepared Statement to execute
     * @param table - name of the table
     * @param primaryKey - primary_ key of the table
     * @return auto incremented value (max)
     * @throws DBConnectionException throws exception while executing the query
     */
    @Override
    public int executeAndGetIndex(PreparedStatement statement, String table, String primaryKey)
        throws DBConnectionException {
        // Stays -1 only if the MAX query returns no row.
        int autoIncValue = -1;
        try {
            statement.execute();
            String tableName = getFullTableName(table);

            // The key is assigned by the trigger, so it is read back as the largest value in the
            // column rather than from the statement. MAX over an empty table is NULL, which getInt
            // reads as 0.
            ResultSet rs =
                generalStatement.executeQuery("SELECT MAX(" + primaryKey + ") FROM " + tableName);
            if (rs.next()) {
                autoIncValue = rs.getInt(1);
            }
            return autoIncValue;
        }
        catch (SQLException e) {
            throw new DBConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Populate prepared statement.
     *
     * @param statement the statement
     * @param values the values
     * @param maxStringLen the maximum String length
     * @throws DBConnectionException the DB connection exception
     */
    @Override
    public void populatePreparedStatement(PreparedStatement statement, Object[] values, int maxStringLen)
        throws DBConnectionException {
        try {
            // Earlier bindings are cleared so that a reused statement carries no value over from a
            // previous row.
            statement.clearParameters();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    // JDBC parameters are 1-based, so values[0] binds to parameter 1.
                    populatePreparedStatementAttr(statement, i + 1, values[i], maxStringLen);
                }
                else {
                    // setting null for param i+1
                    statement.setNull(i + 1, java.sql.Types.NULL);
                }
            }
        }
        catch (SQLException e) {
            throw new DBConnectionException("Could not populate prepared statement: " + e.getMessage(), e);
        }
    }

    /**
     * Drop table.
     *
     * @param name the name
     * @throws DBConnectionException the DB connection exception
     */
    @Override
    public void dropTable(String name) throws DBConnectionException {

        // Oracle drops a table's triggers with it. The sequence is a separate object and needs its
        // own drop, which runs only if the table drop succeeded.
        super.dropTable(name);

        String seqDrop = "DROP SEQUENCE " + getFullTableName(name) + "_sq";
        try {
            generalStatement.execute(seqDrop);
        }
        catch (SQLException e) {
            // ORA-02289 (sequence does not exist): a table created without a primary-key column has
            // no sequence to drop.
            if (e.getErrorCode() != 2289) {
                throw new DBConnectionException(e);
            }
        }
    }

    /**
     * Creates the table.
     *
     * @param name the name
     * @param columns the columns
     * @throws DBConnectionException the DB connection exception
     */
    @Override
    public void createTable(String name, Column[] columns) throws DBConnectionException {
        super.createTable(name, columns);
        // Only the first primary-key column gets a sequence and trigger, because the loop stops
        // there. A table with no key column gets neither.
        for (Column col : columns) {
            if (col.isPrimaryKey()) {
                createPKSequence(name);
                createPKTrigger(name, col.getName());
                break;
            }
        }

    }

    /**
     * Return the renderer depending on the DBMS.
     *
     * @return abstract renderer
     */
    @Override
    public AbstractRenderer getRenderer() {
        return OracleRenderer.getInstance();
    }

    /**
    * This method prepares the column name to be used in the index.
    *
    * @param attr      column name
    * @param create    StringBuilder to which the column name must be appended
    * @param indexType the index type
    */
    @Override
    protected void indexedColumn(String attr, StringBuilder create, IndexType indexType) {
        // A function index wraps the column, so "name" becomes UPPER(name) and matches upper-cased
        // lookups.
        if (IndexType.Function.equals(indexType)) {
            create.append("UPPER");
            create.append("(");
            create.append(attr);
            create.append(")");
        } else {
            create.append(attr);
        }
    }

    /**
     * Prepares DELETE statement to delete records in batches.
     *
     * @param table        table name
     * @param condition   filter condition query
     * @param recordsCount batch size
     * @return prepared statement
     * @throws DBConnectionException if unable to prepare the delete statement
     */
    @Override
    public PreparedStatement prepareDeleteStatementInBatches(String table, String condition, int recordsCount)
        throws DBConnectionException {
        StringBuilder query = new StringBuilder();
        // The batch is capped with the ROWNUM pseudo-column. The condition is inserted as raw SQL,
        // so it must be a complete predicate.
        query.append("DELETE FROM").append(" ")
            .append(getFullTableName(table)).append(" ")
            .append("WHERE").append(" ")
            .append(condition).append(" ")
            .append("AND").append(" ")
            .append(AbstractRenderer.ROWNUM).append(" ")
            .append("<=").append(" ")
            .append(recordsCount);
        try {
            PreparedStatement stmt = conn.prepareStatement(query.toString());
            // The configured timeout applies to each execution of the batch statement.
            stmt.setQueryTimeout(config.getQueryTimeOut());
            return stmt;
        } catch (SQLException e) {
            throw new DBConnectionException(e);
        }
    }
}
