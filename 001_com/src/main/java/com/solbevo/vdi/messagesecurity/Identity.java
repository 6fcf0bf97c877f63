package com.solbevo.vdi.messagesecurity;

import java.util.Locale;

/**
 * The identity of a message bus participant, written as "type/name", for example
 * "agent/desktop-01" or "broker/cs1". The type is one of {@link IdentityType}; names compare
 * ignoring case.
 */
public class Identity {

    /**
     * The kinds of participant on the message bus.
     */
    public enum IdentityType {
        AGENT, BROKER, TUNNEL, ROUTER, CSMS, EDGE
    }

    private static final char SEPARATOR = '/';

    private final IdentityType type;
    private final String name;

    /**
     * Parses an identity string of the form "type/name".
     *
     * @throws MessageSecurityException if the string is null, has no name or an unknown type
     */
    public Identity(String identityString) throws MessageSecurityException {
        int index = identityString == null ? -1 : identityString.indexOf(SEPARATOR);
        if (index <= 0 || index == identityString.length() - 1) {
            throw new MessageSecurityException("Invalid identity: " + identityString);
        }
        this.type = parseType(identityString.substring(0, index));
        this.name = identityString.substring(index + 1);
    }

    public Identity(IdentityType type, String name) {
        if (type == null || name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Identity needs a type and a name");
        }
        this.type = type;
        this.name = name;
    }

    private static IdentityType parseType(String typeString) throws MessageSecurityException {
        try {
            return IdentityType.valueOf(typeString.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new MessageSecurityException("Unknown identity type: " + typeString);
        }
    }

    /**
     * Returns the type of an identity string.
     *
     * @throws MessageSecurityException if the string is not an identity
     */
    public static IdentityType typeFromIdentityString(String identityString) throws MessageSecurityException {
        return new Identity(identityString).getType();
    }

    /**
     * True if the string parses as an identity ("type/name" with a known type).
     */
    public static boolean stringHasIdentityFormat(String value) {
        try {
            new Identity(value);
            return true;
        } catch (MessageSecurityException e) {
            return false;
        }
    }

    public IdentityType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * True if the given identity string denotes this identity (case is ignored).
     */
    public boolean stringEquals(String identityString) {
        return identityString != null && toString().equalsIgnoreCase(identityString);
    }

    /**
     * True if the given name is this identity's name (case is ignored).
     */
    public boolean nameEquals(String otherName) {
        return name.equalsIgnoreCase(otherName);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Identity)) {
            return false;
        }
        Identity that = (Identity) other;
        return type == that.type && name.equalsIgnoreCase(that.name);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return type.name().toLowerCase(Locale.ROOT) + SEPARATOR + name;
    }
}
