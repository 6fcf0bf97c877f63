package com.solbevo.vdi.common.winauth.sasl.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Hosts;
import standin.winauth.WinAuthStandIn;

/**
 * WinAuthSASLTest.main on the hosts of the launcher (the directory as ADAM with its GSS-SPNEGO
 * bind, the WinAuth stand-in): it signs the test user in, binds to the directory as the account
 * of the process and lists the entries under its base; a wrong password of the test user ends the
 * run at the logon failure.
 */
class WinAuthSASLJobTest {

    private static final StringWriter log = new StringWriter();
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The directory base the program names, as the user gives it (README: sasl.ldif).
        Path ldif = dir.resolve("sasl.ldif");
        Files.writeString(ldif, "dn: dc=vdi,dc=corp,dc=example\nobjectClass: domain\ndc: vdi\n\n"
                + "dn: ou=Servers,dc=vdi,dc=corp,dc=example\nobjectClass: organizationalUnit\nou: Servers\n");
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--ldif", ldif.toString(),
                "--accounts", "stubs/directory/accounts.txt");
        System.setProperty("com.solbevo.vdi.common.winauth.sasl.test.url", hosts.ldapUrl());
        Logger logger = (Logger) LogManager.getLogger(WinAuthSASLTest.class);
        Appender capture = WriterAppender.createAppender(null, null, log, "capture", false, true);
        capture.start();
        logger.addAppender(capture);
        logger.setLevel(Level.INFO);
    }

    @BeforeEach
    void clearLog() {
        log.getBuffer().setLength(0);
    }

    @Test
    void mainSignsInAndListsTheDirectory() {
        // The user the program signs in, as the user gives it (README: sasl-accounts.txt).
        WinAuthStandIn.addAccount("domain.example", "testuser1", "<password>", "S-1-5-21-4-5-6-1105", 10);
        WinAuthSASLTest.main(new String[0]);
        assertTrue(log.toString().contains("User SID: S-1-5-21-4-5-6-1105"), log.toString());
        assertTrue(log.toString().contains("Object: ou=Servers"), log.toString());
        assertTrue(log.toString().contains("Done."), log.toString());
        assertFalse(WinAuthStandIn.isRunning());
    }

    @Test
    void wrongPasswordEndsAtTheLogonFailure() {
        WinAuthStandIn.addAccount("domain.example", "testuser1", "another", "S-1-5-21-4-5-6-1105", 10);
        WinAuthSASLTest.main(new String[0]);
        assertTrue(log.toString().contains("Auth failed: " + WinAuthStandIn.LOGON_FAILURE), log.toString());
        assertFalse(log.toString().contains("It's a goer"), log.toString());
        assertFalse(WinAuthStandIn.isRunning());
    }
}
