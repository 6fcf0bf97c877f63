package com.solbevo.vdi.events.server.forwarders.database;

/*
 * Data type IDs for the dynamic table definition
 */
public enum DataTypeRefs {
    /**
     * Each constant carries an explicit id, so ids do not depend on declaration order. Keep
     * existing ids unchanged.
     */
    STRING(0),
    INT(1),
    TIMESTAMP(2),
    BOOLEAN(3),
    BINARY_BLOB(4),
    STRING_BLOB(5);

    public int id;

    DataTypeRefs(int id) {
        this.id = id;
    }
}
