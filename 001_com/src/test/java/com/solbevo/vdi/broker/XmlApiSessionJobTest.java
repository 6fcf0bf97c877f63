package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;
import com.solbevo.vdi.vcsupport25.VimStandIn;
import com.solbevo.vim25hic.VirtualMachinePowerState;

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

import standin.securitymanager.SecurityManagerStandIn;

/**
 * The XML API after alice signed in, on the broker of the start command (BrokerTestSupport): a
 * manual pool with her machine on the stand-in vCenter whose users may reset, an empty pool whose
 * users may not, and a pool she is not entitled to. The licence check is in force: only these
 * tests set the broker's licence data to a licensed result.
 */
class XmlApiSessionJobTest {

    private static final String BASE = BrokerTestSupport.BASE;
    private static final String ALICE = "S-1-5-21-1-2-3-1301";
    private static final String VC = "CN=vc1,OU=VirtualCenter,OU=Properties," + BASE;
    private static final Pattern CSRF_TOKEN = Pattern.compile("<csrfToken>([^<]+)</csrfToken>");
    private static final String MINE = "0123456789abcdef0123456789abcdef";
    private static final String OTHERS = "fedcba9876543210fedcba9876543210";
    private static final VimStandIn vc = new VimStandIn();
    private static String m1;

    @BeforeAll
    static void start() throws Exception {
        m1 = vc.install().addVm("m1");
        BrokerTestSupport.directory();
        // The windows-password sign-in (NextGenWinAuthFilter) is on while a no-trust domain is registered.
        BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BASE, "objectClass: organizationalUnit");
        BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BASE, "objectClass: pae-ADDomain",
                "pae-AdDomainFQDN: notrust.invalid");
        BrokerTestSupport.add("dn: " + VC, "objectClass: pae-VirtualCenter", "pae-VCURL: https://localhost/sdk",
                "pae-VCUserName: admin", "pae-VCUserPassword: " + SecurityManagerStandIn.encryptText("secret"));
        desktop("manual", ALICE, "pae-ServerPoolType: 5", "pae-UserResetAllowed: 1", "pae-VCDN: " + VC,
                "pae-MemberDN: CN=m1,OU=Servers," + BASE);
        BrokerTestSupport.add("dn: CN=m1,OU=Servers," + BASE, "objectClass: pae-VM", "pae-MemberDNOf: " + pool("manual"),
                "pae-SIDString: " + ALICE, "pae-VmState: READY", "pae-VmPath: /dc1/vm/m1", "pae-MOID: " + m1, "pae-DisplayName: m1");
        desktop("empty", ALICE, "pae-ServerPoolType: 5", "pae-UserResetAllowed: 0", "pae-VCDN: " + VC);
        desktop("others", "S-1-5-21-1-2-3-1105", "pae-ServerPoolType: 5", "pae-UserResetAllowed: 1", "pae-VCDN: " + VC);
        icon(MINE, "manual");
        icon(OTHERS, "others");
        BrokerTestSupport.start();
    }

    private static String pool(String cn) {
        return "CN=" + cn + ",OU=Server Groups," + BASE;
    }

    private static String desktop(String cn) {
        return "CN=" + cn + ",OU=Applications," + BASE;
    }

    /** A pool and the desktop that launches it, entitled to the SID. */
    private static void desktop(String cn, String sid, String... poolAttributes) throws Exception {
        String[] entry = java.util.Arrays.copyOf(new String[] {"dn: " + pool(cn), "objectClass: pae-ServerPool"}, 2 + poolAttributes.length);
        System.arraycopy(poolAttributes, 0, entry, 2, poolAttributes.length);
        BrokerTestSupport.add(entry);
        BrokerTestSupport.add("dn: " + desktop(cn), "objectClass: pae-ThinWinApp", "objectClass: pae-DesktopApplication",
                "pae-DisplayName: " + cn, "pae-Servers: " + pool(cn), "member: CN=" + sid + ",CN=ForeignSecurityPrincipals," + BASE);
    }

    private static void icon(String id, String cn) throws Exception {
        BrokerTestSupport.add("dn: CN=" + id + ",OU=Application Icons," + BASE, "objectClass: pae-ApplicationIcon",
                "pae-IconHash: " + id, "pae-IconWidth: 1", "pae-IconHeight: 1", "pae-IconData:: iVBORw0K",
                "pae-IconDNOf: " + desktop(cn));
    }

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    /** alice signed in, the broker's licence data a licensed result (desktops). */
    private static Session alice() throws Exception {
        Field licenceData = LicenseConfiguration.class.getDeclaredField("licenseCheckResult");
        licenceData.setAccessible(true);
        licenceData.set(LicenseConfiguration.getLicenseConfiguration(), new LicenseCheckResult("test",
                LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS, "test", null, true, false, false, false, false, false,
                LicenseCheckResult.CapacityType.CONCURRENT_USER, null, null, null, LicenseModeUtils.LicenseMode.PERPETUAL));
        Session session = new Session();
        session.post("<get-configuration><supported-features><feature>csrfProtection</feature></supported-features></get-configuration>");
        String auth = session.post(signIn("pw-alice"));
        assertTrue(auth.contains("<submit-authentication><result>ok</result>"), auth);
        return session;
    }

    /** alice's windows-password screen with this password. */
    private static String signIn(String password) {
        StringBuilder params = new StringBuilder();
        for (String[] p : new String[][] {{"username", "alice"}, {"domain", "CORP"}, {"password", password}}) {
            params.append("<param><name>").append(p[0]).append("</name><values><value>").append(p[1]).append("</value></values></param>");
        }
        return "<do-submit-authentication><screen><name>windows-password</name><params>" + params
                + "</params></screen></do-submit-authentication>";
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

        String reset(String cn) throws Exception {
            return post("<do-reset-desktop><desktop-id>" + desktop(cn) + "</desktop-id></do-reset-desktop>");
        }

        String restart(String cn) throws Exception {
            return post("<do-perform-action><desktop><id>" + desktop(cn) + "</id><type>restart</type></desktop></do-perform-action>");
        }
    }

    /**
     * A launch (with the client's time zone) reaches the pool, which has no machine; reset and
     * restart are queued for alice's machine where her pool lets users reset (the vCenter resets
     * her powered-off machine, which then runs), and refused where
     * it does not.
     */
    @Test
    void launchResetAndRestart() throws Exception {
        Session alice = alice();
        String launch = alice.post("<get-desktop-connection><desktop-id>" + desktop("empty") + "</desktop-id><environment-information>"
                + "<info name=\"TZID\">Europe/Amsterdam</info></environment-information></get-desktop-connection>");
        assertTrue(launch.contains("<error-code>POOL_EMPTY</error-code>"), launch);
        String reset = alice.reset("manual");
        assertTrue(reset.contains("<reset-desktop><result>ok</result>"), reset);
        for (int i = 0; i < 100 && vc.powerState(m1) != VirtualMachinePowerState.POWERED_ON; i++) {
            Thread.sleep(100);
        }
        assertEquals(VirtualMachinePowerState.POWERED_ON, vc.powerState(m1), "the reset reached the vCenter");
        String restart = alice.restart("manual");
        assertTrue(restart.contains("<perform-action><result>ok</result>"), restart);
        reset = alice.reset("empty");
        assertTrue(reset.contains("<error-code>NOT_ENTITLED</error-code>") && reset.contains("not allowed to RESET"), reset);
        restart = alice.restart("empty");
        assertTrue(restart.contains("<error-code>NOT_ENTITLED</error-code>") && restart.contains("not allowed to RESTART"), restart);
    }

    /** After do-lock alice's session takes nothing until she unlocks it with her password. */
    @Test
    void lockAndUnlock() throws Exception {
        Session alice = alice();
        assertTrue(alice.post("<do-lock/>").contains("<lock><result>ok</result>"));
        String launchItems = "<get-launch-items><desktops><supported-protocols><protocol><name>BLAST</name></protocol>"
                + "</supported-protocols></desktops></get-launch-items>";
        String items = alice.post(launchItems);
        assertTrue(items.contains("<error-code>NOT_ALLOWED</error-code>"), items);
        String wrong = alice.post("<do-unlock/>" + signIn("wrong"));
        assertTrue(wrong.contains("<unlock><result>error</result><error-code>UNLOCK_ERROR</error-code>"), wrong);
        String unlock = alice.post("<do-unlock/>" + signIn("pw-alice"));
        assertTrue(unlock.contains("<unlock><result>ok</result>"), unlock);
        items = alice.post(launchItems);
        assertTrue(items.contains("<launch-items><result>ok</result>"), items);
    }

    /** Desktop preferences naming a desktop but giving neither preferences nor a blob lack content. */
    @Test
    void desktopPreferencesWithoutContent() throws Exception {
        String set = alice().post("<set-user-desktop-preferences><desktop-id>" + desktop("manual") + "</desktop-id></set-user-desktop-preferences>");
        assertTrue(set.contains("<error-code>MISSING_CONTENT</error-code>"), set);
    }

    /**
     * alice gets the icon of her desktop but not that of a desktop she is not entitled to; another
     * user's session is refused her, the refusal naming her.
     */
    @Test
    void entitlementAndSessionOwnership() throws Exception {
        Session alice = alice();
        assertEquals(200, BrokerTestSupport.get(alice.http, "/broker/icons/" + MINE + ".png").statusCode());
        assertEquals(404, BrokerTestSupport.get(alice.http, "/broker/icons/" + OTHERS + ".png").statusCode());
        String kill = alice.post("<do-kill-session><session-id>CORP\\bob()/1@CN=m9." + pool("others") + ":BLAST:22443:DESKTOP</session-id></do-kill-session>");
        assertTrue(kill.contains("<error-code>KILL_SESSION_ERROR</error-code>") && kill.contains("Attempt by user [CORP\\alice]"), kill);
    }
}
