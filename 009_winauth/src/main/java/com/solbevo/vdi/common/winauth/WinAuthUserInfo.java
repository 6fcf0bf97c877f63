/*
 * Holds the user fields read once from a WinAuth answer, with no setters. Strings that are absent
 * stay null, and flags that are absent read false. ServiceUserContext and the WinAuthUtils lookups
 * build it from each answer.
 */
package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.List;

/**
 * A directory user as the WinAuth service describes it.
 */
public class WinAuthUserInfo {

    private final String userName;
    private final String domainName;
    private final String logonUpn;
    private final String sid;
    private final String[] groupList;
    private final String cn;
    private final String sn;
    private final String givenName;
    private final String email;
    private final boolean disabled;
    private final boolean lockedOut;
    private final boolean expired;
    private final boolean outsideLogonHours;

    /**
     * Reads the user from a WinAuth response: "userName", "domainName", "upn", "sid", the "group"
     * elements, "cn", "sn", "givenName", "mail" and the flags "disabled", "lockedOut", "expired",
     * "outsideLogonHours".
     */
    public WinAuthUserInfo(PropertyBag values) {
        userName = values.get("userName", null);
        domainName = values.get("domainName", null);
        logonUpn = values.get("upn", null);
        sid = values.get("sid", null);
        // Each "group" value is turned into text with String.valueOf, so values that are not
        // strings are stored as text too; the array has one slot per value.
        List<Object> groups = values.getAll("group");
        groupList = new String[groups.size()];
        for (int i = 0; i < groupList.length; i++) {
            groupList[i] = String.valueOf(groups.get(i));
        }
        cn = values.get("cn", null);
        sn = values.get("sn", null);
        givenName = values.get("givenName", null);
        email = values.get("mail", null);
        // An absent flag reads false, so a flag the service did not send looks the same as one
        // reported false.
        disabled = values.getBool("disabled", false);
        lockedOut = values.getBool("lockedOut", false);
        expired = values.getBool("expired", false);
        outsideLogonHours = values.getBool("outsideLogonHours", false);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getLogonUpn() {
        return logonUpn;
    }

    public String getSid() {
        return sid;
    }

    /**
     * @return the SIDs of the groups the user is in
     */
    public String[] getGroupList() {
        // A copy is returned so callers cannot change the stored groups.
        return groupList.clone();
    }

    public String getcn() {
        return cn;
    }

    public String getsn() {
        return sn;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isLockedOut() {
        return lockedOut;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isOutsideLogonHours() {
        return outsideLogonHours;
    }

    @Override
    public String toString() {
        return domainName + "\\" + userName + " (" + sid + ")";
    }
}
