package com.solbevo.vdi.cs.client.model;

/**
 * Body of a password login. The password is the program's cipher string; after a key agreement
 * it is replaced by the password sealed with the agreed key.
 */
public class AuthLogin {
    private String username;
    private String password;
    private String clientReferenceId;

    public AuthLogin() {
    }

    public AuthLogin(String username, String password, String clientReferenceId) {
        this.username = username;
        this.password = password;
        this.clientReferenceId = clientReferenceId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientReferenceId() {
        return clientReferenceId;
    }
}
