/*
 * Exercises the shared SecurityManager: a text round trip with the node master secret, a binary
 * cipher made with a session key passed in a PropertyBag, and a cipher whose tag names an unknown
 * key type.
 */
package net.calvero.pae.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.crypto.KeySpec;

import java.nio.charset.StandardCharsets;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

class SecurityManagerTest {

    private final SecurityManager manager = SecurityManager.manager();

    @Test
    void nodeMasterSecretTextRoundTripsThroughItsTag() {
        String cipher = manager.encrypt("secret", SecurityManager.KEYNAME_SMSS_MASTER);
        // The expected prefix follows Key.createTag with name nodeMS, an empty type, no version
        // and generation 1, the first generation SMSSKeyStore creates.
        assertTrue(cipher.startsWith("{nodeMS-:1}"), cipher);
        assertEquals("secret", manager.decrypt(cipher));
        // Text without a tag comes back unchanged.
        assertEquals("plain text", manager.decrypt("plain text"));
    }

    @Test
    void sessionKeyCipherNeedsTheSameKey() {
        PropertyBag params = new PropertyBag();
        params.addBinary("SessionKey", "session-key".getBytes(StandardCharsets.UTF_8));
        String cipher = manager.encrypt("data".getBytes(StandardCharsets.UTF_8),
                new KeySpec(com.solbevo.vdi.crypto.SecurityManager.KeyType.ASKS, 2), params);
        // A key without a name is written as "#" with version 2 and no generation.
        assertTrue(cipher.startsWith("{#-ASKS=2}"), cipher);
        assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), manager.decrypt(cipher, "session-key".toCharArray(), null));
        // A different session key must give null, not wrong bytes or an exception.
        assertNull(manager.decrypt(cipher, "other-key".toCharArray(), null));
    }

    @Test
    void textTaggedWithAnUnsupportedKeyTypeYieldsNoResult() {
        assertNull(manager.decrypt("{#-XYZ}abc", null, null));
        assertNull(manager.getData("{#-XYZ}abc"));
    }
}
