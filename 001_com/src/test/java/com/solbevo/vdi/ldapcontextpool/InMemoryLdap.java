/*
 * The constructor seeds the directory with the partition root and its Properties, Global, Common
 * and Server entries. It then installs an anonymous LdapContextManager subclass as the static
 * instance. Until it is closed, any code in the same JVM that asks the manager for a context
 * reaches this directory.
 */
package com.solbevo.vdi.ldapcontextpool;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Test fixture: an in-memory directory holding the local partition's properties containers, and
 * an LdapContextManager whose contexts reach it by simple (anonymous) bind instead of the
 * Windows SASL mechanism. Closing it shuts the directory down and drops the manager.
 */
public final class InMemoryLdap implements AutoCloseable {

    public static final String LOCAL = "dc=vdi,dc=test";

    private final InMemoryDirectoryServer server;

    /** @param interceptors what the directory server does beyond storing, e.g. keep back-links */
    public InMemoryLdap(com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor... interceptors)
            throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LOCAL);
        // A null schema turns schema checking off, so entries with object classes such as
        // pae-VDMProperties can be added without defining them.
        config.setSchema(null);
        for (com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor i : interceptors) {
            config.addInMemoryOperationInterceptor(i);
        }
        // Port 0 takes a free port, which getListenPort reads back for the provider URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        // Parents are added before their children, since the directory accepts an entry only when
        // its parent exists.
        server.add("dn: " + LOCAL, "objectClass: domain");
        server.add("dn: ou=Properties," + LOCAL, "objectClass: organizationalUnit");
        server.add("dn: ou=Global,ou=Properties," + LOCAL, "objectClass: organizationalUnit");
        server.add("dn: cn=Common,ou=Global,ou=Properties," + LOCAL, "objectClass: pae-VDMProperties");
        server.add("dn: ou=Server,ou=Properties," + LOCAL, "objectClass: organizationalUnit");
        final Hashtable<String, Object> ldapEnv = new Hashtable<>();
        ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapEnv.put(Context.PROVIDER_URL, "ldap://localhost:" + server.getListenPort() + "/" + LOCAL);
        // JNDI returns the listed attributes as byte arrays instead of strings.
        ldapEnv.put("java.naming.ldap.attributes.binary",
                "pae-ProtoRedirKp1 pae-ProtoRedirKp2 pae-SsoPwdEncKp1 pae-SsoPwdEncKp2");
        // init is emptied and no pool is kept: every getLdapContext call opens a new context with
        // this environment, so each caller owns the context it gets and closes it.
        LdapContextManager.instance = new LdapContextManager() {
            @Override
            protected void init() {
            }

            @Override
            public LdapContext getLdapContext() throws NamingException {
                return new InitialLdapContext(ldapEnv, null);
            }
        };
    }

    public InMemoryDirectoryServer server() {
        return server;
    }

    @Override
    public void close() {
        LdapContextManager.instance = null;
        server.shutDown(true);
    }
}
