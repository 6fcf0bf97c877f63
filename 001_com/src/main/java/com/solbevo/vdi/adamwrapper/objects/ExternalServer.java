/*
 * Holds the connection details of one external server. Every value is passed to a single
 * constructor and, except for the encryption public key, cannot change afterwards. The getters
 * return the stored strings, and only the public key has a setter.
 */
package com.solbevo.vdi.adamwrapper.objects;

/**
 * A server outside the pod the broker works with, such as another deployment (an entry under the
 * external server container). The password is kept as its cipher string.
 */
public class ExternalServer {

    private final String id;
    private final String label;
    private final String type;
    private final String url;
    private final String podUrl;
    private final String username;
    private final String domain;
    /**
     * Holds the password in cipher form only; this class neither encrypts nor decrypts it.
     */
    private final String passwordCipherString;
    private final String jwtAuthenticatorId;
    private final String certificate;
    private final String certificateType;
    /**
     * The only non-final field: setEncryptionPublicKey can replace the value given to the
     * constructor, including with null.
     */
    private String encryptionPublicKey;

    /**
     * All twelve parameters are Strings taken in positional order, so swapping two arguments, such
     * as url and podUrl, compiles without error and stores each value in the other's field; nulls
     * are stored as given.
     */
    public ExternalServer(String id, String label, String type, String url, String podUrl, String username, String domain, String passwordCipherString, String jwtAuthenticatorId, String certificate, String certificateType, String encryptionPublicKey) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.url = url;
        this.podUrl = podUrl;
        this.username = username;
        this.domain = domain;
        this.passwordCipherString = passwordCipherString;
        this.jwtAuthenticatorId = jwtAuthenticatorId;
        this.certificate = certificate;
        this.certificateType = certificateType;
        this.encryptionPublicKey = encryptionPublicKey;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPodUrl() {
        return podUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getPasswordCipherString() {
        return passwordCipherString;
    }

    public String getJwtAuthenticatorId() {
        return jwtAuthenticatorId;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public String getEncryptionPublicKey() {
        return encryptionPublicKey;
    }

    public void setEncryptionPublicKey(String encryptionPublicKey) {
        this.encryptionPublicKey = encryptionPublicKey;
    }

}
