package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.dbwrapper.DBWrapperDefinitions;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;

/**
 * The Class PostgresqlRenderer.
 */
public class PostgresqlRenderer extends AbstractRenderer {

    /** The instance. */
    public static PostgresqlRenderer instance = new PostgresqlRenderer();

    /**
     * Instantiates a new postgresql renderer.
     */
    private PostgresqlRenderer() {
    }

    /**
     * Gets the single instance of PostgresqlRenderer.
     *
     * @return single instance of PostgresqlRenderer
     */
    public static PostgresqlRenderer getInstance() {
        // The shared instance is created once, when the class loads.
        return instance;
    }

    private static final String INTEGER = "integer";

    private static final String SMALLINT = "smallint";

    private static final String BIGINT = "bigint";

    private static final String TIMESTAMP = "timestamp";

    private static final String VARCHAR = "varchar";

    private static final String TEXT = "text";

    /**
     * Gets the data type.
     *
     * @param type the type
     * @return the data type
     */
    @Override
    public String render(Column.DataType type) {
        switch (type) {
            case INTEGER:
                return INTEGER;
            case BOOLEAN:
                // BOOLEAN is stored as smallint, as in the Oracle renderer.
                return SMALLINT;
            case LONG:
                return BIGINT;
            case DATE:
                return TIMESTAMP;
            case TEXT:
                // TEXT gives "varchar(512)".
                return new StringBuilder(VARCHAR)
                    .append("(")
                    .append(DBWrapperDefinitions.MAX_STRING_SIZE)
                    .append(")")
                    .toString();
            case TEXT_BLOB:
                // TEXT_BLOB uses unbounded text.
                return TEXT;
            default:
                // Unmapped types render as null.
                return null;
        }
    }

    /**
     * Render primary key.
     *
     * @param type the type
     * @return the string
     */
    @Override
    public String renderPrimaryKey(Column.DataType type) {
        // serial makes PostgreSQL create the key's sequence and default itself, so no trigger is
        // needed. It is a 4-byte integer.
        return "serial primary key";
    }

    /**
     * Gets the value for putting after each statement.
     *
     * @return the value for putting after each statement
     */
    @Override
    public boolean useSemicolon() {
        // Every generated statement ends with a semicolon.
        return true;
    }

    /**
     * Object names have to be converted to upper case when used in a query.
     *
     * @return true, if is upper case required for query
     */
    @Override
    public boolean isUpperCaseRequiredForQuery() {
        // Object names are upper-cased when used in queries.
        return true;
    }

}
