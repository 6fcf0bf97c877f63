package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Unauthenticated access on the broker as the start command runs it (BrokerTestSupport): the login
 * name "kiosk" stands for alice, who is entitled to one pool; the access is given only through an
 * internal gateway (its X-EUC-Gateway header).
 */
class UnauthenticatedAccessJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static final String INTERNAL_GATEWAY = "id=gw1;type=UAG;zone=Internal";

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        // The windows-password sign-in (NextGenWinAuthFilter) is on while a no-trust domain is registered.
        BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                "pae-AdDomainFQDN: notrust.invalid");
        // alice's foreign security principal tells her UPN
        String fsp = "CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE;
        BrokerTestSupport.add("dn: CN=ForeignSecurityPrincipals," + BASE, "objectClass: container");
        BrokerTestSupport.add("dn: " + fsp, "objectClass: foreignSecurityPrincipal", "description: USERPRINCIPALNAME=alice@corp.example.com");
        BrokerTestSupport.add("dn: CN=kiosk,OU=AnonymousLogon,OU=Properties," + BASE, "objectClass: pae-AnonymousLogonUserSettings",
                "member: " + fsp, "pae-AnonymousUserName: kiosk");
        String pool = "CN=pool1,OU=Server Groups," + BASE;
        BrokerTestSupport.add("dn: " + pool, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
        BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BASE, "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + pool, "member: " + fsp);
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        ctx.modifyAttributes("cn=" + Util.determineServerName() + ",ou=server,ou=properties", DirContext.ADD_ATTRIBUTE,
                new BasicAttributes("pae-AnonymousLogonEnabled", "1", true));
        ctx.close();
        BrokerTestSupport.start();
        BrokerTestSupport.licensed();
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    /** kiosk signs alice in; an unknown login name, or the access from outside a gateway, is refused. */
    @Test
    void loginNameSignsAliceInThroughAnInternalGateway() throws Exception {
        BrokerTestSupport.XmlClient client = new BrokerTestSupport.XmlClient(null, "X-EUC-Gateway", INTERNAL_GATEWAY);
        client.configuration("unauthenticated");
        String auth = client.submit("unauthenticated", "username", "kiosk");
        assertTrue(auth.contains("<submit-authentication><result>ok</result>"), auth);

        BrokerTestSupport.XmlClient unknown = new BrokerTestSupport.XmlClient(null, "X-EUC-Gateway", INTERNAL_GATEWAY);
        unknown.configuration("unauthenticated");
        String refused = unknown.submit("unauthenticated", "username", "alice");
        assertTrue(refused.contains("<user-message>filters.auth.unauthenticated.failed</user-message>"), refused);

        BrokerTestSupport.XmlClient direct = new BrokerTestSupport.XmlClient(null);
        direct.configuration("unauthenticated");
        String external = direct.submit("unauthenticated", "username", "kiosk");
        assertTrue(external.contains("<user-message>filters.auth.unauthenticated.failedDueToExternalGateway</user-message>"), external);
    }

    /** The user that kiosk stands for signs in by no other method: her password is refused. */
    @Test
    void passwordSignInOfTheUserIsRefused() throws Exception {
        BrokerTestSupport.XmlClient client = new BrokerTestSupport.XmlClient(null);
        client.configuration("windows-password");
        String refused = client.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
        assertTrue(refused.contains("<user-message>filters.auth.incorrect.type</user-message>"), refused);
    }
}
