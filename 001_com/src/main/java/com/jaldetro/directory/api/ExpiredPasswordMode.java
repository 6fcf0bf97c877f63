package com.jaldetro.directory.api;

/**
 * How authentication treats a user whose password must be changed.
 */
public enum ExpiredPasswordMode {
    /** Fail with PasswordExpiredException. */
    FAIL,
    /** Accept the user, so the password can be changed. */
    ALLOW
}
