package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;

/**
 * One broker for the tests of this package: the launcher's directory (AdamTestSupport, whose
 * shipped data holds this server's entries and the domain user alice), the directory pools
 * pointed at it through the classpath's LDAP properties, and the broker's web application started
 * on a free port, its start taken past the licence step by a key of the tests' own.
 */
final class BrokerTestSupport {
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
        licenceTrust();
        broker = new BrokerWebServer("localhost", 0);
        base = "http://localhost:" + broker.start();
    }

    /** The directory, as the broker reads it through the pools. */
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
    }

    /**
     * A public key of the tests' own on the test classpath as the licence trust's key (its private
     * key is dropped, so no licence is signed with it): the start passes the licence step and the
     * broker runs unlicensed. Taken off again when the JVM ends.
     */
    private static void licenceTrust() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Path key = principalFile().resolveSibling("cloud-licensing.pub");
        Files.write(key, generator.generateKeyPair().getPublic().getEncoded());
        key.toFile().deleteOnExit();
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

    /** The TLS address of the broker that startTls() started. */
    static String tlsBase;

    /** As start(), with the broker serving TLS as well, on a free port (tlsBase). */
    static synchronized void startTls() throws Exception {
        directory();
        licenceTrust();
        broker = new BrokerWebServer("localhost", 0, 0);
        base = "http://localhost:" + broker.start();
        tlsBase = "https://localhost:" + broker.getTlsPort();
    }

    /** Sets the broker's licence data to a licensed result (desktops), as XmlApiJobTest does, for this JVM. */
    static void licensed() throws Exception {
        java.lang.reflect.Field data = com.solbevo.vdi.broker.filters.LicenseConfiguration.class.getDeclaredField("licenseCheckResult");
        data.setAccessible(true);
        data.set(com.solbevo.vdi.broker.filters.LicenseConfiguration.getLicenseConfiguration(),
                new com.solbevo.vdi.common.winauth.license.LicenseCheckResult("test",
                        com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS, "test", null,
                        true, false, false, false, false, false,
                        com.solbevo.vdi.common.winauth.license.LicenseCheckResult.CapacityType.CONCURRENT_USER, null, null, null,
                        com.solbevo.vdi.common.winauth.license.LicenseModeUtils.LicenseMode.PERPETUAL));
    }

    /**
     * A client of the XML API: its cookies, the CSRF token the broker hands out at sign-in, the
     * headers it sends with every message; over TLS when given a TLS context.
     */
    static final class XmlClient {
        private static final java.util.regex.Pattern CSRF = java.util.regex.Pattern.compile("<csrfToken>([^<]+)</csrfToken>");
        private final HttpClient http;
        private final String url;
        private final String[] headers;
        private String csrf;

        XmlClient(javax.net.ssl.SSLContext tls, String... headers) {
            HttpClient.Builder builder = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager());
            http = (tls == null ? builder : builder.sslContext(tls)).build();
            url = (tls == null ? base : tlsBase) + BrokerWebServer.XML_PATH;
            this.headers = headers;
        }

        String post(String body) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml");
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            if (csrf != null) {
                request.header("X-CSRF-TOKEN", csrf);
            }
            String answer = http.send(request.POST(HttpRequest.BodyPublishers.ofString(
                    "<?xml version=\"1.0\"?><broker version=\"15.0\">" + body + "</broker>")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            java.util.regex.Matcher token = CSRF.matcher(answer);
            if (token.find()) {
                csrf = token.group(1);
            }
            return answer;
        }

        /** get-configuration, the client naming the sign-ins it can do and taking CSRF tokens. */
        String configuration(String... authTypes) throws Exception {
            StringBuilder names = new StringBuilder();
            for (String type : authTypes) {
                names.append("<name>").append(type).append("</name>");
            }
            return post("<get-configuration><supported-features><feature>csrfProtection</feature></supported-features>"
                    + "<have-authentication-types>" + names + "</have-authentication-types></get-configuration>");
        }

        /** do-submit-authentication of a screen with its parameters (name, value, ...). */
        String submit(String screen, String... params) throws Exception {
            StringBuilder xml = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                xml.append("<param><name>").append(params[i]).append("</name><values><value>").append(params[i + 1])
                        .append("</value></values></param>");
            }
            return post("<do-submit-authentication><screen><name>" + screen + "</name><params>" + xml
                    + "</params></screen></do-submit-authentication>");
        }
    }
}
