/*
 * Describes one table column by name and data type, with flags for primary key and index and an
 * optional index type. The constructors fix the name and type. Both flags default to false and,
 * like the index type, can be changed later through setters.
 */
package com.solbevo.vdi.dbwrapper.structure;

import java.util.Date;

public class Column {
    public enum DataType {
        INTEGER, LONG, TEXT, BOOLEAN, DATE, TEXT_BLOB;

        /**
         * Maps a Java class to a column type by identity comparison. Boolean maps to INTEGER, and
         * any class not listed, including null, yields null. TEXT_BLOB and BOOLEAN are never
         * returned here.
         */
        public static DataType valueFromClass(Class dataType) {
            if (String.class == dataType) return TEXT;
            if (Boolean.class == dataType) return INTEGER;
            if (Integer.class == dataType) return INTEGER;
            if (Long.class == dataType) return LONG;
            if (Date.class == dataType) return DATE;
            return null;
        }
    }

    private String name;
    private DataType type;
    private boolean indexed = false;
    private boolean primaryKey = false;
    /**
     * Null until setIndexType is called; no constructor sets it.
     */
    private IndexType indexType;

    public IndexType getIndexType() {
        return indexType;
    }

    public void setIndexType(IndexType indexType) {
        this.indexType = indexType;
    }

    public Column(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public Column(String name, DataType type, boolean isPrimaryKey) {
        this.name = name;
        this.type = type;
        this.primaryKey = isPrimaryKey;
    }

    public Column(String name, DataType type, boolean isPrimaryKey, boolean isIndexed) {
        this.name = name;
        this.type = type;
        this.primaryKey = isPrimaryKey;
        this.indexed = isIndexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
