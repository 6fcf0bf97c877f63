/*
 * Declares paired start and stop calls for rekeying, taking no arguments.
 */
package com.solbevo.vdi.sso.service;

public interface KeyPairRefresh {
    void rekeyStart();
    void rekeyStop();
}
