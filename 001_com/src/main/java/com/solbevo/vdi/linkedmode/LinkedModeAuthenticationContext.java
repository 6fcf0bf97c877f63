package com.solbevo.vdi.linkedmode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The identity of the user on whose behalf a VIPA request is made: user name, domain and the
 * SIDs of the user and its groups. It travels with authenticated VIPA requests so the receiving
 * pod can act for the same user.
 */
public class LinkedModeAuthenticationContext {

    private final String userName;
    private final String userDomain;
    private final Set<String> usersSIDs;

    /**
     * @param userName the user's name
     * @param userDomain the user's domain
     * @param usersSIDs the SIDs of the user and its groups; copied, null means none
     */
    public LinkedModeAuthenticationContext(String userName, String userDomain, Set<String> usersSIDs) {
        this.userName = userName;
        this.userDomain = userDomain;
        this.usersSIDs = usersSIDs == null ? new HashSet<String>() : new HashSet<String>(usersSIDs);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    /**
     * @return the SIDs, read-only
     */
    public Set<String> getUsersSIDs() {
        return Collections.unmodifiableSet(usersSIDs);
    }

    @Override
    public String toString() {
        return "LinkedModeAuthenticationContext [user=" + userDomain + "\\" + userName + ", sids=" + usersSIDs.size() + "]";
    }
}
