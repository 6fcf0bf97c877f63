package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XML API of the broker as the start command runs it (BrokerTestSupport), on the launcher's
 * directory with one pool entitled to the domain user alice: sign-in with the windows password,
 * the user's desktops and logout, and the sign-ins the broker refuses. The licence check is in
 * force: only these tests set the broker's licence data to a licensed result.
 */
class XmlApiJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static final String POOL = "CN=pool1,OU=Server Groups," + BASE;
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
        BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BASE, "objectClass: pae-ThinWinApp",
                "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + POOL,
                "member: CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BASE);
        BrokerTestSupport.start();
        licenceData = LicenseConfiguration.class.getDeclaredField("licenseCheckResult");
        licenceData.setAccessible(true);
        unlicensed = licenceData.get(LicenseConfiguration.getLicenseConfiguration());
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

        /** get-configuration (the client takes CSRF tokens), then CORP\alice's windows-password sign-in. */
        String signIn(String password) throws Exception {
            String conf = post("<get-configuration><supported-features><feature>csrfProtection</feature></supported-features></get-configuration>");
            assertTrue(conf.contains("<configuration><result>ok</result>"), conf);
            StringBuilder params = new StringBuilder();
            for (String[] p : new String[][] {{"username", "alice"}, {"domain", "CORP"}, {"password", password}}) {
                params.append("<param><name>").append(p[0]).append("</name><values><value>").append(p[1]).append("</value></values></param>");
            }
            return post("<do-submit-authentication><screen><name>windows-password</name><params>" + params
                    + "</params></screen></do-submit-authentication>");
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
            String logout = session.post("<do-logout/>");
            assertTrue(logout.contains("<logout><result>ok</result>"), logout);
            String after = session.post("<get-desktops/>");
            assertTrue(after.contains("<error-code>NOT_AUTHENTICATED</error-code>"), after);
        } finally {
            licensed(false);
        }
    }

    /** A wrong password is refused; so is the right one while the broker holds no licence. */
    @Test
    void signInsRefused() throws Exception {
        licensed(true);
        try {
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
