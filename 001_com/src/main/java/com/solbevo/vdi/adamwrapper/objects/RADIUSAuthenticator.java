/*
 * Holds one RADIUS authenticator as read from the directory: a label and sub type, two parallel
 * groups of server settings, and a list of DN strings (configDNOf). Every field is final and set
 * once by the constructor, and each getter hands back the held value itself, so the object stores
 * data and has no other behaviour.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.crypto.DestroyableString;

import java.util.List;

/**
 * A RADIUS authenticator: a primary and an optional secondary RADIUS server the broker checks
 * passcodes with (an entry of class pae-RADIUSAuthenticator). Shared secrets are kept encrypted.
 */
public class RADIUSAuthenticator {

    private final String id;
    private final String description;
    private final String label;
    private final String subType;
    /**
     * The server1 and server2 fields mirror each other one for one, so a setting added for one
     * server needs a matching field, constructor parameter and getter for the other.
     */
    private final String server1Name;
    /**
     * Ports are kept as text, exactly as given; nothing here parses them or checks their range.
     */
    private final String server1AuthPort;
    private final String server1AcctPort;
    private final DestroyableString server1SharedSecret;
    private final EncryptionType server1Encryption;
    /**
     * Timeout and tries are plain ints with no range check; zero or a negative value is kept as
     * given.
     */
    private final int server1Timeout;
    private final int server1Tries;
    private final String server1RealmPrefix;
    private final String server1RealmSuffix;
    /**
     * Nothing in the class requires the second server to be set; its fields hold whatever the
     * caller passed, null included.
     */
    private final String server2Name;
    private final String server2AuthPort;
    private final String server2AcctPort;
    private final DestroyableString server2SharedSecret;
    private final EncryptionType server2Encryption;
    private final int server2Timeout;
    private final int server2Tries;
    private final String server2RealmPrefix;
    private final String server2RealmSuffix;
    /**
     * The list passed to the constructor is kept as is, not copied.
     */
    private final List<String> configDNOf;

    /**
     * Arguments are positional and many share the type String, so passing two of them in the wrong
     * order still compiles and silently swaps the values; callers must follow this parameter order
     * exactly.
     */
    public RADIUSAuthenticator(String id, String description, String label, String subType, String server1Name, String server1AuthPort, String server1AcctPort, DestroyableString server1SharedSecret, EncryptionType server1Encryption, int server1Timeout, int server1Tries, String server1RealmPrefix, String server1RealmSuffix, String server2Name, String server2AuthPort, String server2AcctPort, DestroyableString server2SharedSecret, EncryptionType server2Encryption, int server2Timeout, int server2Tries, String server2RealmPrefix, String server2RealmSuffix, List<String> configDNOf) {
        this.id = id;
        this.description = description;
        this.label = label;
        this.subType = subType;
        this.server1Name = server1Name;
        this.server1AuthPort = server1AuthPort;
        this.server1AcctPort = server1AcctPort;
        this.server1SharedSecret = server1SharedSecret;
        this.server1Encryption = server1Encryption;
        this.server1Timeout = server1Timeout;
        this.server1Tries = server1Tries;
        this.server1RealmPrefix = server1RealmPrefix;
        this.server1RealmSuffix = server1RealmSuffix;
        this.server2Name = server2Name;
        this.server2AuthPort = server2AuthPort;
        this.server2AcctPort = server2AcctPort;
        this.server2SharedSecret = server2SharedSecret;
        this.server2Encryption = server2Encryption;
        this.server2Timeout = server2Timeout;
        this.server2Tries = server2Tries;
        this.server2RealmPrefix = server2RealmPrefix;
        this.server2RealmSuffix = server2RealmSuffix;
        this.configDNOf = configDNOf;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public String getSubType() {
        return subType;
    }

    public String getServer1Name() {
        return server1Name;
    }

    public String getServer1AuthPort() {
        return server1AuthPort;
    }

    public String getServer1AcctPort() {
        return server1AcctPort;
    }

    /**
     * Returns the held secret instance itself, not a copy.
     */
    public DestroyableString getServer1SharedSecret() {
        return server1SharedSecret;
    }

    public EncryptionType getServer1Encryption() {
        return server1Encryption;
    }

    public int getServer1Timeout() {
        return server1Timeout;
    }

    public int getServer1Tries() {
        return server1Tries;
    }

    public String getServer1RealmPrefix() {
        return server1RealmPrefix;
    }

    public String getServer1RealmSuffix() {
        return server1RealmSuffix;
    }

    public String getServer2Name() {
        return server2Name;
    }

    public String getServer2AuthPort() {
        return server2AuthPort;
    }

    public String getServer2AcctPort() {
        return server2AcctPort;
    }

    /**
     * Same holding rule as the first server's secret.
     */
    public DestroyableString getServer2SharedSecret() {
        return server2SharedSecret;
    }

    public EncryptionType getServer2Encryption() {
        return server2Encryption;
    }

    public int getServer2Timeout() {
        return server2Timeout;
    }

    public int getServer2Tries() {
        return server2Tries;
    }

    public String getServer2RealmPrefix() {
        return server2RealmPrefix;
    }

    public String getServer2RealmSuffix() {
        return server2RealmSuffix;
    }

    /**
     * Returns the stored list itself, so changes made through it show both here and in the list
     * the caller first passed in.
     */
    public List<String> getConfigDNOf() {
        return configDNOf;
    }

    /**
     * How the password is protected in the RADIUS request; stored by name.
     */
    public enum EncryptionType {
        /**
         * Because the value is stored by name, renaming or removing a constant would leave stored
         * entries that match no constant.
         */
        PAP, CHAP, MSCHAP1, MSCHAP2
    }

}
