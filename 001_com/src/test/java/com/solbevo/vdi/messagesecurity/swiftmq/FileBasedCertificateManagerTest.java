package com.solbevo.vdi.messagesecurity.swiftmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.commonutils.SslUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificate rollover: a certificate close to its end gets a pending successor, which is then
 * activated; the certificates survive a write to and read from a directory.
 */
class FileBasedCertificateManagerTest {

    @Test
    void certificateIsRolledOverAndKeptOnDisk() throws Exception {
        String agent = "agent/desk1";
        FileBasedCertificateManager manager = FileBasedCertificateManager.getInstance();
        manager.initialise(new KeyStore.PasswordProtection("secret".toCharArray()));
        manager.setKeySize(1024);
        manager.setCertValidityPeriod(180, TimeUnit.DAYS);
        List<?> first = manager.freshenCertificates(agent);
        assertEquals(1, first.size());
        assertEquals(first, manager.freshenCertificates(agent), "a fresh certificate is kept");
        assertEquals("CN=agent/desk1", manager.getActiveCertificate(agent).getSubjectX500Principal().getName());

        // a pending certificate is made once the active one is within the rollover period
        manager.deleteCertificates(agent);
        manager.setCertValidityPeriod(SslUtils.getManagedCertificateAdvanceRollOver() - 1, TimeUnit.DAYS);
        manager.freshenCertificates(agent);
        List<?> withPending = manager.freshenCertificates(agent);
        assertEquals(2, withPending.size());
        assertEquals(1, manager.getCertificateThumbprints(agent, true).size());

        manager.activatePendingCertificate(agent);
        List<?> active = manager.getCertificateThumbprints(agent, false);
        assertEquals(withPending.subList(1, 2), active);

        Path directory = Files.createTempDirectory("jms");
        manager.writeToDirectory(directory.toString());
        manager.deleteCertificates(agent);
        assertTrue(manager.getCertificateThumbprints(agent, false).isEmpty());
        manager.readFromDirectory(directory.toString());
        assertEquals(active, manager.getCertificateThumbprints(agent, false));
        assertNotEquals(first, active);
    }

    /**
     * The agent's manager writes its store through the Linux agent's utilities, which read BCFKS:
     * an agent stopped before it made any certificate, and one with its identity, start again.
     */
    @Test
    void storeWrittenThroughAgentUtilitiesIsReadBackByThem(@TempDir Path directory) throws Exception {
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("changeit".toCharArray());
        FileBasedCertificateManager first = new FileBasedCertificateManager(null, "Agent", "PendingAgent", null);
        first.setCertificateUtils(CertificateUtilsForLinuxAgent.getInstance());
        first.initialise(password);
        first.writeToDirectory(directory.toString());
        first.readFromDirectory(directory.toString());

        List<?> made = first.freshenCertificates("agent/vm1");
        first.writeToDirectory(directory.toString());
        FileBasedCertificateManager second = new FileBasedCertificateManager(null, "Agent", "PendingAgent", null);
        second.setCertificateUtils(CertificateUtilsForLinuxAgent.getInstance());
        second.initialise(password);
        second.readFromDirectory(directory.toString());
        assertEquals(made, second.getCertificateThumbprints("agent/vm1", false));
        assertEquals(made, second.freshenCertificates("agent/vm1"), "the stored certificate is kept");
    }

    /**
     * The default PKCS12 store keeps its aliases in lower case; the key managers still present
     * the active certificate of a store named in mixed case.
     */
    @Test
    void keyManagersPresentTheActiveCertificate() throws Exception {
        FileBasedCertificateManager manager = new FileBasedCertificateManager(null, "Agent", "PendingAgent", null);
        manager.initialise(new KeyStore.PasswordProtection("secret".toCharArray()));
        manager.setKeySize(1024);
        manager.freshenCertificates("agent/vm1");
        X509KeyManager keys = (X509KeyManager) manager.getKeyManagers()[0];
        assertNotNull(keys.getClientAliases("RSA", null));
    }
}
