package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories.SimpleLDAPObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories.Store;

import java.util.Arrays;
import java.util.Collections;

/**
 * The object stores of the global (federation) LDAP partition.
 */
public class GlobalLDAPObjectStoreFactories {

    private GlobalLDAPObjectStoreFactories() {
    }

    /**
     * The sites of the federation, by site id; entries of any object class.
     */
    public static final SimpleLDAPObjectStoreFactory SITE = new SimpleLDAPObjectStoreFactory(Store.GLOBAL,
            "OU=Site,OU=Properties", Collections.<String>emptyList());

    /**
     * The users and groups the global entitlements refer to, by SID.
     */
    public static final SimpleLDAPObjectStoreFactory FOREIGN_SECURITY_PRINCIPAL = new SimpleLDAPObjectStoreFactory(
            Store.GLOBAL, "CN=ForeignSecurityPrincipals", Arrays.asList("foreignSecurityPrincipal"));
}
