package com.solbevo.vdi.provider.api.model;

/**
 * The raw string stays behind this interface and is produced only by reveal().
 */
public interface Secret {
    /**
     * Returns the secret value.
     */
    String reveal();
}
