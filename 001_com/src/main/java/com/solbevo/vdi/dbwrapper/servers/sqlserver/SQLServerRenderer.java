package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;

/**
 * Maps abstract column types to SQL Server type names and reports the dialect flags used while
 * building queries.
 */
public class SQLServerRenderer extends AbstractRenderer {

    /**
     * A single shared renderer is created eagerly, and the private constructor means only this
     * class can make more.
     */
    public static SQLServerRenderer instance = new SQLServerRenderer();

    private SQLServerRenderer() {

    }

    public static SQLServerRenderer getInstance() {
        return instance;
    }

    /**
     * For example, INTEGER renders as "INTEGER IDENTITY(1,1)PRIMARY KEY", an auto-increment key
     * starting at 1 that steps by 1.
     */
    @Override
    public String renderPrimaryKey(final Column.DataType type) {
        // SQL Server version IDENTITY(1,1)PRIMARY KEY is used
        return render(type) + " IDENTITY(1,1)PRIMARY KEY";
    }

    @Override
    public String render(final Column.DataType type) {

        if (Column.DataType.INTEGER.equals(type)) {
            return "INTEGER";
        }

        // Booleans are stored as TINYINT numbers.
        if (Column.DataType.BOOLEAN.equals(type)) {
            return "TINYINT";
        }

        if (Column.DataType.LONG.equals(type)) {
            return "BIGINT";
        }

        if (Column.DataType.DATE.equals(type)) {
            return "DATETIME";
        }

        if (Column.DataType.TEXT.equals(type)) {
            return "NVARCHAR(512)";
        }

        if (Column.DataType.TEXT_BLOB.equals(type)) {
            return "NVARCHAR(MAX)";
        }

        // Any type without a mapping, including null, yields null.
        return null;
    }

    @Override
    public boolean useSemicolon() {
        return true;
    }

    @Override
    public boolean isUpperCaseRequiredForQuery() {
        return false;
    }

}
