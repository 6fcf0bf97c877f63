package com.solbevo.vdi.dbwrapper;

/**
 * Holds some of the global definitions that we use in the DBWrapper
 */
public class DBWrapperDefinitions {
    /**
     * Maximum string size supported by the database
     */
    public static final int MAX_STRING_SIZE = 512;

    /**
     * Maximum string blob size supported by the database
     */
    public static final int MAX_STRING_BLOB_SIZE = 1024000;

}
