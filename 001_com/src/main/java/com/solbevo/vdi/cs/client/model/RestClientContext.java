package com.solbevo.vdi.cs.client.model;

import com.solbevo.vdi.sharedcredman.KeyDerivationManager;

/**
 * State of one session with a remote server: where it is, how to log in, the tokens the login
 * gave and the key agreed for sealing the password.
 */
public class RestClientContext {
    private final String baseUrl;
    private final AuthLogin authLogin;
    private AuthTokens authTokens;
    private ClientKeyDerivationSpec clientKeyDerivationSpec;
    private KeyDerivationManager.ServerKeyDerivative keyDerivative;
    private String clientReferenceId;

    /**
     * @param authLogin the password login; null logs in with this server's certificate
     */
    public RestClientContext(String baseUrl, AuthLogin authLogin) {
        this.baseUrl = baseUrl;
        this.authLogin = authLogin;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public AuthLogin getAuthLogin() {
        return authLogin;
    }

    public AuthTokens getAuthTokens() {
        return authTokens;
    }

    public void setAuthTokens(AuthTokens authTokens) {
        this.authTokens = authTokens;
    }

    /**
     * @return the access token of the login, or null before it
     */
    public String getAccessToken() {
        return authTokens == null ? null : authTokens.getAccessToken();
    }

    /**
     * @return the body that carries the refresh token to the refresh and logout calls
     */
    public RefreshToken getRefreshTokenWrapper() {
        RefreshToken wrapper = new RefreshToken();
        wrapper.setRefreshToken(authTokens == null ? null : authTokens.getRefreshToken());
        return wrapper;
    }

    public ClientKeyDerivationSpec getClientKeyDerivationSpec() {
        return clientKeyDerivationSpec;
    }

    public void setClientKeyDerivationSpec(ClientKeyDerivationSpec clientKeyDerivationSpec) {
        this.clientKeyDerivationSpec = clientKeyDerivationSpec;
    }

    public KeyDerivationManager.ServerKeyDerivative getKeyDerivative() {
        return keyDerivative;
    }

    public void setKeyDerivative(KeyDerivationManager.ServerKeyDerivative keyDerivative) {
        this.keyDerivative = keyDerivative;
    }

    public String getClientReferenceId() {
        return clientReferenceId;
    }

    public void setClientReferenceId(String clientReferenceId) {
        this.clientReferenceId = clientReferenceId;
    }
}
