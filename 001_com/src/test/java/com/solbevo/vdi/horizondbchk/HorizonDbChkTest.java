/*
 * Covers the command-line check program twice. The first test compiles the native console library
 * into a temporary lib directory, and it is skipped when gcc is missing or fails. It then starts a
 * directory loaded with two LDIF files, writes the LDAP URLs into a conf directory and runs each
 * command in a child JVM through run(). After each run it reads the entries back from the
 * directory. The second test calls go() in process with a single command whose execute throws and
 * expects -1.
 */
package com.solbevo.vdi.horizondbchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solbevo.vdi.horizondbchk.command.HorizonDbCmd;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.naming.CommunicationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.Hosts;

/**
 * The database check as the README starts it (through standin.Hosts, with the console library
 * built from stubs/src/main/c), signing in with GSS-SPNEGO to the directory of Hosts.start that
 * holds a pool of its own LDIF: it finds the pool, enables it (pool, desktop and provisioning, the
 * error cleared) and disables it again; an unknown command exits 255.
 */
class HorizonDbChkTest {

    private static final String POOL = "CN=pool1,OU=Server Groups," + Hosts.BASE;
    private static final String DESKTOP = "CN=desk1,OU=Applications," + Hosts.BASE;
    /**
     * A relative path, as is the C source below, so the tests expect the module directory as the
     * working directory.
     */
    private static final String ACCOUNTS = "stubs/directory/accounts.txt";

    @TempDir
    Path dir;

    @Test
    @Timeout(300)
    void findsEnablesAndDisablesAPool() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("lib"));
        String jdk = System.getProperty("java.home");
        Process gcc;
        try {
            // The two -I paths under java.home supply the JNI headers, and the output lands in
            // lib, which run() passes as java.library.path.
            gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
                    "-o", lib.resolve("libws_consolesupport_mfw.so").toString(),
                    "stubs/src/main/c/ws_consolesupport.c").inheritIO().start();
        } catch (java.io.IOException noCompiler) {
            // A missing compiler shows up as an IOException from start, and null lets the
            // assumption below skip the test.
            gcc = null;
        }
        // waitFor is only reached when the compiler started, and a non-zero exit also skips the
        // test instead of failing it.
        assumeTrue(gcc != null && gcc.waitFor() == 0, "needs gcc to build the console library");

        // The pool starts disabled, with provisioning off and an error set, so enabling has three
        // values to change; the desktop's pae-Servers value is POOL.
        Path ldif = Files.writeString(dir.resolve("pool.ldif"), "dn: " + POOL
                + "\nobjectClass: pae-ServerPool\ncn: pool1\npae-ServerPoolType: 2\npae-Disabled: 1"
                + "\npae-VmProvEnabled: 0\npae-VmProvError: clone failed\n\ndn: " + DESKTOP
                + "\nobjectClass: pae-DesktopApplication\ncn: desk1\npae-Disabled: 1\npae-Servers: " + POOL + "\n");
        // Port 0 picks a free port, and ldapUrl() reports the one in use.
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--ldif", ldif.toString(),
                "--accounts", ACCOUNTS);
        try {
            Path conf = Files.createDirectories(dir.resolve("conf"));
            // run() puts conf first on the child's classpath.
            Files.writeString(conf.resolve("pae_ldap_principal.properties"), "ldap_provider_url=" + hosts.ldapUrl()
                    + "/" + Hosts.BASE + "\nldap_provider_global_url=" + hosts.ldapUrl() + "/" + Hosts.GLOBAL_BASE + "\n");

            String out = run(0, lib, conf, "findDesktop", "--desktopName", "pool1");
            assertTrue(out.contains("Disabled: true") && out.contains("Provisioning error: clone failed"), out);

            assertTrue(run(0, lib, conf, "enableDesktop", "--desktopName", "pool1").contains("Enabling desktop pool pool1"));
            // Read from the directory after the child has exited, so the check sees what the
            // command wrote.
            Entry pool = hosts.directory().getEntry(POOL);
            assertEquals("0", pool.getAttributeValue("pae-Disabled"));
            assertEquals("1", pool.getAttributeValue("pae-VmProvEnabled"));
            assertFalse(pool.hasAttribute("pae-VmProvError"), pool.toLDIFString());
            assertEquals("0", hosts.directory().getEntry(DESKTOP).getAttributeValue("pae-Disabled"));
            // written by the account the program runs as, signed in with GSS-SPNEGO
            assertTrue(pool.getAttributeValue("modifiersName").contains("broker$"), pool.toLDIFString());

            // After disabling, only the attributes are checked, not the output.
            run(0, lib, conf, "disableDesktop", "--desktopName", "pool1");
            assertEquals("1", hosts.directory().getEntry(POOL).getAttributeValue("pae-Disabled"));
            assertEquals("1", hosts.directory().getEntry(DESKTOP).getAttributeValue("pae-Disabled"));

            assertTrue(run(255, lib, conf, "nosuch").contains("Unknown command: nosuch"));
        } finally {
            // Stops the directory even when an assertion fails.
            hosts.directory().shutDown(true);
        }
    }

    @Test
    void aCommandThatFailsGivesAFailureStatus() throws Exception {
        HorizonDbChk chk = new HorizonDbChk();
        chk.addCommand(new HorizonDbCmd() {
            public String getCommand() { return "lookup"; }
            public String getDescription() { return "looks up"; }
            public LinkedHashSet<String> getRequiredArguments() { return new LinkedHashSet<>(); }
            public LinkedHashSet<String> getOptionalArguments() { return new LinkedHashSet<>(); }
            public int execute() throws Exception { throw new CommunicationException("directory down"); }
        });
        // The failing command turns into the return value -1 rather than an exception.
        assertEquals(-1, chk.go(new String[] {"lookup"}));
    }

    /** The program through the launcher in a JVM of its own (the console library needs java.library.path). */
    private String run(int status, Path lib, Path conf, String... args) throws Exception {
        // Hosts is the main class, given its own options and then the program's class name and
        // arguments.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + lib, "-cp", conf + File.pathSeparator + System.getProperty("java.class.path"),
                Hosts.class.getName(), "--ldap-port", "0", "--accounts", ACCOUNTS, HorizonDbChk.class.getName()));
        cmd.addAll(List.of(args));
        Path out = dir.resolve("out.txt");
        // Standard error joins standard output in out.txt, which each call overwrites.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Closing the child's input gives it end of stream at once instead of leaving a read
        // waiting.
        p.getOutputStream().close();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            // After 120 seconds the child is killed, and its output so far goes into the failure.
            p.destroyForcibly();
            throw new AssertionError("still running: " + Files.readString(out));
        }
        // A wrong exit status fails with the program's output as the message.
        assertEquals(status, p.exitValue(), Files.readString(out));
        return Files.readString(out);
    }
}
