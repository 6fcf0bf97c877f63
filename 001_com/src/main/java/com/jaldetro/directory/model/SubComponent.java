package com.jaldetro.directory.model;

/**
 * The component whose error code explains an account failure.
 */
public enum SubComponent {
    NONE,
    KRB5_JAVA,
    KRB5_NATIVE,
    UBID_LDAP
}
