/*
 * Maps each supported directory attribute to its wire name and records which ones carry binary
 * values, so callers can choose String or byte[] handling by name.
 */
package com.solbevo.computer.ldap;

import java.util.HashSet;
import java.util.Set;

public enum AttributeDef {
    accountDisabled("accountDisabled"),
    description("description"),
    name("name"),
    objectClass("objectClass"),
    objectGUID("objectGUID", true),
    objectSid("objectSid", true),
    sAMAccountName("sAMAccountName"),
    unicodePwd("unicodePwd", true),
    userAccountControl("userAccountControl"),
    cn("cn"),
    siteObject("siteObject"),
    member("member"),
    encryption("msDS-SupportedEncryptionTypes")
    ;

    String attributeName;

    private final boolean isBinary;

    /**
     * Holder class because an enum constructor may not read the enum's own non-constant static
     * fields; this set is initialised on first use, before the first binary constant registers
     * itself.
     */
    private static class BinaryAttrs {
        static Set<String> binaryAttrs = new HashSet<>();
    }

    private AttributeDef(String attributeName) {
        this(attributeName, false);
    }

    private AttributeDef(boolean isBinary) {
        this(null, isBinary);
    }

    private AttributeDef(String attributeName, boolean isBinary) {
        if (attributeName != null) {
            this.attributeName = attributeName;
        } else {
            this.attributeName = this.name();
        }
        this.isBinary = isBinary;
        if (this.isBinary) {
            // Three constants register here, stored lower-cased: objectGUID, objectSid and
            // unicodePwd.
            BinaryAttrs.binaryAttrs.add(this.name().toLowerCase());
        }
    }

    public static AttributeDef fromString(String name) {
        // Matches constant names exactly and case-sensitively, so encryption resolves but
        // msDS-SupportedEncryptionTypes throws IllegalArgumentException.
        return AttributeDef.valueOf(name);
    }

    public static boolean isBinary(String s) {
        // Case-insensitive check against the registered set, so ObjectSID returns true; a null
        // argument throws NullPointerException.
        return BinaryAttrs.binaryAttrs.contains(s.toLowerCase());
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    /**
     * Example: (cn, encryption) gives {cn, msDS-SupportedEncryptionTypes}.
     */
    public static String[] getAttributeNames(AttributeDef... attrNames) {
        String[] strAttrNames = new String[attrNames.length];
        for (int i = 0; i < attrNames.length; i++) {
            if (attrNames[i].attributeName != null) {
                strAttrNames[i] = attrNames[i].attributeName;
            } else {
                strAttrNames[i] = attrNames[i].name();
            }
        }
        return strAttrNames;
    }
}
