/*
 * Callback that receives each entry found by LdapConnection.searchPaged.
 */
package com.solbevo.computer.ldap;

public interface LdapSearchResultEntryVisitor {
    void visit(LdapSearchResultEntry entry);
}
