package com.solbevo.vdi.dbwrapper.iwa;

/**
 * Interface for checking database connection status.
 */
public interface NativeConnectionCheck {
    /**
     * Check if the database connection is still valid.
     * 
     * @return true if connection is valid, false otherwise
     */
    boolean checkConnection();
}
