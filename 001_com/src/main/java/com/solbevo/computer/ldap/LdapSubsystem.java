/*
 * Holds one UbidLdapClient created at class load and hands the same instance to every caller.
 */
package com.solbevo.computer.ldap;

import com.solbevo.computer.ldap.ubid.UbidLdapClient;

public class LdapSubsystem {
    private static final LdapClient ldapClient = new UbidLdapClient();

    public static LdapClient getLdapClient() {
        return ldapClient;
    }
}
