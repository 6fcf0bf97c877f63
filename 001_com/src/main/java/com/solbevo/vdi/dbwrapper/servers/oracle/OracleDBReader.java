package com.solbevo.vdi.dbwrapper.servers.oracle;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReader;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Class OracleDBReader.
 */
public class OracleDBReader extends AbstractDBReader {

    /**
     * Instantiates a new oracle db reader.
     *
     * @param conn the conn
     * @param config the config
     * @throws DBConnectionException the DB connection exception
     */
    public OracleDBReader(Connection conn, DatabaseConfig config) throws DBConnectionException {
        super(conn, config);
    }

    /** {@inheritDoc} */
    @Override
    public boolean tableExists(String tableName) throws DBConnectionException {
        return checkExists(tableName, "table");
    }

    /** {@inheritDoc} */
    @Override
    public boolean viewExists(String viewName) throws DBConnectionException {
        return checkExists(viewName, "view");
    }

    /**
    * This method will be used for Oracle database to see if object(table/view) already exist.
    *
    * @param name object name string
    * @param type type of Object (table or view)
    * @return true if object exists else false
    * @throws DBConnectionException exception throws while searching for table
    */
    protected boolean checkExists(String name, String type) throws DBConnectionException {

        // Callers pass the bare name and the configured prefix is added here. For example, prefix
        // "ab_" and name "users" give "ab_users".
        String fullName = config.getTablePrefix() + name;

        // The type is spliced into the SQL text. "table" queries all_tables by table_name, and
        // "view" queries all_views by view_name. Only the object name is bound as a parameter.
        try (PreparedStatement ps = generalStatement.getConnection().prepareStatement(
                    "select count(" + type + "_name) from all_" + type + "s where " + type + "_name = ? "
                    + "and owner = sys_context('USERENV', 'CURRENT_SCHEMA') ")) {
            // Upper-cased because Oracle stores unquoted identifiers in upper case in its catalog
            // views.
            ps.setString(1, fullName.toUpperCase());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // The column label must match the count expression built in the query above.
                return 0 != rs.getInt("count(" + type + "_name)");
            } else {
                return false;
            }
        }
        catch (SQLException e) {
            throw new DBConnectionException("Error testing for " + type + ": " + fullName);
        }
    }

    /** {@inheritDoc} */
    @Override
    public AbstractRenderer getRenderer() {
        return OracleRenderer.getInstance();
    }

}
