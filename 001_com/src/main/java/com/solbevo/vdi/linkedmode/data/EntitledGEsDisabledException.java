package com.solbevo.vdi.linkedmode.data;

/**
 * The user is entitled to global entitlements, but none of them can be brokered: all are
 * disabled, out of scope or without pools.
 */
public class EntitledGEsDisabledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntitledGEsDisabledException() {
        super("All global entitlements of the user are disabled, out of scope or without pools");
    }
}
