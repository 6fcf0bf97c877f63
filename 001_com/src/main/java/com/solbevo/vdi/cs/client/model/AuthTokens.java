package com.solbevo.vdi.cs.client.model;

/**
 * Tokens a login returns: the access token sent with each call and the refresh token that renews it.
 */
public class AuthTokens {
    private String accessToken;
    private String refreshToken;

    public AuthTokens() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
