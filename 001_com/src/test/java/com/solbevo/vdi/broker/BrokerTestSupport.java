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
}
