/*
 * Holds a directory user as mapped from a search result: GUID and SID as text, the login and
 * principal names, the NetBIOS domain and the DN. It is a plain mutable holder that does not
 * override equals, so two instances are equal only when they are the same object.
 */
package com.jaldetro.directory.model;

/**
 * A user read from the directory.
 */
public class AdUser {

    private String guid;
    private String sid;
    /** sAMAccountName. */
    private String loginName;
    /** NetBIOS name of the user's domain. */
    private String domain;
    private String userPrincipalName;
    private String distinguishedName;

    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getUserPrincipalName() { return userPrincipalName; }
    public void setUserPrincipalName(String userPrincipalName) { this.userPrincipalName = userPrincipalName; }
    public String getDistinguishedName() { return distinguishedName; }
    public void setDistinguishedName(String distinguishedName) { this.distinguishedName = distinguishedName; }

    @Override
    public String toString() {
        // Shows DOMAIN\login with the UPN and GUID; the SID and DN are left out.
        return "AdUser [" + domain + "\\" + loginName + ", upn=" + userPrincipalName + ", guid=" + guid + "]";
    }
}
