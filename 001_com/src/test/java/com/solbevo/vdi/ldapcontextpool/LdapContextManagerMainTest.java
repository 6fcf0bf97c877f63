/*
 * Both tests start a Hosts directory. The first writes a properties file for the manager's main
 * method and runs it through run, which captures stdout and stderr in one buffer and waits for the
 * threads named Client. It counts and sums the printed Done lines, once with the directory up and
 * once after it is shut down. The second test builds pools directly and times one borrow.
 */
package com.solbevo.vdi.ldapcontextpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.ldap.LdapContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import standin.Hosts;

/**
 * The pool exercise command on the directory of standin.Hosts: three clients share two pooled
 * contexts, signed in with GSS-SPNEGO, for a second while the killer thread drops the idle ones;
 * with the directory down no client gets a context.
 */
class LdapContextManagerMainTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(60)
    void clientsShareThePoolAndFailWhenTheDirectoryIsDown() throws Exception {
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--accounts",
                "stubs/directory/accounts.txt");
        String url = hosts.ldapUrl() + "/" + Hosts.BASE;
        Path settings = Files.writeString(dir.resolve("pool.properties"), "PROVIDER_URL=" + url + "\nPROVIDER_GLOBAL_URL="
                + url + "\njava.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory\nmaxConnections=2\nnumThreads=3"
                + "\nrunLength=1000\ntimeout=200\n");
        String out = run(settings);
        // Each client prints one Done line; for "Client1: 5: Done: ok = 17, failed = 0" group 1 is
        // 17.
        Matcher done = Pattern.compile("Client\\d: \\d+: Done: ok = (\\d+), failed = \\d+").matcher(out);
        int clients = 0;
        int ok = 0;
        while (done.find()) {
            clients++;
            ok += Integer.parseInt(done.group(1));
        }
        assertEquals(3, clients, out);
        // With three clients, a total above 3 means the contexts were borrowed more than once each
        // on average; the killer thread must also have finished.
        assertTrue(ok > 3 && out.contains("Done killing"), out);

        // The same settings now point at a stopped directory, so the clients should fail on
        // connecting instead of reaching Done.
        hosts.directory().shutDown(true);
        out = run(settings);
        assertFalse(out.contains("Done: ok"), out);
        assertTrue(out.contains("CommunicationException"), out);
    }

    @Test
    @Timeout(60)
    void timedBorrowBelowTheLimitDoesNotWait() throws Exception {
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--accounts",
                "stubs/directory/accounts.txt");
        try {
            Properties p = new Properties();
            p.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            p.put("PROVIDER_URLS", LdapContextManager.getProvideUrlList(hosts.ldapUrl() + "/" + Hosts.BASE));
            p.put("PROVIDER_GLOBAL_URLS", LdapContextManager.getProvideUrlList(hosts.ldapUrl() + "/" + Hosts.GLOBAL_BASE));
            LdapContextManager m = new LdapContextManager();
            m.createPools(p, 2, 10000);
            long start = System.currentTimeMillis();
            LdapContext ctx = m.getLdapContext(10000);
            long took = System.currentTimeMillis() - start;
            assertNotNull(ctx);
            ctx.close();
            // The borrow may wait up to 10000 ms; returning earlier shows it was served without
            // waiting out that time.
            assertTrue(took < 10000, "first context took " + took + " ms");
        } finally {
            hosts.directory().shutDown(true);
        }
    }

    /** The command's output, once its client threads have ended. */
    private static String run(Path settings) throws Exception {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setErr(System.out);
        try {
            LdapContextManager.main(new String[] {settings.toString()});
            // main returns while its clients still run, so every thread alive at this point whose
            // name starts with Client is joined before the output is read.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Client")) {
                    t.join();
                }
            }
        } finally {
            // Restored in finally, so a failing run does not leave the JVM printing into the
            // buffer.
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return buffer.toString();
    }
}
