package com.jaldetro.directory.model;

/**
 * The kinds of account a domain is configured with: service accounts for reading the directory,
 * domain join accounts for computer accounts, and enrollment accounts for certificates.
 */
public enum AccountType {
    SVC,
    JOIN,
    ENROLL
}
