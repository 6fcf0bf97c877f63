/*
 * Checks that a pool display name containing characters outside ASCII, a u-umlaut and the euro
 * sign, comes back unchanged after AgentRemoteConfig writes it with updateToFile and reads it with
 * loadFromFile.
 */
package com.solbevo.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentRemoteConfigTest {

    @TempDir
    Path dir;

    @Test
    void poolDisplayNameWithNonAsciiCharactersReadsBackAsSaved() {
        String file = dir.resolve("remote.cfg").toString();
        AgentRemoteConfig saved = new AgentRemoteConfig();
        saved.setPoolDisplayName("B\u00fcro Pool \u20ac");
        assertTrue(saved.updateToFile(file));

        // A fresh instance reads the file, so the final check depends only on what was written.
        AgentRemoteConfig loaded = new AgentRemoteConfig();
        assertTrue(loaded.loadFromFile(file));
        assertEquals("B\u00fcro Pool \u20ac", loaded.getPoolDisplayName());
    }
}
