/*
 * Holds one directory group's GUID, SID, login name, NetBIOS domain and DN, as filled in by the
 * code that maps search results. Identity rests on the GUID alone: equals and hashCode ignore
 * every other field, so a hash set keeps one entry per GUID.
 */
package com.jaldetro.directory.model;

import java.util.Objects;

/**
 * A group read from the directory.
 */
public class AdGroup {

    private String guid;
    private String sid;
    /** sAMAccountName. */
    private String name;
    /** NetBIOS name of the group's domain. */
    private String domain;
    private String distinguishedName;

    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getDistinguishedName() { return distinguishedName; }
    public void setDistinguishedName(String distinguishedName) { this.distinguishedName = distinguishedName; }

    /**
     * Groups are the same group when their GUIDs match.
     */
    @Override
    public boolean equals(Object obj) {
        // Two groups that both lack a GUID count as equal, because Objects.equals treats two nulls
        // as equal.
        return obj instanceof AdGroup && Objects.equals(guid, ((AdGroup) obj).guid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(guid);
    }

    @Override
    public String toString() {
        // Prints as DOMAIN\name; for example, domain CORP and name Staff give "AdGroup
        // [CORP\Staff, guid=...]".
        return "AdGroup [" + domain + "\\" + name + ", guid=" + guid + "]";
    }
}
