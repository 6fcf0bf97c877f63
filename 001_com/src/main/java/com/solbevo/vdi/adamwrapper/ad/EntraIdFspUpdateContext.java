package com.solbevo.vdi.adamwrapper.ad;

/**
 * What an Entra ID sign-in tells about a user, for updating the user's foreign security
 * principal: the SID the broker knows, the user and domain names, and the Entra login id and
 * object id.
 */
public class EntraIdFspUpdateContext {

    private final String userSid;
    private String user;
    private String domain;
    private String entraLoginId;
    private String entraUserOid;

    public EntraIdFspUpdateContext(String userSid) {
        this.userSid = userSid;
    }

    public String getUserSid() {
        return userSid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEntraLoginId() {
        return entraLoginId;
    }

    public void setEntraLoginId(String entraLoginId) {
        this.entraLoginId = entraLoginId;
    }

    public String getEntraUserOid() {
        return entraUserOid;
    }

    public void setEntraUserOid(String entraUserOid) {
        this.entraUserOid = entraUserOid;
    }
}
