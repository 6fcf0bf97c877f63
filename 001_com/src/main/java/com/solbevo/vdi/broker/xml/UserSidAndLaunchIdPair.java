package com.solbevo.vdi.broker.xml;

import java.util.Objects;

/**
 * A user (by SID) and the desktop or application the user launches: the key under which
 * DuplicateRequestChecker remembers a launch in progress.
 */
public final class UserSidAndLaunchIdPair {

    private final String userSid;
    private final String launchId;

    public UserSidAndLaunchIdPair(String userSid, String launchId) {
        this.userSid = userSid;
        this.launchId = launchId;
    }

    public String getUserSid() {
        return userSid;
    }

    public String getLaunchId() {
        return launchId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserSidAndLaunchIdPair)) {
            return false;
        }
        UserSidAndLaunchIdPair p = (UserSidAndLaunchIdPair) o;
        return Objects.equals(userSid, p.userSid) && Objects.equals(launchId, p.launchId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userSid, launchId);
    }

    @Override
    public String toString() {
        return userSid + ":" + launchId;
    }
}
