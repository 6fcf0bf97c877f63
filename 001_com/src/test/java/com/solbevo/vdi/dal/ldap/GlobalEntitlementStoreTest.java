/*
 * Runs an in-memory LDAP server holding the global root and an Entitlements unit, and builds a DAL
 * object store over that unit for entries of class pae-GlobalEntitlement with a name, a disabled
 * flag and a member list. Tests write entries through partial objects, then read them back through
 * the store, through filter counts, and as GlobalEntitlement objects built from the raw
 * attributes. Server, context and store are static and shared, so entries one test leaves stay
 * visible to the other, which is why the two tests use different entry names.
 */
package com.solbevo.vdi.dal.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.DataLayerException;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.transform.NotTransform;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalEntitlementUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A global entitlement stored in the global partition through the DAL's LDAP store, and read
 * back both through the store and as the linked mode data object.
 */
class GlobalEntitlementStoreTest {

    private static final String GLOBAL = "dc=vdiglobal,dc=test";
    private static final AttrDefn<String> NAME = new AttrDefn<>("name", "pae-DisplayName", LDAPAttrTransform.STRING, null);
    private static final AttrDefn<Boolean> DISABLED = new AttrDefn<>("disabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, false);
    /**
     * ENABLED has no LDAP attribute of its own: NotTransform derives it from DISABLED, so setting
     * ENABLED to false stores DISABLED as true, as the read-back checks.
     */
    private static final AttrDefn<Boolean> ENABLED = new AttrDefn<>("enabled", new NotTransform(DISABLED));
    /**
     * The LIST transform maps the multi-valued member attribute to a list.
     */
    private static final AttrDefn<List<String>> MEMBERS = new AttrDefn<>("members", "member", LDAPAttrTransform.LIST, null);

    private static InMemoryDirectoryServer ldap;
    private static LdapContext ctx;
    private static DALObjectStore store;

    @BeforeAll
    static void start() throws Exception {
        // Both base DNs are given, with the global one second.
        System.setProperty("ldap-dn", "dc=vdi,dc=test|" + GLOBAL);
        System.setProperty("ADAM_GLOBAL_ROOT_DN", GLOBAL);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(GLOBAL);
        // A null schema turns off schema checking in the UnboundID server, so the pae- classes and
        // attributes are accepted without definitions.
        config.setSchema(null);
        // Port 0 takes a free port; the JNDI URL reads it back from getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        // The parent entries must exist before the store can add children under ou=Entitlements.
        ldap.add("dn: " + GLOBAL, "objectClass: domain", "dc: vdiglobal");
        ldap.add("dn: ou=Entitlements," + GLOBAL, "objectClass: organizationalUnit", "ou: Entitlements");
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldap.getListenPort());
        ctx = new InitialLdapContext(env, null);
        // The store places each entry under OU=Entitlements of the global root, with its id as cn,
        // which is the DN read directly further down.
        LDAPObjectStoreFactories.LDAPObjectStoreFactory factory = new LDAPObjectStoreFactories.SimpleLDAPObjectStoreFactory(
                LDAPObjectStoreFactories.Store.GLOBAL, "OU=Entitlements", Collections.singletonList("pae-GlobalEntitlement"));
        store = factory.createObjectStore(new DALContext(ctx), NAME, DISABLED, MEMBERS);
    }

    @AfterAll
    static void stop() throws Exception {
        ctx.close();
        ldap.shutDown(true);
    }

    @Test
    void storedEntitlementReadsBack() throws Exception {
        // Nothing is written until create.
        DALObjectStore.DALPartialObject ge = store.createPartialObject("Sales Desktops");
        ge.set(NAME, "Sales");
        ge.set(ENABLED, false);
        ge.set(MEMBERS, Arrays.asList("CN=S-1-5-21-7,CN=ForeignSecurityPrincipals," + GLOBAL));
        ge.create();

        DALObjectStore.DALPartialObject read = store.get("Sales Desktops");
        assertEquals("Sales", read.get(NAME));
        assertTrue(read.get(DISABLED));
        assertFalse(read.get(ENABLED));
        // The filter runs on the stored attribute, so the entry counts as disabled.
        assertEquals(1, store.countWithFilter(AttrFilter.checkIsEquals(DISABLED, true)));

        // The same entry, as the linked mode data layer builds it.
        GlobalEntitlement entitlement = GlobalEntitlementUtil.fromAttributes(
                ctx.getAttributes("cn=Sales Desktops,ou=Entitlements," + GLOBAL));
        assertEquals("Sales Desktops", entitlement.getId());
        assertEquals("Sales", entitlement.getFriendlyName());
        assertTrue(entitlement.isDisabled());
        // The lowercase SID matches the uppercase CN in the member DN, so the check ignores case.
        assertTrue(entitlement.isUserEntitled(Collections.singleton("s-1-5-21-7")));

        read.set(ENABLED, true);
        // write updates the existing entry, so the disabled count falls back to 0.
        read.write();
        assertTrue(store.get("Sales Desktops").get(ENABLED));
        assertEquals(0, store.countWithFilter(AttrFilter.checkIsEquals(DISABLED, true)));
    }

    @Test
    void missingAndDuplicateEntriesAreReported() {
        assertThrows(ObjectNotFound.class, () -> store.get("No Such Entitlement"));
        DALObjectStore.DALPartialObject ge = store.createPartialObject("Twice");
        ge.set(NAME, "Twice");
        ge.create();
        // Creating an id that already exists fails.
        assertThrows(DataLayerException.class, () -> store.createPartialObject("Twice").create());
        store.delete("Twice");
        assertThrows(ObjectNotFound.class, () -> store.get("Twice"));
        // Deleting an entry that no longer exists fails with the same exception as reading it.
        assertThrows(ObjectNotFound.class, () -> store.delete("Twice"));
    }
}
