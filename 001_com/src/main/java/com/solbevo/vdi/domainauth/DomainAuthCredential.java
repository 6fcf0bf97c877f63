package com.solbevo.vdi.domainauth;

/**
 * Credentials an administrator stored for a domain (a pae-DomainAuthCredential entry): with them
 * a secondary context is opened for that domain when the administrator's own account cannot
 * reach it. The password is kept obfuscated, as stored.
 */
public class DomainAuthCredential {

    private final String domain;
    private final String username;
    private final String obfuscatedPassword;

    public DomainAuthCredential(String domain, String username, String obfuscatedPassword) {
        this.domain = domain;
        this.username = username;
        this.obfuscatedPassword = obfuscatedPassword;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public String getObfuscatedPassword() {
        return obfuscatedPassword;
    }
}
