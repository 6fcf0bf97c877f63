/*
 * Stand-in for the com.theorem.radius3 RADIUS client library (outside library, not on Maven
 * Central): the dictionary of the standard RFC 2865/2866 attributes, which the client knows
 * built in; adding it to a client changes nothing on the wire.
 */
package com.theorem.radius3.dictionary;

public class DefaultDictionary {

    public DefaultDictionary() {
    }
}
