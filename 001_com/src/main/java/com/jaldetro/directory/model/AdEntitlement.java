package com.jaldetro.directory.model;

/**
 * A user or group (by GUID) that is entitled to resources.
 */
public class AdEntitlement {

    private final String guid;
    private final boolean group;

    public AdEntitlement(String guid, boolean group) {
        this.guid = guid;
        this.group = group;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "AdEntitlement [guid=" + guid + ", group=" + group + "]";
    }
}
