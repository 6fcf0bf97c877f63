/*
 * Exercises the static algorithm choice in ThumbprintAlgorithmProvider and the lookup of its enum
 * constants by name.
 */
package com.solbevo.vdi.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.ssl.ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The framework channel thumbprint a launch hands the client: the strongest algorithm both the
 * agent and the client support.
 */
class ThumbprintAlgorithmProviderTest {

    /**
     * Thumbprints the agent offers, keyed by lower-case algorithm name.
     */
    private static final Map<String, String> AGENT = Map.of("sha-1", "aa", "sha-256", "bb", "sha-384", "cc");

    @Test
    void strongestCommonAlgorithmIsChosen() {
        // SHA-512 is the client's best, but the agent lacks it, so SHA-384 is the highest in both
        // sets.
        assertEquals(SupportedBrokerAlgorithms.SHA_384,
                ThumbprintAlgorithmProvider.getStrongestTPAlgorithm(AGENT, Set.of("sha-256", "sha-384", "sha-512")));
        assertEquals(SupportedBrokerAlgorithms.SHA_1, ThumbprintAlgorithmProvider.getStrongestTPAlgorithm(AGENT, Set.of()),
                "a client that names none gets SHA-1");
        // A client naming only algorithms the agent lacks gets an exception rather than a
        // fallback.
        assertThrows(IncompatibleAlgorithmException.class,
                () -> ThumbprintAlgorithmProvider.getStrongestTPAlgorithm(AGENT, Set.of("sha-512")));
        // getAlgo takes the constant's own name with an underscore, not the lower-case hyphenated
        // form.
        assertEquals(SupportedBrokerAlgorithms.SHA_256, SupportedBrokerAlgorithms.getAlgo("SHA_256"));
    }
}
