package com.jaldetro.directory.api;

import com.jaldetro.directory.model.AdUser;

/**
 * A user found by name, with the domain it was found in; the user is null when none matched.
 */
public class AdFindUserResult {

    private final AdUser user;
    private final String domainName;

    public AdFindUserResult(AdUser user, String domainName) {
        this.user = user;
        this.domainName = domainName;
    }

    public boolean isFound() {
        return user != null;
    }

    public AdUser getUser() {
        return user;
    }

    public String getDomainName() {
        return domainName;
    }
}
