package com.jaldetro.directory.api;

import java.util.Map;
import java.util.TreeMap;

/**
 * A directory entry as attribute names and string values; names are case-insensitive.
 */
public class AdEntry {

    private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public AdEntry(Map<String, String> attributes) {
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    /**
     * Null when the entry has no such attribute.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public String toString() {
        return "AdEntry " + attributes.keySet();
    }
}
