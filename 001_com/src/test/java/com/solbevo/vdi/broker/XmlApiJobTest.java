package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XML API of the broker as the start command runs it: configuration, a windows-password
 * authentication of a domain user, and that user's desktops, in one HTTP session.
 */
class XmlApiJobTest {

    @BeforeAll
    static void start() throws Exception {
        BrokerTestSupport.start();
    }

    private static String post(HttpClient http, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + BrokerWebServer.XML_PATH))
                .header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\"?><broker version=\"15.0\">" + body + "</broker>")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String authentication(String password) {
        StringBuilder params = new StringBuilder();
        String[][] values = {{"username", "alice"}, {"domain", "CORP"}, {"password", password}};
        for (String[] v : values) {
            params.append("<param><name>").append(v[0]).append("</name><values><value>").append(v[1]).append("</value></values></param>");
        }
        return "<do-submit-authentication><screen><name>windows-password</name><params>" + params + "</params></screen></do-submit-authentication>";
    }

    private static HttpClient session() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    @Test
    void configurationAuthenticationAndDesktops() throws Exception {
        HttpClient http = session();
        String conf = post(http, "<get-configuration/>");
        assertTrue(conf.contains("<configuration><result>ok</result>"), conf);
        String auth = post(http, authentication("pw-alice"));
        assertTrue(auth.contains("<submit-authentication><result>ok</result>"), auth);
        String desktops = post(http, "<get-desktops/>");
        assertTrue(desktops.contains("<desktops><result>ok</result>"), desktops);
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpClient http = session();
        post(http, "<get-configuration/>");
        String auth = post(http, authentication("wrong"));
        assertFalse(auth.contains("<submit-authentication><result>ok</result>"), auth);
        assertFalse(post(http, "<get-desktops/>").contains("<desktops><result>ok</result>"));
    }
}
