/*
 * Entry point that opens a connection per domain and builds create and modify requests for a given
 * DN.
 */
package com.solbevo.computer.ldap;

import com.jaldetro.directory.model.AdDomain;

public interface LdapClient {
    LdapConnection getConnection(AdDomain domain) throws LdapException;

    LdapCreateEntryRequest getCreateEntryRequest(String dn);

    LdapModifyEntryRequest getModifyEntryRequest(String dn);
}
