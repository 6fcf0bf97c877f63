/*
 * Holds an optional key name, an optional key type and a type version, and renders them as text.
 * All constructors but the copy constructor end in the three-argument one, with the version
 * defaulting to 0. getTypeString and toString build their text only from the parts that are set,
 * and each returns null when there is nothing to show.
 */
package com.solbevo.vdi.crypto;

import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

public class KeySpec {
    private static final String VERSION_SEPARATOR = "=";

    private final KeyName name;
    private final SecurityManager.KeyType type;
    private int typeVersion;

    public KeySpec(final KeyName name) {
        this(name, null);
    }

    public KeySpec(final SecurityManager.KeyType type) {
        this(null, type);
    }

    public KeySpec(final KeyName name, final SecurityManager.KeyType type) {
        this(name, type, 0);
    }

    public KeySpec(final SecurityManager.KeyType type, final int version) {
        this(null, type, version);
    }

    public KeySpec(final KeyName name, final SecurityManager.KeyType type, final int version) {
        this.name = name;
        this.type = type;
        this.typeVersion = version;
    }

    public KeySpec(final KeySpec toCopy) {
        this.name = toCopy.name;
        this.type = toCopy.type;
        this.typeVersion = toCopy.typeVersion;
    }

    /**
     * @return the name
     */
    public KeyName getName() {
        return name;
    }

    /**
     * @return the type
     */
    public SecurityManager.KeyType getType() {
        return type;
    }

    /**
     * @return the typeVersion
     */
    public int getTypeVersion() {
        return typeVersion;
    }

    /**
     * The version is appended after "=" only when it is above zero, so a type named T with version
     * 2 gives "T=2" and with version 0 gives "T". A null type gives null whatever the version.
     */
    public String getTypeString() {
        final StringBuilder sb = new StringBuilder();
        if (null != type) {
            sb.append(type.name());
            if (typeVersion > 0) {
                sb.append(VERSION_SEPARATOR).append(typeVersion);
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (null != name) {
            sb.append(name.toString());
        }
        final String typeStr = getTypeString();
        if (null != typeStr) {
            sb.append('-').append(typeStr);
        }
        if (null != name) {
            sb.append(':').append(name.getGen());
        }
        if (sb.length() > 0) {
            return String.format("{%s}", sb.toString());
        }
        return null;
    }
}
