/*
 * All tests share one directory, started once and seeded with cluster GUID "cluster-1" and the
 * local server's entry. Each KeyPairService pairs a ProtoRedirKeyPairLdapHandler for the directory
 * with a VaultHandler over its own Vault map. Two services with separate Vaults therefore act as
 * two servers sharing one directory. Ageing rewrites the stored update times through a separate
 * handler, so the next refresh sees old pairs without any real waiting.
 */
package com.solbevo.vdi.sharedkeypairman;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shared key pair job of a connection server: the cluster's two protocol redirection key
 * pairs are created once and stored in the directory, read back by another server, and rotated
 * on refresh (the active pair switches at three quarters of its lifetime, the other is
 * regenerated after a full lifetime). The local key vault is the host part, held in memory here.
 */
class SharedKeyPairJobTest {

    private static InMemoryLdap ldap;

    @BeforeAll
    static void start() throws Exception {
        ldap = new InMemoryLdap();
        // The service reads this GUID back as the stored data's cluster GUID.
        ldap.server().modify("dn: cn=Common,ou=Global,ou=Properties," + InMemoryLdap.LOCAL, "changetype: modify",
                "add: pae-GUID", "pae-GUID: cluster-1");
        ldap.server().add("dn: cn=" + Util.determineServerName() + ",ou=Server,ou=Properties," + InMemoryLdap.LOCAL,
                "objectClass: pae-VDMProperties", "pae-FQHN: cs1.test");
    }

    @AfterAll
    static void stop() {
        ldap.close();
    }

    /** One server's key vault: key pair blobs (the encoded public key) by ordinal. */
    static final class Vault {
        /**
         * Keys are ordinals 1 and 2, and each value is the X.509 encoding of a public key.
         */
        final Map<Integer, byte[]> blobs = new HashMap<>();
    }

    static final class VaultHandler implements KeyPairKeyVaultHandler {
        private final Vault vault;
        /**
         * Set only by initialize and null before it. Metadata and new data both carry it, so
         * initialize must run first.
         */
        private String clusterGuid;

        VaultHandler(Vault vault) {
            this.vault = vault;
        }

        @Override
        public void initialize(String serviceName, String clusterGuid) {
            this.clusterGuid = clusterGuid;
        }

        @Override
        public String getKeyPairName(int ordinal) {
            // Names depend only on the ordinal, so every vault uses "kp1" and "kp2".
            return "kp" + ordinal;
        }

        @Override
        public KeyName getKeyPairKeyName(int ordinal) {
            return new KeyName(getKeyPairName(ordinal));
        }

        /**
         * The id is derived from the blob: the first 16 hex characters of its SHA-256 digest.
         * Equal blobs in two vaults therefore give equal ids, and an empty slot gives null.
         */
        private String id(int ordinal) {
            byte[] blob = vault.blobs.get(ordinal);
            if (blob == null) {
                return null;
            }
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(blob)) {
                    // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters,
                    // of which 16 are kept.
                    sb.append(String.format("%02x", b));
                }
                return sb.substring(0, 16);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void generate(int ordinal, KeyPairData data) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                // Only the public key's encoding is kept; the private key is not stored.
                vault.blobs.put(ordinal, generator.generateKeyPair().getPublic().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The id is computed after the blob is stored, because id() reads the blob from the
            // vault.
            data.setId(ordinal, id(ordinal));
            data.setKeyPair(ordinal, vault.blobs.get(ordinal));
            // Refresh measures a pair's age from this time.
            data.setKpUpdated(ordinal, new Date());
        }

        @Override
        public KeyPairMetaData getKeyPairMetaData() {
            // Ids come from the vault's current contents, so an empty vault reports null for both.
            return new KeyPairMetaData(clusterGuid, id(1), id(2));
        }

        @Override
        public KeyPairData getOrCreateKeyPairData() {
            KeyPairData data = new KeyPairData(clusterGuid);
            // Both pairs are generated anew on every call, and pair 1 is marked active.
            generate(1, data);
            generate(2, data);
            data.setActiveId(data.getId1());
            return data;
        }

        @Override
        public PublicKey getPublicKey(int ordinal) throws SharedKeyPairException {
            try {
                // A missing or invalid blob fails inside the try and is reported as
                // SharedKeyPairException.
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(vault.blobs.get(ordinal)));
            } catch (Exception e) {
                throw new SharedKeyPairException("no key pair " + ordinal, e);
            }
        }

        @Override
        public void regenerateKeyPair(int ordinal, KeyPairData keyPairData) {
            // Only the given ordinal's blob, id and update time change.
            generate(ordinal, keyPairData);
        }

