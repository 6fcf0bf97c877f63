package com.solbevo.vdi.cs.client.model;

/**
 * Body of the refresh and logout calls: the refresh token.
 */
public class RefreshToken {
    private String refreshToken;

    public RefreshToken() {
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
