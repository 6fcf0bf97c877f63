/*
 * Checked exception that the LDAP helpers throw when a directory read or write fails, with the
 * usual message and cause constructors.
 */
package com.solbevo.vdi.linkedmode.ldap;

public class LdapAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapAccessException() {
    }

    public LdapAccessException(String message) {
        super(message);
    }

    public LdapAccessException(Throwable cause) {
        super(cause);
    }

    public LdapAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
