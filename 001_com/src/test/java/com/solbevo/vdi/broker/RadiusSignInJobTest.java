/*
 * Runs a FreeRADIUS server on a free UDP port from a config directory the test writes, and points
 * the broker's RADIUS sign-in at it through the directory. start waits until freeradius has bound
 * its port, then writes the directory entries and starts the broker; stop ends the process before
 * releasing the broker. The test drives the sign-in as an XML client, first with the right
 * passcode and then with a wrong one, each followed by alice's windows password.
 */
package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RADIUS sign-in on the broker as the start command runs it (BrokerTestSupport), against Debian's
 * FreeRADIUS (package freeradius) on a free port of this machine, which knows alice with the
 * passcode 123456 and this broker as its client: the passcode, then alice's windows password, sign
 * her in; a wrong passcode is refused.
 */
class RadiusSignInJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    /**
     * Written into both the FreeRADIUS client block and, encrypted, the authenticator entry; the
     * two must match for freeradius to answer the broker.
     */
    private static final String SECRET = "radius-secret";
    private static Process radius;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 on loopback gets a free UDP port picked; the socket closes again so
        // freeradius can take that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path dir = Files.createTempDirectory("raddb");
        // The users file gives alice the cleartext password 123456, which the pap module checks
        // the passcode against.
        Files.writeString(dir.resolve("users"), "alice Cleartext-Password := \"123456\"\n");
        Files.writeString(dir.resolve("radiusd.conf"), String.join("\n",
                "raddbdir = " + dir, "libdir = /usr/lib/freeradius", "logdir = " + dir, "run_dir = " + dir,
                "pidfile = " + dir.resolve("radiusd.pid"),
                "security {", "  allow_vulnerable_openssl = yes", "}",
                "client broker {", "  ipaddr = 127.0.0.1", "  secret = " + SECRET, "}",
                "modules {", "  files {", "    filename = " + dir.resolve("users"), "  }", "  pap {", "  }", "}",
                "server default {",
                "  listen {", "    type = auth", "    ipaddr = 127.0.0.1", "    port = " + port, "  }",
                "  authorize {", "    files", "    pap", "  }",
                "  authenticate {", "    pap", "  }",
                "}", ""));
        // -f keeps freeradius in the foreground so the Process tracks it, and -l stdout with
        // inheritIO puts its log in the test output.
        radius = new ProcessBuilder("freeradius", "-f", "-l", "stdout", "-d", dir.toString()).inheritIO().start();
        // Waits up to 100 times at 100 ms until the port can no longer be bound, which means
        // freeradius holds it, or until the process exits.
        for (int i = 0; i < 100 && radius.isAlive() && isFree(port); i++) {
            Thread.sleep(100);
        }
        assertTrue(radius.isAlive(), "freeradius did not start");

        BrokerTestSupport.directory();
        // the windows-password sign-in that follows (NextGenWinAuthFilter) is on while a no-trust domain is registered
        BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                "pae-AdDomainFQDN: notrust.invalid");
        String pool = "CN=pool1,OU=Server Groups," + BASE;
        BrokerTestSupport.add("dn: " + pool, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
        BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BASE, "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + pool,
                "member: CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE);
        // One try per request with a timeout of 5; the shared secret is stored encrypted with
        // SecurityManagerUtil's SSO setting.
        String authenticator = "CN=radius1,OU=Properties," + BASE;
        BrokerTestSupport.add("dn: " + authenticator, "objectClass: pae-RADIUSAuthenticator", "cn: radius1",
                "pae-RADIUSServer1Name: 127.0.0.1", "pae-RADIUSServer1AuthPort: " + port, "pae-RADIUSServer1AcctPort: 0",
                "pae-RADIUSServer1SharedSecret: " + SecurityManagerUtil.encryptText(SECRET, SecurityManagerUtil.SSO),
                "pae-RADIUSServer1Encryption: PAP", "pae-RADIUSServer1Timeout: 5", "pae-RADIUSServer1Tries: 1");
        // The true flag makes the attribute names case-insensitive; both attributes are added to
        // this server's entry, named relative to the pooled context.
        BasicAttributes on = new BasicAttributes("pae-RADIUSEnabled", "1", true);
        on.put("pae-RADIUSConfigDN", authenticator);
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=" + Util.determineServerName() + ",ou=server,ou=properties", DirContext.ADD_ATTRIBUTE, on);
        ctx.close();
        BrokerTestSupport.start();
        BrokerTestSupport.licensed();
    }

    @AfterAll
    static void stop() throws Exception {
        if (radius != null) {
            radius.destroy();
        }
        BrokerTestSupport.release();
    }

    /**
     * True when the port can be bound on loopback; false when binding throws because something
     * already holds it.
     */
    private static boolean isFree(int port) {
        try (DatagramSocket probe = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    void passcodeThenWindowsPasswordSignsAliceIn() throws Exception {
        BrokerTestSupport.XmlClient client = new BrokerTestSupport.XmlClient(null);
        client.configuration();
        String passcode = client.submit("securid-passcode", "username", "alice", "passcode", "123456");
        // The passcode alone gives partial, because the windows password step still follows.
        assertTrue(passcode.contains("<submit-authentication><result>partial</result>"), passcode);
        String password = client.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
        assertTrue(password.contains("<submit-authentication><result>ok</result>"), password);

        BrokerTestSupport.XmlClient wrong = new BrokerTestSupport.XmlClient(null);
        wrong.configuration();
        String refused = wrong.submit("securid-passcode", "username", "alice", "passcode", "654321");
        // A wrong passcode still gets partial here; the refusal only shows at the next step, where
        // the windows password is answered with filters.auth.incorrect.type.
        assertTrue(refused.contains("<submit-authentication><result>partial</result>"), refused);
        String after = wrong.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
        assertTrue(after.contains("<user-message>filters.auth.incorrect.type</user-message>"), after);
    }
}
