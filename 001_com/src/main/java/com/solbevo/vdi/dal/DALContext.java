package com.solbevo.vdi.dal;

import javax.naming.ldap.LdapContext;

/**
 * The connection object stores work through: the LDAP context their entries are read from and
 * written to. The context belongs to whoever made it; the stores never close it.
 */
public class DALContext {

    private final LdapContext ldapContext;

    public DALContext(LdapContext ldapContext) {
        this.ldapContext = ldapContext;
    }

    public LdapContext getLdapContext() {
        return ldapContext;
    }
}
