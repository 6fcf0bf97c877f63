package net.calvero.pae.security.crypto;

/**
 * The parameters of one encryption: key name, key type (encryption scheme) and its version, key
 * generation, and the key material itself. The tag written in front of every cipher text,
 * "{name-type=version:generation}", records all but the key material, so decryption can find the
 * key again. A key without a name (a session key passed in by the caller) is written as "#" and
 * has no generation; a version of 0 is left out.
 */
public class Key {

    private static final String NO_NAME = "#";

    public String name;
    public String type;
    public int generation;
    public int schemeVer;
    /** Single-DES style key that needs no key store. */
    public boolean simple;
    /** Key material, or null until a key store or the caller supplies it. */
    public char[] value;
    /** Additional authenticated data bound to the cipher text, or null. */
    public byte[] authData;

    public String getName() {
        return name;
    }

    public void setValue(final char[] value) {
        this.value = value;
    }

    public void setAuthData(final byte[] authData) {
        this.authData = authData;
    }

    /**
     * @return the tag for this key, e.g. "{nodeMS-AES:1}" or "{#-ASKS=2}"
     */
    public String createTag() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append(name != null ? name : NO_NAME).append('-').append(type != null ? type : "");
        if (schemeVer > 0) {
            sb.append('=').append(schemeVer);
        }
        if (name != null) {
            sb.append(':').append(generation);
        }
        return sb.append('}').toString();
    }

    /**
     * Reads name, type, version and generation from a tag as cut from a cipher text: from the
     * opening brace up to, not including, the closing one. The type follows the last '-', so key
     * names may contain '-'.
     */
    public void parseTag(final String tag) {
        String body = tag.startsWith("{") ? tag.substring(1) : tag;
        if (body.endsWith("}")) {
            body = body.substring(0, body.length() - 1);
        }
        final int dash = body.lastIndexOf('-');
        final String keyName = body.substring(0, dash);
        name = NO_NAME.equals(keyName) || keyName.isEmpty() ? null : keyName;
        String rest = body.substring(dash + 1);
        generation = 0;
        final int colon = rest.indexOf(':');
        if (colon >= 0) {
            generation = Integer.parseInt(rest.substring(colon + 1));
            rest = rest.substring(0, colon);
        }
        schemeVer = 0;
        final int eq = rest.indexOf('=');
        if (eq >= 0) {
            schemeVer = Integer.parseInt(rest.substring(eq + 1));
            rest = rest.substring(0, eq);
        }
        type = rest;
        simple = "DES".equalsIgnoreCase(type);
    }
}
