package com.solbevo.vdi.ldapcontextpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.horizondbchk.PlainLdapContextFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pool exercise command in a JVM of its own: three clients share two pooled contexts of the
 * in-memory directory for a second while the killer thread drops the idle ones.
 */
class LdapContextManagerMainTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(60)
    void clientsShareThePoolUntilTheRunEnds() throws Exception {
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            String url = "ldap://localhost:" + ldap.server().getListenPort() + "/" + InMemoryLdap.LOCAL;
            Path settings = dir.resolve("pool.properties");
            Files.writeString(settings, "PROVIDER_URL=" + url + "\nPROVIDER_GLOBAL_URL=" + url
                    + "\njava.naming.factory.initial=" + PlainLdapContextFactory.class.getName()
                    + "\njava.naming.security.authentication=DIGEST-MD5\nmaxConnections=2\nnumThreads=3"
                    + "\nrunLength=1000\ntimeout=200\n");
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), "-Dldap-dn=" + InMemoryLdap.LOCAL + "|" + InMemoryLdap.LOCAL,
                    LdapContextManager.class.getName(), settings.toString())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
            assertTrue(p.waitFor(45, TimeUnit.SECONDS));
            String out = Files.readString(dir.resolve("out.txt"));
            assertEquals(0, p.exitValue(), out);
            Matcher done = Pattern.compile("Client\\d: \\d+: Done: ok = (\\d+), failed = \\d+").matcher(out);
            int clients = 0;
            int ok = 0;
            while (done.find()) {
                clients++;
                ok += Integer.parseInt(done.group(1));
            }
            assertEquals(3, clients, out);
            assertTrue(ok > 3 && out.contains("Done killing"), out);
        }
    }
}
