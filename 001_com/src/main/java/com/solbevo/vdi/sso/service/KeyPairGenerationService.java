package com.solbevo.vdi.sso.service;

import com.solbevo.vdi.sso.service.impl.KeyPairNativeStorageException;
import com.solbevo.vdi.sso.service.impl.LdapKeyStoreException;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.directory.Attributes;

public interface KeyPairGenerationService {
    /**
     * Refresh key if it has been long agreed in KeyPairOptions.
     */
    void refreshKeyPair() throws KeyPairNativeStorageException;

    /**
     * Generate a new key pair until one key pair is successfully generated.
     * Multiple nodes might attempt to generate a new key pair. One of the nodes
     * will be successful and the other nodes would just retry after a brief wait
     * and use the key pair generated. This should eliminate the situation when
     * multiple nodes generated new key pairs and shared with DS, but only one key
     * pair is effective until the next refresh.
     */
    void generateKeyPairWithRetry() throws KeyPairNativeStorageException;

    /**
     * Generate a new key pair and share it among the nodes of the VDM instance.
     *
     * @return true if a new key pair was successfully generated, or false if a new
     *         key pair is not needed, or an exception if any exception occurs.
     */
    boolean generateKeyPair() throws KeyPairNativeStorageException;

    /**
     * Retrieve up to two effective public keys .
     */
    List<Key> getPublicKeys() throws LdapKeyStoreException;

    /**
     * Retrieve the private key for signing.
     */
    Key getPrivateKey() throws KeyPairNativeStorageException;

    /**
     * Retrieve up to two effective public keys in the LDAP format.
     */
    List<Attributes> getAllPublicKeys() throws LdapKeyStoreException;

    /**
     * Retrieve the public certificate for signing, which is used to verify the
     * signature that is signed by the private key.
     */
    X509Certificate getPublicCertificate() throws KeyPairNativeStorageException;

    /**
     * @return all the certificates for the key pair(s) referenced in the SSO JWT config. There may be a single, or two in the case of some fallback mechanism.
     */
    X509Certificate[] getAllCertificates() throws KeyPairNativeStorageException;
}
