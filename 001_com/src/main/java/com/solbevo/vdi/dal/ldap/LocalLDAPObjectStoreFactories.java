package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories.SimpleLDAPObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories.SingletonLDAPObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories.Store;

import java.util.Arrays;
import java.util.Collections;

/**
 * The object stores of the local (pod) LDAP partition.
 */
public class LocalLDAPObjectStoreFactories {

    private LocalLDAPObjectStoreFactories() {
    }

    /**
     * The pod's common configuration entry.
     */
    public static final SingletonLDAPObjectStoreFactory COMMON_CONFIG = new SingletonLDAPObjectStoreFactory(Store.LOCAL,
            "CN=Common,OU=Global,OU=Properties", Collections.singletonList("pae-VDMProperties"));

    /**
     * The connection servers' properties, by server name.
     */
    public static final SimpleLDAPObjectStoreFactory SERVER_PROPERTIES = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=Server,OU=Properties", Collections.singletonList("pae-VDMProperties"));

    /**
     * The connection servers' linked mode properties, by server name.
     */
    public static final SimpleLDAPObjectStoreFactory SERVER_LMV_PROPERTIES = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=Server,OU=LMV,OU=Properties", Collections.singletonList("pae-VDMProperties"));

    /**
     * The vCenter servers.
     */
    public static final SimpleLDAPObjectStoreFactory VIRTUAL_CENTER = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=VirtualCenter,OU=Properties", Collections.singletonList("pae-VirtualCenter"));

    /**
     * The desktop entitlements (a desktop pool's application entry), by pool id.
     */
    public static final SimpleLDAPObjectStoreFactory DESKTOP_ENTITLEMENT = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=Applications", Collections.singletonList("pae-DesktopApplication"));

    /**
     * The published applications, by application id.
     */
    public static final SimpleLDAPObjectStoreFactory APPLICATION = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=Applications", Collections.singletonList("pae-RDSApplication"));

    /**
     * The server farms, by farm id.
     */
    public static final SimpleLDAPObjectStoreFactory FARM = new SimpleLDAPObjectStoreFactory(Store.LOCAL,
            "OU=Server Groups", Collections.singletonList("pae-ServerPool"));

    /**
     * The users and groups of the domains, by SID.
     */
    public static final SimpleLDAPObjectStoreFactory FOREIGN_SECURITY_PRINCIPAL = new SimpleLDAPObjectStoreFactory(
            Store.LOCAL, "CN=ForeignSecurityPrincipals", Arrays.asList("foreignSecurityPrincipal"));
}
