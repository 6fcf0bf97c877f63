package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReader;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;

import java.sql.Connection;

/**
 * The Class PostgresqlDBReader.
 */
public class PostgresqlDBReader extends AbstractDBReader {

    /**
     * Instantiates a new postgresql db reader.
     *
     * @param conn the conn
     * @param config the config
     * @throws DBConnectionException the DB connection exception
     */
    public PostgresqlDBReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    /**
     * Gets the renderer.
     *
     * @return the renderer
     */
    @Override
    public AbstractRenderer getRenderer() {
        return PostgresqlRenderer.getInstance();
    }

    /**
    * Returns whether the current entity exists or not.
    *
    * @param name : Entity name.
    * @param type : Entity type.
    *
    * @return true, if successful.
    *
    * @throws DBConnectionException : Throws an Exception.
    */
    @Override
    public boolean entityExists(String name, String type) throws DBConnectionException {
        // The type is upper-cased before the shared check, so "table" becomes "TABLE".
        return super.entityExists(name, type.toUpperCase());
    }

    /**
    * Returns table name with database prefix.
    *
    * @param name : Actual Table Name.
    *
    * @return : Prefixed Table Name.
    */
    @Override
    public String getFullTableName(String name) {
        // Enclose the name in double quotes.
        String fullTableName = "\"" + config.getTablePrefix() + name
            + "\"";
        // The quotes make PostgreSQL keep the name's case exactly. The prefix and name must
        // therefore match the stored case.
        return fullTableName;
    }

    /**
     * Returns the column name which is used to do the operations like alter.
     * Eg : Insert, update
     *
     * @param column The column for which column name needs to be returned
     *
     * @return columnName
     */
    @Override
    protected String getColumnName(Column column) {
        // PostgreSQL folds unquoted identifiers to lower case.
        return column.getName().toLowerCase();
    }

    /** {@inheritDoc} */
    @Override
    protected String getTableNameInDBSpecificCase(String table) {
        // This uses the base class's unquoted name, not the quoted override above.
        return super.getFullTableName(table);
    }

}
