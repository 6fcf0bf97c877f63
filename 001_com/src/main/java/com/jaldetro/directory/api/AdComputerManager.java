package com.jaldetro.directory.api;

import com.jaldetro.directory.model.AdDomain;
import com.solbevo.computer.ldap.LdapException;

/**
 * Computer account operations. Create, move, delete and reset return null on success and a failure
 * description otherwise. Success must therefore be tested as a null result, not as the absence of
 * an exception. LdapException can still be thrown, so callers handle both paths.
 * computerAccountExists alone answers with a boolean. Passwords are char[], so the caller can
 * overwrite them after the call.
 */
public interface AdComputerManager {

    /**
     * Result is null if computer account has been successfully created.
     * Otherwise details of failure are provided.
     * @param computerName
     * @param domain
     * @param orgUnit
     * @param username
     * @param password
     * @param description
     * @throws LdapException
     */
    String createComputerAccount(String computerName, AdDomain domain, String orgUnit, String username,
            char[] password, String description) throws LdapException;

    /**
     * Result is null if computer account has been successfully moved.
     * Otherwise details of failure are provided.
     * @param computerName
     * @param domain
     * @param orgUnit
     * @param targetOrgUnit
     * @throws LdapException
     */
    String moveComputerAccount(String computerName, AdDomain domain, String orgUnit,
            String targetOrgUnit) throws LdapException;

    /**
     * Result is null if computer account has been successfully deleted.
     * Otherwise details of failure are provided.
     * @param computerName
     * @param domain
     * @param orgUnit
     * @throws LdapException
     */
    String deleteComputerAccount(String computerName, AdDomain domain, String orgUnit) throws LdapException;

    /**
     * Result is null if computer account has been successfully reset.
     * Otherwise details of failure are provided.
     * @param computerName
     * @param domain
     * @param orgUnit
     * @param username
     * @param password
     * @throws LdapException
     */
    String resetComputerAccount(String computerName, AdDomain domain, String orgUnit, String username,
            char[] password) throws LdapException;

    /**
     * Returns true if the computer account exists.
     * @param computerName
     * @param domain
     * @param orgUnit
     * @param username
     * @throws LdapException
     */
    boolean computerAccountExists(String computerName, AdDomain domain, String orgUnit,
            String username) throws LdapException;
}
