package com.solbevo.vdi.dbwrapper;

/**
 * Provide handlers for DBConnection state changes
 */
public interface DBConnectionStateListener {
    /**
     * Called when the DBConnection status changes to a new state
     * @param state - The new connection state
     */
    public void stateChanged(DBConnection.ConnectionState state);

    /**
     * Called when the DBConnection status changes to a new state
     * @param state - The new connection state
     * @param arg - A string that is related to the current state
     *    (usually an error message)
     */
    public void stateChanged(DBConnection.ConnectionState state, String arg);

    /**
     * Called when the databaseConfig has been set
     * @param config - The DatabaseConfig value associated with the
     *    DBConnection
     */
    public void configSet(DatabaseConfig config);
}
