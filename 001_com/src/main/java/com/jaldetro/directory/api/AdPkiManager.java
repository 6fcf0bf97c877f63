package com.jaldetro.directory.api;

/**
 * Access to the certificate authorities of the domains.
 */
public interface AdPkiManager {
}
