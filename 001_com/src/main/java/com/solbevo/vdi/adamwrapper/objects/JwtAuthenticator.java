/*
 * Carries the settings of one JWT authenticator: its id, URL, accepted public keys, issuer,
 * refresh interval, timeout, pod-level flag and dn. Every field has a getter and a setter, and the
 * constructor and setters store values as given, with no checks or copies.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.io.Serializable;
import java.util.Set;

public class JwtAuthenticator implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized data readable after the class is recompiled, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 8321456789012345678L;
    private String id;
    private String url;
    /**
     * Stored by reference in the constructor and in setPublicKeys, so later changes to the
     * caller's set show through getPublicKeys.
     */
    private Set<String> publicKeys;
    private String issuer;
    /**
     * These boxed Integer values may be null, which a caller that unboxes them must handle.
     */
    private Integer refreshIntervalInSec;
    private Integer timeoutInSec;
    private boolean podLevelEnabled;
    private String dn;

    public JwtAuthenticator(String id, String url, Set<String> publicKeys, String issuer, Integer refreshIntervalInSec, Integer timeoutInSec, boolean podLevelEnabled, String dn) {
        this.id = id;
        this.url = url;
        this.publicKeys = publicKeys;
        this.issuer = issuer;
        this.refreshIntervalInSec = refreshIntervalInSec;
        this.timeoutInSec = timeoutInSec;
        this.podLevelEnabled = podLevelEnabled;
        this.dn = dn;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Set<String> getPublicKeys() {
        return this.publicKeys;
    }

    public void setPublicKeys(Set<String> publicKeys) {
        this.publicKeys = publicKeys;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Integer getRefreshIntervalInSec() {
        return this.refreshIntervalInSec;
    }

    public void setRefreshIntervalInSec(Integer refreshIntervalInSec) {
        this.refreshIntervalInSec = refreshIntervalInSec;
    }

    public Integer getTimeoutInSec() {
        return this.timeoutInSec;
    }

    public void setTimeoutInSec(Integer timeoutInSec) {
        this.timeoutInSec = timeoutInSec;
    }

    public boolean isPodLevelEnabled() {
        return this.podLevelEnabled;
    }

    public void setPodLevelEnabled(boolean podLevelEnabled) {
        this.podLevelEnabled = podLevelEnabled;
    }

    public String getDn() {
        return this.dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }
}
