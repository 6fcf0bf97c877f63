/*
 * Runs the XML API end to end by starting XmlApiJmsHandler with a standalone agent config and
 * talking to its HTTPS server at /broker/xml. A first get-configuration without a cookie opens a
 * session and yields the Set-Cookie and CSRF headers, and later requests send both back. The test
 * then checks three refusals: get-launch-items without logon answers an error inside a 200 reply,
 * a missing token gives 403, and unparsable XML gives 400. It is skipped, not failed, when the key
 * store folder is not writable, a system VADC config file exists or the port is in use.
 */
package com.solbevo.vdi.agent.vadc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.agent.standalone.StandaloneAgentTest;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML API job: the VADC JMS handler starts its HTTPS web server and answers client XML.
 */
class XmlApiTest {

    /**
     * JUnit gives each test a fresh temporary folder, and the agent config file is written there.
     */
    @TempDir
    Path dir;

    /** Posts XML; returns the answer and keeps the response headers in conn. */
    static String post(HttpsURLConnection conn, String xml) throws Exception {
        // setDoOutput must come before getOutputStream, which opens the request body; the status
        // is asserted before the body is read, so a non-200 reply fails as an assertion rather
        // than as an IOException from getInputStream.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Posts XML in the session of cookie, with the CSRF token if given; returns the status. */
    static int status(URL url, SSLContext ssl, String cookie, String csrf, String xml) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setHostnameVerifier((h, s) -> true);
        // Only the name=value part of the Set-Cookie header is sent back; for "JSESSIONID=x;
        // Path=/; Secure" that is "JSESSIONID=x".
        conn.setRequestProperty("Cookie", cookie.split(";")[0]);
        // A null token leaves the header out, which is how the 403 case is made.
        if (csrf != null) {
            conn.setRequestProperty(XmlApiServlet.CSRF_HEADER, csrf);
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode returns 4xx codes without throwing, so refused requests can be compared.
        return conn.getResponseCode();
    }

    @Test
    void webServerAnswersConfigurationAndRefusesAnonymousLaunchItems() throws Exception {
        // The web server's key store has a fixed place in the system.
        Path keyStoreDir = Paths.get(XmlApiCertManager.XMLAPI_KEY_STORE_PATH).getParent();
        try {
            Files.createDirectories(keyStoreDir);
        } catch (Exception e) {
            // leaves the check below to skip the test
        }
        assumeTrue(Files.isWritable(keyStoreDir), "needs a writable " + keyStoreDir);
        // Without a VADC config file of the system's the server takes its default port.
        assumeTrue(Files.notExists(Paths.get("/etc/solbevo/vadc/viewagent-vadc.conf")));
        int port = 8443;
        // Binding a socket and closing it at once probes that the port is free; if the bind fails,
        // the test is skipped.
        try (ServerSocket s = new ServerSocket(port)) {
            s.setReuseAddress(true);
        } catch (Exception e) {
            assumeTrue(false, "port " + port + " is taken");
        }
        Path config = StandaloneAgentTest.writeConfig(dir, "127.0.0.1");
        StandaloneAgentConfig agentConfig = new StandaloneAgentConfig();
        agentConfig.configure(config.toString());
        assertTrue(agentConfig.load());

        XmlApiJmsHandler handler = new XmlApiJmsHandler(new JMSHandler.JMSHandlerAgent() {
            public String getName() {
                return "vm1";
            }

            public void processRequest(BrokerAgentRequest request) {
            }
        });
        // Every argument but the agent config is null; the finally block shuts the handler down
        // even when an assertion fails, so the port is released.
        handler.startup(null, null, agentConfig, null);
        try {
            // The server's certificate is made on the spot, so this client trusts any.
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The trust manager accepts any certificate chain, and each connection's hostname
            // verifier accepts any name; both are needed, as one checks the chain and the other
            // the host 127.0.0.1.
            ssl.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(X509Certificate[] c, String a) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            URL url = new URL("https://127.0.0.1:" + port + "/broker/xml");
            HttpsURLConnection first = (HttpsURLConnection) url.openConnection();
            first.setSSLSocketFactory(ssl.getSocketFactory());
            first.setHostnameVerifier((h, s) -> true);
            String answer = post(first, "<broker version=\"15.0\"><get-configuration/></broker>");
            assertTrue(answer.contains("<configuration><result>ok</result>"), answer);
            String cookie = first.getHeaderField("Set-Cookie");
            String csrf = first.getHeaderField(XmlApiServlet.CSRF_HEADER);
            assertNotNull(cookie);
            assertNotNull(csrf);

            HttpsURLConnection second = (HttpsURLConnection) url.openConnection();
            second.setSSLSocketFactory(ssl.getSocketFactory());
            second.setHostnameVerifier((h, s) -> true);
            second.setRequestProperty("Cookie", cookie.split(";")[0]);
            second.setRequestProperty(XmlApiServlet.CSRF_HEADER, csrf);
            answer = post(second, "<broker version=\"15.0\"><get-launch-items/></broker>");
            // An unauthenticated call is refused in the XML body, not by the HTTP status, since
            // post asserts 200.
            assertTrue(answer.contains("<launch-items><result>error</result><error-code>NOT_AUTHENTICATED"), answer);

            // a session's request without its CSRF token is refused; XML that does not parse too
            assertEquals(403, status(url, ssl, cookie, null, "<broker version=\"15.0\"><get-launch-items/></broker>"));
            // The closing broker tag is missing while cookie and token are valid, so the parse
            // failure alone causes the 400.
            assertEquals(400, status(url, ssl, cookie, csrf, "<broker version=\"15.0\"><get-launch-items/>"));
        } finally {
            handler.shutdown();
        }
    }
}
