package com.solbevo.vdi.messagesecurity;

import java.util.Locale;

/**
 * Supplies the keys and the policy with which JMS messages are signed, verified and encrypted.
 * Each process registers one default handler with {@link JMSMessageSecurity#setHandler}.
 */
public interface MessageSecurityHandler {

    /**
     * Message security mode: OFF signs nothing and accepts unsigned messages, ON and ENHANCED
     * sign every message and accept only correctly signed ones. ENHANCED also requires SSL on
     * the bus.
     */
    enum MSSecMode {
        OFF, ON, ENHANCED;

        /**
         * The mode named by the string (case is ignored), or null if none matches.
         */
        public static MSSecMode getValueOf(String value) {
            return getValueOf(value, null);
        }

        /**
         * The mode named by the string (case is ignored), or the default if none matches.
         */
        public static MSSecMode getValueOf(String value, MSSecMode defaultMode) {
            if (value != null) {
                for (MSSecMode mode : values()) {
                    if (mode.name().equalsIgnoreCase(value.trim())) {
                        return mode;
                    }
                }
            }
            return defaultMode;
        }
    }

    /**
     * Progress of a cluster towards (or away from) ENHANCED message security.
     */
    enum MSSecLevel {
        NOTSET, PREPARING_ENHANCED, PENDING_ENHANCED, WAITING_FOR_BUS_RESTARTS, ENHANCED, LEAVING_ENHANCED;

        public static MSSecLevel getValueOf(String value) {
            return getValueOf(value, null);
        }

        public static MSSecLevel getValueOf(String value, MSSecLevel defaultLevel) {
            if (value != null) {
                String name = value.trim().toUpperCase(Locale.ROOT);
                for (MSSecLevel level : values()) {
                    if (level.name().equals(name)) {
                        return level;
                    }
                }
            }
            return defaultLevel;
        }
    }

    /**
     * Message security mode of one server as recorded in the directory; OFF and ON share their
     * names with {@link MSSecMode}.
     */
    enum ServerMSSecMode {
        OFF, ON, ENHANCED;

        /**
         * The mode named by the string (case is ignored), or null for null.
         *
         * @throws IllegalArgumentException if the string names no mode
         */
        public static ServerMSSecMode getValueOf(String value) {
            return value == null ? null : valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The kinds of message bus connection a server accepts: plain only, or plain and SSL.
     */
    enum ServerMSSecLevel {
        NONSSL, BOTH;

        /**
         * The level named by the string (case is ignored), or null for null.
         *
         * @throws IllegalArgumentException if the string names no level
         */
        public static ServerMSSecLevel getValueOf(String value) {
            return value == null ? null : valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The keys of this participant and the public keys of its peers.
     */
    MessageSecurityKeyStore getKeyStore();

    /**
     * Current message security mode.
     */
    MSSecMode getMode();

    /**
     * Current message security level.
     */
    MSSecLevel getLevel();

    /**
     * Decides whether a message signed by identityStr is acceptable as coming from the expected
     * sender, given as an identity string, an address, or an identity type name.
     */
    boolean checkIdentity(String identityStr, String expected);

    /**
     * Resolves an address (identity string, DN or name) to an identity, or null.
     */
    Identity lookupIdentity(String address);

    /**
     * True if data for this identity is encrypted with the single-sign-on key.
     */
    boolean useSSOKeyForEncryption(Identity identity);

    /**
     * The brokers' public signing key as text, or null if unknown.
     */
    String getBrokerPublicKeyString();
}