        @Override
        public boolean importKeyPairsIfRequired(KeyPairData data, KeyPairMetaData kvMetaData) {
            boolean imported = false;
            for (int ordinal = 1; ordinal <= 2; ordinal++) {
                // A pair is imported when the directory has both its id and its blob and that id
                // differs from the vault's. An empty vault has null ids, so both pairs are
                // imported.
                if (data.getId(ordinal) != null && data.getKeyPair(ordinal) != null
                        && !data.getId(ordinal).equals(kvMetaData.getId(ordinal))) {
                    vault.blobs.put(ordinal, data.getKeyPair(ordinal));
                    imported = true;
                }
            }
            // True if at least one of the two ordinals was imported.
            return imported;
        }
    }

    private static KeyPairService<ProtoRedirKeyPairLdapHandler, VaultHandler> service(Vault vault) {
        // Uses the same service name that age() and the test's handler use, so all of them share
        // one directory record.
        return new KeyPairService<>("protoRedirKpSvc", ProtoRedirKeyPairLdapHandler::new, () -> new VaultHandler(vault));
    }

    /** Moves the stored update times of the two pairs back by the given minutes. */
    private static void age(int kp1Minutes, int kp2Minutes) throws Exception {
        // Reads the stored data, moves both update times back, and writes it again. For example,
        // age(50, 0) marks pair 1 as 50 minutes old and pair 2 as just made.
        ProtoRedirKeyPairLdapHandler handler = new ProtoRedirKeyPairLdapHandler();
        handler.initialize("protoRedirKpSvc");
        KeyPairData data = handler.getClusterKeyPairData();
        long now = System.currentTimeMillis();
        data.setKp1Updated(new Date(now - TimeUnit.MINUTES.toMillis(kp1Minutes)));
        data.setKp2Updated(new Date(now - TimeUnit.MINUTES.toMillis(kp2Minutes)));
        handler.setClusterKeyPairData(data);
    }

    @Test
    void keyPairsAreStoredReadBackAndRotated() throws Exception {
        Vault first = new Vault();
        KeyPairService<ProtoRedirKeyPairLdapHandler, VaultHandler> service = service(first);
        // The directory has no pairs yet, so this first service creates and stores both.
        service.initialize();

        // Stored: the directory holds both pairs and the first is active.
        ProtoRedirKeyPairLdapHandler handler = new ProtoRedirKeyPairLdapHandler();
        handler.initialize("protoRedirKpSvc");
        KeyPairData stored = handler.getClusterKeyPairData();
        assertEquals("cluster-1", stored.getClusterGuid());
        assertEquals(stored.getId1(), stored.getActiveId());
        assertArrayEquals(first.blobs.get(1), stored.getKeyPair1());
        assertEquals(stored.getId1(), service.getActiveKeyPairInfo().getId());

        // Read back: another server with an empty vault imports the same pairs.
        Vault second = new Vault();
        KeyPairService<ProtoRedirKeyPairLdapHandler, VaultHandler> other = service(second);
        // The second service starts with an empty vault and imports both pairs, so its blobs match
        // the first vault's.
        other.initialize();
        assertArrayEquals(first.blobs.get(2), second.blobs.get(2));
        assertEquals(service.getActiveKeyPairInfo().getPublicKey(), other.getActiveKeyPairInfo().getPublicKey());

        // Within its lifetime nothing changes.
        service.refresh(0);
        // Both pairs were made moments ago, well inside the lifetime, so the active id stays pair
        // 1.
        assertEquals(stored.getId1(), service.getActiveKeyPairInfo().getId());

        // Past three quarters of the 60 minute lifetime the second pair becomes active; during the
        // replication grace the old one still signs.
        age(50, 0);
        // 50 minutes is past 45, three quarters of the 60-minute lifetime, so pair 2 becomes
        // active while pair 1 still signs.
        service.refresh(0);
        assertEquals(stored.getId2(), service.getActiveKeyPairInfo().getId());
        assertEquals(stored.getId1(), service.getSigningKeyPairInfo().getId());
        // The switch is written back, so the directory's active id is now pair 2.
        assertEquals(stored.getId2(), handler.getClusterKeyPairData().getActiveId());

        // A non-active pair past its whole lifetime is regenerated.
        age(61, 10);
        // Pair 1 is now the non-active pair. At 61 minutes it is past the 60-minute lifetime and
        // is regenerated, while pair 2 at 10 minutes stays.
        service.refresh(0);
        KeyPairData rotated = handler.getClusterKeyPairData();
        assertNotEquals(stored.getId1(), rotated.getId1());
        assertEquals(stored.getId2(), rotated.getId2());
        // The service can look up the regenerated pair by its new id.
        assertNotNull(service.getKeyPairInfo(rotated.getId1()));
    }

    @Test
    void incompleteClusterDataIsNotStored() {
        ProtoRedirKeyPairLdapHandler handler = new ProtoRedirKeyPairLdapHandler();
        handler.initialize("protoRedirKpSvc");
        // Data holding only the cluster GUID, with no ids or key pairs, is refused with
        // SharedKeyPairException.
        assertThrows(SharedKeyPairException.class, () -> handler.setClusterKeyPairData(new KeyPairData("cluster-1")));
    }
}
