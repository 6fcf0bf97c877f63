package com.solbevo.vdi.dbwrapper;

import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;

/**
 * Static functions for SQL generation in the JDBC writer
 */
public final class WriterSqlUtil {

    /**
     * Static helpers only. Nothing here escapes column names or conditions, so callers pass fixed
     * identifiers.
     */
    private WriterSqlUtil() {}

    /**
     * Return the full table name in brackets, as used in SQL from config
     *
     * @param cfg Database config
     * @param name Base table name
     * @return Fully prefixed and bracketed table name
     */
    public static String fullTableName(DatabaseConfig cfg, String name) {
        // Bracketize all table names
        return "[" + cfg.getTablePrefix() + name + "]";
    }

    /**
     * Build INSERT statement based on connection configuration
     *
     * @param cfg DBConfig
     * @param table Table name
     * @param cols Columns in table
     * @param r Sql renderer
     * @return SQL string
     */
    public static String buildInsert(DatabaseConfig cfg,
            String table,
            String[] cols,
            AbstractRenderer r) {
        // Build query
        StringBuilder insert = new StringBuilder();
        // fullTableName gives the prefix plus name in square brackets: prefix "vdi_" and "event"
        // give [vdi_event].
        insert.append("INSERT INTO").append(" ").append(fullTableName(cfg, table)).append(" ");

        // Parameters
        StringBuilder colNames = new StringBuilder();
        StringBuilder values = new StringBuilder();
        boolean sep = false;
        // One placeholder per column, in the same order, so parameters must be bound in cols
        // order. An empty cols gives "() VALUES ()".
        for (String c : cols) {
            if (sep) {
                colNames.append(",");
                values.append(",");
            } else {
                sep = true;
            }
            colNames.append(c);
            values.append(r.renderPreparedParam(c));
        }
        insert.append("(")
                .append(colNames)
                .append(")")
                .append(" ")
                .append("VALUES")
                .append(" ")
                .append("(")
                .append(values)
                .append(")");
        // End
        if (r.useSemicolon()) {
            insert.append(";");
        }
        return insert.toString();
    }

    /**
     * Build CREATE TABLE statement based on DB type
     *
     * @param cfg DBConfig
     * @param name Table name
     * @param columns Columns in table
     * @param r SQL renderer
     * @return SQL statement to create new table
     */
    public static String buildCreateTable(DatabaseConfig cfg,
            String name,
            Column[] columns,
            AbstractRenderer r) {
        StringBuilder q = new StringBuilder();
        q.append("CREATE")
                .append(" ")
                .append("TABLE")
                .append(" ")
                .append(fullTableName(cfg, name))
                .append(" ")
                .append("(");
        boolean sep = false;
        // Columns are joined with ", ", and each type comes from the renderer.
        for (Column col : columns) {
            if (sep) {
                q.append(",").append(" ");
            } else {
                sep = true;
            }
            q.append(col.getName())
                    .append(" ")
                    .append(r.renderType(col));
        }
        q.append(")");
        if (r.useSemicolon()) {
            q.append(";");
        }
        return q.toString();
    }

    /**
     * Generates a delete query based on provided arguments
     *
     * @param cfg DBConfig
     * @param name Table name
     * @param condition Condition of the WHERE clause
     * @param r Sql renderer
     * @return Delete query
     */
    public static String buildDelete(DatabaseConfig cfg,
            String name,
            String condition,
            AbstractRenderer r) {
        StringBuilder sb = new StringBuilder();
        // The condition is appended verbatim and is required: an empty one leaves a bare WHERE.
        sb.append("DELETE FROM")
                .append(" ").append(fullTableName(cfg, name))
                .append(" ").append("WHERE")
                .append(" ").append(condition);
        if (r.useSemicolon()) {
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Builds a ‘Create Index’ statement for a specific table and attribute
     *
     * @param cfg DB config
     * @param table Table name
     * @param attr Attribute name
     * @param r Sql renderer
     * @return ‘Create Index’ query
     */
    public static String buildCreateIndex(DatabaseConfig cfg,
            String table,
            String attr,
            AbstractRenderer r) {
        StringBuilder create = new StringBuilder();
        String fullTableName = fullTableName(cfg, table);
        // The index name is built from unsigned hashes of the bracketed table name and the
        // attribute, so the same pair always gives the same name. A hash of -1 prints as
        // 4294967295. Distinct pairs can share a name because the hashes are 32-bit.
        int tableHash = fullTableName.hashCode();
        int attrHash = attr.hashCode();
        create.append("CREATE").append(" ").append("INDEX").append(" ")
                .append("IDX_").append(Integer.toUnsignedString(tableHash)).append("_").append(Integer.toUnsignedString(attrHash))
                .append(" ")
                .append("ON").append(" ").append(fullTableName).append("(").append(attr).append(")");
        if (r.useSemicolon()) {
            create.append(";");
        }
        return create.toString();
    }

    /**
     * Returns SQL query to add a column to a table
     *
     * @param cfg DB config
     * @param table Table name
     * @param column Column to add
     * @param r Sql renderer
     * @return String query
     */
    public static String buildAlterTableAddColumn(DatabaseConfig cfg,
            String table,
            Column column,
            AbstractRenderer r) {
        StringBuilder q = new StringBuilder();
        // Uses ADD without the COLUMN keyword, and the type comes from the renderer.
        q.append("ALTER")
                .append(" ")
                .append("TABLE")
                .append(" ")
                .append(fullTableName(cfg, table))
                .append(" ")
                .append("ADD")
                .append(" ")
                .append(column.getName())
                .append(" ")
                .append(r.renderType(column));
        if (r.useSemicolon()) {
            q.append(";");
        }
        return q.toString();
    }
}
