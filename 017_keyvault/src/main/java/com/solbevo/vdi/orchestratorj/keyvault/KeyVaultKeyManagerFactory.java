/*
 * Supplies TLS key managers whose keys and chains come straight from a KeyStore. engineInit wraps
 * the store and a private copy of the password in one StoreKeyManager, which engineGetKeyManagers
 * then hands out. Each alias lookup, chain request and key request queries the store anew, and
 * entries are chosen only by the public key algorithm of their certificate. Store failures and
 * unusable entries come back as null.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * KeyManagerFactory of type {@link KeyVaultKeyStore#NAME}: its key manager serves the key entries
 * of the key store it is initialised with (a key vault KeyStore) and reads them from the store at
 * every handshake, so an entry the vault renews, or makes after the start, is used at once. The
 * keys are read with the password given to init (null for the key vault).
 */
public class KeyVaultKeyManagerFactory extends KeyManagerFactorySpi {

    private KeyManager[] keyManagers;

    @Override
    protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException {
        // Without a store there is nothing to serve, so the factory refuses here rather than at
        // the first handshake.
        if (keyStore == null) {
            throw new KeyStoreException("No key store");
        }
        // The password is cloned so that a caller wiping its array afterwards does not change what
        // getPrivateKey passes to the store.
        keyManagers = new KeyManager[] {new StoreKeyManager(keyStore, password == null ? null : password.clone())};
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("The key vault key manager takes a key store");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (keyManagers == null) {
            throw new IllegalStateException("KeyManagerFactory not initialized");
        }
        // The returned array is a copy, but the manager inside it is the same shared instance.
        return keyManagers.clone();
    }

    private static final class StoreKeyManager extends X509ExtendedKeyManager {

        private final KeyStore store;
        private final char[] password;

        StoreKeyManager(KeyStore store, char[] password) {
            this.store = store;
            this.password = password;
        }

        /**
         * @return the key entries whose certificate's key is of the type ("RSA", "EC"; of "EC_RSA"
         *         the part before '_'), none as null
         */
        private String[] aliases(String keyType) {
            if (keyType == null) {
                return null;
            }
            // For example, "EC_RSA" gives "EC" and "RSA" stays "RSA"; the result is compared,
            // ignoring case, with the algorithm of the certificate's key.
            String algorithm = keyType.split("_")[0];
            List<String> found = new ArrayList<>();
            try {
                for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    // Only key entries count, since a trusted-certificate entry has no private key
                    // to present.
                    Certificate certificate = store.isKeyEntry(alias) ? store.getCertificate(alias) : null;
                    if (certificate != null && algorithm.equalsIgnoreCase(certificate.getPublicKey().getAlgorithm())) {
                        found.add(alias);
                    }
                }
            } catch (KeyStoreException e) {
                // A store that cannot be enumerated is reported as having no alias.
                return null;
            }
            // An empty result becomes null, which is what the key manager contract expects when
            // nothing matches.
            return found.isEmpty() ? null : found.toArray(new String[0]);
        }

        private String first(String[] keyTypes) {
            // Types are tried in the given order, and the first alias the store enumerates for the
            // first type that has any is chosen; issuers and the socket or engine are not
            // consulted.
            for (String keyType : keyTypes == null ? new String[0] : keyTypes) {
                String[] found = aliases(keyType);
                if (found != null) {
                    return found[0];
                }
            }
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return first(keyTypes);
        }

        @Override
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return first(keyTypes);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // The server side asks for a single key type, so it takes the same first-match path.
            return first(new String[] {keyType});
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return first(new String[] {keyType});
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            try {
                Certificate[] chain = store.getCertificateChain(alias);
                // Copying into an X509Certificate array throws ArrayStoreException if any element
                // is another certificate type, and that case yields null.
                return chain == null || chain.length == 0 ? null
                        : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            } catch (KeyStoreException | ArrayStoreException e) {
                return null;
            }
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            try {
                Key key = store.getKey(alias, password);
                // A secret-key entry or an unknown alias yields null, as does any failure to
                // recover the key.
                return key instanceof PrivateKey ? (PrivateKey) key : null;
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }
}
