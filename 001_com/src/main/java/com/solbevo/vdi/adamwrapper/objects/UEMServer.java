package com.solbevo.vdi.adamwrapper.objects;

/**
 * A unified endpoint management server the pod reports to (an entry under the UEM server
 * container). The password is kept as its cipher string.
 */
public class UEMServer {

    private final String id;
    private final String label;
    private final String url;
    private final String orgName;
    private final String username;
    private final String passwordCipherString;

    public UEMServer(String id, String label, String url, String orgName, String username, String passwordCipherString) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.orgName = orgName;
        this.username = username;
        this.passwordCipherString = passwordCipherString;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordCipherString() {
        return passwordCipherString;
    }

}
