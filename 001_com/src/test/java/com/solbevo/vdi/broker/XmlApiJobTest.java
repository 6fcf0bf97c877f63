package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldif.LDIFReader;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.securid.SecurIDStandIn;

/**
 * The XML API of the broker as the start command runs it (BrokerTestSupport), on the launcher's
 * directory with one pool entitled to the domain user alice, and with the disclaimer and SecurID
 * switched on: sign-in screen by screen as the answers name them (the disclaimer with its text,
 * the SecurID passcode, the windows password), the user's desktops and logout, and the sign-ins
 * the broker refuses. The licence check is in force: only these tests set the broker's licence
 * data to a licensed result.
 */
class XmlApiJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static final String POOL = "CN=pool1,OU=Server Groups," + BASE;
    private static final String APP = "CN=pool1,OU=Applications," + BASE;
    private static final String DISCLAIMER = "Authorized use only.";
    private static final Pattern CSRF_TOKEN = Pattern.compile("<csrfToken>([^<]+)</csrfToken>");
    private static Field licenceData;
    private static Object unlicensed;

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.directory();
        // The windows-password sign-in (NextGenWinAuthFilter) is on while a no-trust domain is registered.
        BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                "pae-AdDomainFQDN: notrust.invalid");
        BrokerTestSupport.add("dn: " + POOL, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
        // over LDAP, so that the application gets its objectGUID as ADAM gives it
        change("dn: " + APP, "changetype: add", "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + POOL,
                "member: CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE);
        change("dn: CN=Common,OU=Global,OU=Properties," + BASE, "changetype: modify", "add: pae-ShowPreLoginMessage",
                "pae-ShowPreLoginMessage: 1", "-", "add: pae-PreLoginMessage", "pae-PreLoginMessage: " + DISCLAIMER);
        change("dn: CN=" + Util.determineServerName() + ",OU=Server,OU=Properties," + BASE, "changetype: modify",
                "add: pae-SecurIDEnabled", "pae-SecurIDEnabled: 1");
        BrokerTestSupport.start();
        licenceData = LicenseConfiguration.class.getDeclaredField("licenseCheckResult");
        licenceData.setAccessible(true);
        unlicensed = licenceData.get(LicenseConfiguration.getLicenseConfiguration());
    }

    /** An LDIF change record, made over LDAP as a directory client makes it. */
    private static void change(String... ldif) throws Exception {
        LDAPURL url = new LDAPURL(System.getProperty("ADAM_URL"));
        try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort())) {
            LDIFReader.decodeChangeRecord(ldif).processChange(connection);
        }
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    /** The licence data: a licensed result (desktops), or what the start read (no licence key). */
    private static void licensed(boolean licensed) throws Exception {
        licenceData.set(LicenseConfiguration.getLicenseConfiguration(), licensed
                ? new LicenseCheckResult("test", LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS, "test", null, true,
                        false, false, false, false, false, LicenseCheckResult.CapacityType.CONCURRENT_USER, null, null,
                        null, LicenseModeUtils.LicenseMode.PERPETUAL)
                : unlicensed);
    }

    /** A client session: its cookies and the CSRF token the broker hands out at sign-in. */
    private static final class Session {
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        private String csrf;

        String post(String body) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + BrokerWebServer.XML_PATH))
                    .header("Content-Type", "text/xml");
            if (csrf != null) {
                request.header("X-CSRF-TOKEN", csrf);
            }
            String answer = http.send(request.POST(HttpRequest.BodyPublishers.ofString(
                    "<?xml version=\"1.0\"?><broker version=\"15.0\">" + body + "</broker>")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            Matcher token = CSRF_TOKEN.matcher(answer);
            if (token.find()) {
                csrf = token.group(1);
            }
            return answer;
        }

        /** get-configuration (the client takes CSRF tokens): the answer names the disclaimer screen with its text. */
        void configure() throws Exception {
            String conf = post("<get-configuration><supported-features><feature>csrfProtection</feature></supported-features></get-configuration>");
            assertTrue(conf.contains("<configuration><result>ok</result>") && conf.contains("<authentication><screen><name>disclaimer</name>"
                    + "<params><param><name>text</name><values><value>" + DISCLAIMER + "</value>"), conf);
        }

        /** do-submit-authentication of one screen with its params (name, value, ...). */
        String submit(String screen, String... params) throws Exception {
            StringBuilder xml = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                xml.append("<param><name>").append(params[i]).append("</name><values><value>").append(params[i + 1]).append("</value></values></param>");
            }
            return post("<do-submit-authentication><screen><name>" + screen + "</name><params>" + xml
                    + "</params></screen></do-submit-authentication>");
        }

        /** The disclaimer accepted and alice's SecurID passcode taken: the answer asks for the windows password. */
        void passSecurID() throws Exception {
            configure();
            String accepted = submit("disclaimer", "accept", "true");
            assertTrue(accepted.contains("<result>partial</result>") && accepted.contains("<screen><name>securid-passcode</name>"), accepted);
            SecurIDStandIn.setToken("alice", "314159", null);
            String passcode = submit("securid-passcode", "username", "alice", "passcode", "314159");
            assertTrue(passcode.contains("<result>partial</result>") && passcode.contains("<screen><name>windows-password</name>"), passcode);
        }

        /** CORP\alice's windows-password sign-in, after the disclaimer and SecurID. */
        String signIn(String password) throws Exception {
            passSecurID();
            return submit("windows-password", "username", "alice", "domain", "CORP", "password", password);
        }
    }

    @Test
    void signInListsTheEntitledPoolUntilLogout() throws Exception {
        licensed(true);
        try {
            Session session = new Session();
            String auth = session.signIn("pw-alice");
            assertTrue(auth.contains("<submit-authentication><result>ok</result>"), auth);
            String desktops = session.post("<get-desktops/>");
            assertTrue(desktops.contains("<desktops><result>ok</result>") && desktops.contains("<friendlyName>Pool One</friendlyName>"), desktops);
            // binary values as Base64, never as an object's identity
            LDAPURL url = new LDAPURL(System.getProperty("ADAM_URL"));
            try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort())) {
                String guid = Base64.getEncoder().encodeToString(connection.getEntry(APP).getAttributeValueBytes("objectGUID"));
                assertTrue(desktops.contains("<objectGUID>" + guid + "</objectGUID>") && !desktops.contains("[B@"), desktops);
            }
            String logout = session.post("<do-logout/>");
            assertTrue(logout.contains("<logout><result>ok</result>"), logout);
            String after = session.post("<get-desktops/>");
            assertTrue(after.contains("<error-code>NOT_AUTHENTICATED</error-code>"), after);
        } finally {
            licensed(false);
        }
    }

    /**
     * A wrong SecurID passcode is refused and asked for again, as is a wrong password after a right
     * passcode; the right ones are refused while the broker holds no licence.
     */
    @Test
    void signInsRefused() throws Exception {
        licensed(true);
        try {
            Session refused = new Session();
            refused.configure();
            refused.submit("disclaimer", "accept", "true");
            SecurIDStandIn.setToken("alice", "314159", null);
            String passcode = refused.submit("securid-passcode", "username", "alice", "passcode", "271828");
            assertTrue(passcode.contains("<result>partial</result>") && passcode.contains("<screen><name>securid-passcode</name>"), passcode);
            assertFalse(passcode.contains("windows-password"), passcode);
            Session session = new Session();
            String wrong = session.signIn("wrong");
            assertTrue(wrong.contains("<result>partial</result>") && wrong.contains("filters.auth.win.error.bad.username.password"), wrong);
            String desktops = session.post("<get-desktops/>");
            assertTrue(desktops.contains("<error-code>NOT_AUTHENTICATED</error-code>"), desktops);
        } finally {
            licensed(false);
        }
        String unlicensedAuth = new Session().signIn("pw-alice");
        assertTrue(unlicensedAuth.contains("<error-code>AUTHENTICATION_FAILED</error-code>")
                && unlicensedAuth.contains("<user-message>filters.auth.license.keyinvalid</user-message>"), unlicensedAuth);
    }
}
