package com.solbevo.vdi.horizondbchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database check command in a JVM of its own, with the console library built from
 * stubs/src/main/c and the directory in memory: it reads the SSL settings, checks a desktop pool
 * and repairs it (re-enables the pool, its desktop and provisioning, clearing the error).
 */
class HorizonDbChkTest {

    private static final String BASE = "dc=vdi,dc=test";

    @TempDir
    Path dir;

    @Test
    @Timeout(300)
    void checksAndRepairsADesktopPool() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("lib"));
        String javaHome = System.getProperty("java.home");
        Process gcc;
        try {
            gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + javaHome + "/include",
                    "-I" + javaHome + "/include/linux", "-o", lib.resolve("libws_consolesupport_mfw.so").toString(),
                    new File("stubs/src/main/c/ws_consolesupport.c").getAbsolutePath()).inheritIO().start();
        } catch (java.io.IOException noCompiler) {
            gcc = null;
        }
        assumeTrue(gcc != null && gcc.waitFor() == 0, "needs gcc to build the console library");

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try {
            ldap.add("dn: " + BASE, "objectClass: domain");
            ldap.add("dn: ou=properties," + BASE, "objectClass: organizationalUnit");
            ldap.add("dn: ou=global,ou=properties," + BASE, "objectClass: organizationalUnit");
            ldap.add("dn: cn=common,ou=global,ou=properties," + BASE, "objectClass: pae-VDMProperties",
                    "pae-ClientSSLSecureProtocols: TLSv1.2");
            String pool = "cn=pool1,ou=server groups," + BASE;
            for (String ou : new String[] {"Server Groups", "Servers", "Applications"}) {
                ldap.add("dn: ou=" + ou + "," + BASE, "objectClass: organizationalUnit");
            }
            ldap.add("dn: " + pool, "objectClass: pae-ServerPool", "cn: pool1", "pae-ServerPoolType: 2",
                    "pae-Disabled: 1", "pae-VmProvEnabled: 0", "pae-VmProvError: clone failed");
            ldap.add("dn: cn=desk1,ou=Applications," + BASE, "objectClass: pae-DesktopApplication",
                    "pae-Disabled: 1", "pae-Servers: " + pool);
            String url = "ldap://localhost:" + ldap.getListenPort() + "/" + BASE;
            Path cp = Files.createDirectories(dir.resolve("cp"));
            Files.writeString(cp.resolve("pae_ldap_principal.properties"), "ldap_base_dn=" + BASE
                    + "\nldap_global_base_dn=" + BASE
                    + "\nldap_provider_url=" + url + "\nldap_provider_global_url=" + url
                    + "\njava.naming.security.authentication=DIGEST-MD5\nldap_initial_context_factory="
                    + PlainLdapContextFactory.class.getName() + "\n");

            Process help = run(lib, cp, "help");
            assertEquals(0, help.exitValue());
            String out = Files.readString(dir.resolve("out.txt"));
            assertTrue(out.contains("Client SSL protocols: [TLSv1.2]"), out);
            assertTrue(out.contains("findDesktop") && out.contains("removeMachine"), out);

            Process unknown = run(lib, cp, "nosuch");
            assertEquals(255, unknown.exitValue());
            assertTrue(Files.readString(dir.resolve("out.txt")).contains("Unknown command: nosuch"));

            assertEquals(0, run(lib, cp, "findDesktop", "--desktopName", "pool1").exitValue());
            out = Files.readString(dir.resolve("out.txt"));
            assertTrue(out.contains("Disabled: true") && out.contains("Provisioning error: clone failed"), out);
            assertEquals(0, run(lib, cp, "enableDesktop", "--desktopName", "pool1").exitValue());
            assertTrue(Files.readString(dir.resolve("out.txt")).contains("Enabling desktop pool pool1"));
            com.unboundid.ldap.sdk.Entry repaired = ldap.getEntry(pool);
            assertEquals("0", repaired.getAttributeValue("pae-Disabled"));
            assertEquals("1", repaired.getAttributeValue("pae-VmProvEnabled"));
            assertTrue(!repaired.hasAttribute("pae-VmProvError"), repaired.toLDIFString());
            assertEquals("0", ldap.getEntry("cn=desk1,ou=Applications," + BASE).getAttributeValue("pae-Disabled"));
            run(lib, cp, "findDesktop", "--desktopName", "pool1");
            assertTrue(Files.readString(dir.resolve("out.txt")).contains("Disabled: false"));
        } finally {
            ldap.shutDown(true);
        }
    }

    private Process run(Path lib, Path cp, String... args) throws Exception {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(javaBin,
                "-Djava.library.path=" + lib, "-cp", cp + File.pathSeparator + System.getProperty("java.class.path"),
                HorizonDbChk.class.getName()));
        cmd.addAll(java.util.List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile())
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().close();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p;
    }
}
