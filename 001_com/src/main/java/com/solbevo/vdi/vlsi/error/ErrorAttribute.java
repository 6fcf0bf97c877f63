/*
 * Defines the keys that an ErrorAttributes map may hold.
 */
package com.solbevo.vdi.vlsi.error;

public enum ErrorAttribute {
    LDAP_EXCEPTION;
}
