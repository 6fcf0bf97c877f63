/*
 * Holds one folder record: its name, distinguished name, description, member DNs and allowed
 * content types, plus an optional object GUID. All values are fixed at construction and can only
 * be read afterwards, and the two lists are kept and returned as the same references the caller
 * passed in.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;

public class AdamFolder {

    private String ou;
    private String dn;
    private String description;
    private List<String> memberDNs;
    private List<ContentType> contentTypes;
    private String objectGUID;

    /**
     * The five-argument form delegates to the full constructor, so the object GUID is left null.
     */
    public AdamFolder(String ou, String dn, String description,
            List<String> memberDNs, List<ContentType> contentTypes) {
        this(ou, dn, description, memberDNs, contentTypes, null);
    }

    public AdamFolder(String ou, String dn, String description,
            List<String> memberDNs, List<ContentType> contentTypes,
            String objectGUID) {
        this.ou = ou;
        this.dn = dn;
        this.description = description;
        this.memberDNs = memberDNs;
        this.contentTypes = contentTypes;
        this.objectGUID = objectGUID;
    }

    /**
     * Kinds of content a folder may hold; a folder lists any number of them through contentTypes.
     */
    public enum ContentType {
        CONTENT_DESKTOP,
        CONTENT_CVP,
        CONTENT_THINAPP,
    }

    public String getOu() {
        return ou;
    }

    public String getDn() {
        return dn;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getMemberDNs() {
        return memberDNs;
    }

    public List<ContentType> getContentTypes() {
        return contentTypes;
    }

    public String getObjectGUID() {
        return objectGUID;
    }
}
