package com.solbevo.vdi.cs.client.model;

/**
 * Answer of the refresh call: a new access token.
 */
public class AccessToken {
    private String accessToken;

    public AccessToken() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
