package com.jaldetro.directory.api;

import com.jaldetro.directory.model.AdGroup;
import com.jaldetro.directory.model.AdUser;

import java.util.Map;

/**
 * The users of a domain, keyed by lower-case login name, and its groups, keyed by GUID.
 */
public class AdDomainUsersResult {

    private final Map<String, AdUser> users;
    private final Map<String, AdGroup> domainGroups;

    public AdDomainUsersResult(Map<String, AdUser> users, Map<String, AdGroup> domainGroups) {
        this.users = users;
        this.domainGroups = domainGroups;
    }

    public Map<String, AdUser> getUsers() {
        return users;
    }

    public Map<String, AdGroup> getDomainGroups() {
        return domainGroups;
    }
}
