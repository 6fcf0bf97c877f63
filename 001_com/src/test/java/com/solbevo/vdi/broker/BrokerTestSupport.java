package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.securitymanager.SecurityManagerStandIn;
import standin.winauth.WinAuthStandIn;

/**
 * One broker for the tests of this package: the in-memory directory (AdamTestSupport) with this
 * server's entry, the directory pools pointed at it through the classpath's LDAP properties, and
 * the broker's web application started on a free port.
 */
final class BrokerTestSupport {
    static final String SID = AdamTestSupport.DOMAIN_SID;
    static final String BASE = AdamTestSupport.BASE;
    private static BrokerWebServer broker;
    private static boolean directory;
    static String base;

    private BrokerTestSupport() {
    }

    /** Starts the broker of the start command on the directory below. */
    static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        directory();
        SecurityManagerStandIn.start();
        broker = new BrokerWebServer("localhost", 0);
        base = "http://localhost:" + broker.start();
    }

    /** The directory with this server's entries and the domain user alice, as the broker reads them. */
    static synchronized void directory() throws Exception {
        AdamTestSupport.start();
        if (directory) {
            return;
        }
        directory = true;
        String url = System.getProperty("ADAM_URL");
        Files.write(principalFile(),
                ("ldap_provider_url=" + url + "/" + BASE + "\nldap_provider_global_url=" + url + "/" + BASE + "\n").getBytes());
        LdapContextManager.release();
        new LdapContextManager() {
            {
                instance = this;
            }
        };
        String server = Util.determineServerName();
        add("dn: OU=Server,OU=Properties," + BASE, "objectClass: organizationalUnit", "ou: Server");
        add("dn: OU=Application Icons," + BASE, "objectClass: organizationalUnit");
        add("dn: CN=" + server + ",OU=Server,OU=Properties," + BASE,
                "objectClass: pae-VDMProperties", "cn: " + server, "pae-FQHN: localhost");
        for (String ou : new String[] {"OU=LMV,OU=Properties", "OU=Server,OU=LMV,OU=Properties", "OU=Global,OU=LMV,OU=Properties"}) {
            add("dn: " + ou + "," + BASE, "objectClass: organizationalUnit");
        }
        add("dn: CN=" + server + ",OU=Server,OU=LMV,OU=Properties," + BASE, "objectClass: pae-LinkedModeServer");
        add("dn: CN=Common,OU=Global,OU=LMV,OU=Properties," + BASE, "objectClass: pae-LinkedModeCommon");
        // No cluster key service runs here: the broker is told not to wait for its keys.
        javax.naming.ldap.LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=common,ou=global,ou=properties", javax.naming.directory.DirContext.ADD_ATTRIBUTE,
                new javax.naming.directory.BasicAttributes("pae-NameValuePair", "cs-skip-cms-key-check=1", true));
        ctx.close();
        WinAuthStandIn.addAccount("CORP", "alice", "pw-alice", SID + "-1301", 30);
    }

    /** The pools' LDAP properties on the test classpath, which directory() writes and release() removes. */
    private static Path principalFile() throws Exception {
        return Paths.get(BrokerTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("pae_ldap_principal.properties");
    }

    /** Takes the LDAP properties off the classpath again for the tests that follow. */
    static void release() throws Exception {
        Files.deleteIfExists(principalFile());
    }

    /** Adds an entry unless another test of this JVM already made it. */
    static void add(String... ldif) throws Exception {
        try {
            AdamTestSupport.addDomainEntry(ldif);
        } catch (com.unboundid.ldap.sdk.LDAPException e) {
            if (e.getResultCode() != com.unboundid.ldap.sdk.ResultCode.ENTRY_ALREADY_EXISTS) {
                throw e;
            }
        }
    }


    static HttpResponse<String> get(HttpClient http, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }
}
