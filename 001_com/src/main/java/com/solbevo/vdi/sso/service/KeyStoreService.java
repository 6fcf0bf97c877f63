package com.solbevo.vdi.sso.service;

import com.solbevo.vdi.sso.service.impl.LdapKeyStoreException;

import java.security.Key;
import java.security.PublicKey;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Store and retrieve keys.
 */
public interface KeyStoreService {
    /**
     * Store up to two public keys.
     */
    boolean storePublicKeys(List<PublicKey> keys) throws LdapKeyStoreException;

    /**
     * Retrieve up to two public keys.
     */
    List<Key> getPublicKeys() throws LdapKeyStoreException;

    List<Attributes> getAllPublicKeys() throws LdapKeyStoreException;
}
