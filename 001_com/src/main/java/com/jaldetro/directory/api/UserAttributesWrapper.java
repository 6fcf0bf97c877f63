package com.jaldetro.directory.api;

import javax.naming.directory.Attributes;

/**
 * A user read during a cache refresh, queued with its attributes until its groups are fetched.
 */
public class UserAttributesWrapper {

    private final String loginName;
    private final String distinguishedName;
    private final Attributes attributes;

    public UserAttributesWrapper(String loginName, String distinguishedName, Attributes attributes) {
        this.loginName = loginName;
        this.distinguishedName = distinguishedName;
        this.attributes = attributes;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
