/*
 * Tests redaction of ids, strings, flat XML and maps, parsing and comparing of certificate
 * thumbprints, and building, checking and normalising host, port and URI strings, each through
 * static calls with fixed inputs.
 */
package com.solbevo.vdi.commonutils;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonUtilsTest {

    @Test
    void redactHidesSecrets() {
        String id = "cap-1234567890";
        // renderID is stable for the same input, differs for a different one, and hides the
        // digits.
        assertEquals(Redact.renderID(id), Redact.renderID(id));
        assertNotEquals(Redact.renderID(id), Redact.renderID(id + "x"));
        assertFalse(Redact.renderID(id).contains("1234"));
        // render keeps the first two and last two characters: "abcdefxyz" gives "ab", the mask,
        // then "yz".
        assertEquals("ab" + Redact.MASK + "yz", Redact.render("abcdefxyz"));

        String xml = "<m><user>bob</user><Password a='1'>s3cret</Password></m>";
        // The tag is matched regardless of case and despite its attribute, and other elements are
        // left as they are.
        String shown = Redact.renderFlatXml(xml, "password");
        assertFalse(shown.contains("s3cret"));
        assertTrue(shown.contains("<user>bob</user>"));

        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", "n");
        map.put("Token", "t0ken");
        // The key is matched regardless of case; LinkedHashMap keeps the insertion order the
        // expected string depends on.
        assertEquals("{name=n, Token=" + Redact.MASK + "}", Redact.renderMap(map, "token"));
    }

    @Test
    void thumbprintsCompareByAlgorithmAndDigest() {
        String hex = "0123456789abcdef0123456789abcdef01234567";
        Thumbprint plain = Thumbprint.fromString(hex);
        assertEquals(Thumbprint.Algorithm.SHA_1, plain.getAlgorithm());
        // The regex puts a colon after each pair of digits except the last, so the same digest,
        // upper-cased, colon-separated and prefixed with its algorithm, still compares equal to
        // the bare form.
        assertEquals(plain, Thumbprint.fromString("SHA_1=" + hex.toUpperCase().replaceAll("(..)(?!$)", "$1:")));
        assertNotEquals(plain, new Thumbprint(Thumbprint.Algorithm.SHA_256, hex));
        assertThrows(IllegalArgumentException.class, () -> Thumbprint.fromString("abc"));
        // An algorithm name outside the enum is rejected.
        assertThrows(IllegalArgumentException.class, () -> Thumbprint.fromString("MD5=" + hex));
    }

    @Test
    void addressesAreBracketedAndParsed() {
        assertEquals("https://[fe80::1]:443/x", NetworkAddressUtil.buildURIString("https", "fe80::1", 443, "x"));
        assertEquals("host:80", NetworkAddressUtil.buildSocketAddressString("host", 80));
        assertTrue(NetworkAddressUtil.isIPv4Address("10.0.0.255"));
        assertFalse(NetworkAddressUtil.isIPv4Address("10.0.0.256"));
        // Brackets are stripped and the zero groups collapse to "::".
        assertEquals("::1", NetworkAddressUtil.normalizeHostString("[0:0:0:0:0:0:0:1]", true));
        // 70000 is above the largest port, 65535, so the default is returned.
        assertEquals(-1, NetworkAddressUtil.getPortFromString("70000", -1));
        assertThrows(IllegalArgumentException.class, () -> NetworkAddressUtil.addrToInetAddress("example.com"));
        // Entries are trimmed and the blank one is dropped.
        assertEquals(Arrays.asList("a", "b"), RenderList.stringToList(" a, ,b "));
    }

    @Test
    void normalisedAddressesKeepTheirParts() {
        // Scheme and host are lower-cased; path, query and fragment are kept as given.
        assertEquals("https://host/p?q=1#top", NetworkAddressUtil.normalizeURIString("HTTPS://Host/p?q=1#top"));
        assertEquals("2001:db8:10::1", NetworkAddressUtil.normalizeHostString("2001:db8:10:0:0:0:0:1", true));
    }
}
