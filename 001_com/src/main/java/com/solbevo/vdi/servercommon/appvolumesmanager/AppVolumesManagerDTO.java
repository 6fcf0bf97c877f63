package com.solbevo.vdi.servercommon.appvolumesmanager;

import com.solbevo.vdi.crypto.DestroyableString;

/**
 * Connection settings of one App Volumes Manager, as read from its LDAP entry
 * (pae-URL, pae-PortNumber, pae-AdDomainUsername, pae-ADPassword).
 */
public class AppVolumesManagerDTO {

    private final int port;
    private final String url;
    private final DestroyableString password;
    private final String username;

    public AppVolumesManagerDTO(int port, String url, DestroyableString password, String username) {
        this.port = port;
        this.url = url;
        this.password = password;
        this.username = username;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    public DestroyableString getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the base address of the manager's API: the URL, with the port when the URL has none
     */
    public String getBaseUrl() {
        String base = url.contains("://") ? url : "https://" + url;
        String hostPart = base.substring(base.indexOf("://") + 3);
        if (!hostPart.contains(":")) {
            int slash = hostPart.indexOf('/');
            String host = slash < 0 ? hostPart : hostPart.substring(0, slash);
            String rest = slash < 0 ? "" : hostPart.substring(slash);
            base = base.substring(0, base.indexOf("://") + 3) + host + ":" + port + rest;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
