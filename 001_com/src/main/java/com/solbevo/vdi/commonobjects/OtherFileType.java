package com.solbevo.vdi.commonobjects;

import java.util.Locale;

/**
 * A file type (or URL protocol) an application opens besides its registered extensions. Two
 * file types are equal when their names are, ignoring case; the friendly name is only shown.
 * Stored as "name|friendly name".
 */
public class OtherFileType implements Comparable<OtherFileType> {

    static final char SEPARATOR = '|';

    private final String name;
    private String friendlyName;

    public OtherFileType(String name, String friendlyName) {
        if (name == null) {
            throw new IllegalArgumentException("a file type needs a name");
        }
        this.name = name;
        this.friendlyName = friendlyName;
    }

    /**
     * @param stored "name|friendly name" or just "name"
     */
    public static OtherFileType fromString(String stored) {
        int i = stored.indexOf(SEPARATOR);
        if (i < 0) {
            return new OtherFileType(stored.trim(), null);
        }
        String friendly = stored.substring(i + 1).trim();
        return new OtherFileType(stored.substring(0, i).trim(), friendly.isEmpty() ? null : friendly);
    }

    public String getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public int compareTo(OtherFileType o) {
        return key().compareTo(o.key());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OtherFileType && key().equals(((OtherFileType) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    /**
     * @return the stored form, "name|friendly name"
     */
    @Override
    public String toString() {
        return friendlyName == null ? name : name + SEPARATOR + friendlyName;
    }

    private String key() {
        return name.toLowerCase(Locale.ROOT);
    }
}
