package com.solbevo.vdi.adamwrapper;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.unboundid.ldap.sdk.Entry;

import standin.Hosts;

/**
 * The hosts the directory code talks to, on this machine, as the launcher starts them
 * (standin.Hosts on a free port with the shipped directory data): the in-memory LDAP server as the
 * product's directory (ADAM, under BASE) and as an Active Directory domain (under DOMAIN_BASE),
 * and the WinAuth stand-in that signs the process in and runs the AD searches against the domain.
 *
 * The WinAuth queue, the system properties and the pooled directory contexts belong to the whole
 * test JVM, and other tests point them elsewhere: every start() points them back at this directory.
 */
public final class AdamTestSupport {

    public static final String BASE = Hosts.BASE;
    public static final String DOMAIN_BASE = "dc=corp,dc=example,dc=com";
    public static final String DOMAIN_SID = "S-1-5-21-1-2-3";

    static Hosts hosts;

    private AdamTestSupport() {
    }

    public static synchronized void start() throws Exception {
        if (hosts == null) {
            hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif",
                    "--accounts", "stubs/directory/accounts.txt");
        } else {
            hosts.register();
        }
        LdapPartitionUtil.getInstance().refreshPartitionCache();
        // Contexts pooled by an earlier test are bound to its directory.
        VDIContext.clearPooledContext();
    }

    public static void addDomainEntry(String... ldif) throws Exception {
        hosts.directory().add(new Entry(ldif));
    }
}
