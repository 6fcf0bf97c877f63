/*
 * Wraps a fixed array of trust managers in the standard TrustManagerFactory API, so code that
 * expects a factory gets these managers whether or not init was called.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * A TrustManagerFactory that hands out trust managers made beforehand; init does nothing.
 */
public class StaticTrustManagerFactory extends TrustManagerFactory {
    /**
     * An anonymous subclass, because Provider's constructors are protected.
     */
    private static final Provider PROVIDER = new Provider("StaticTrustManager", "1.0", "Fixed trust managers") {
        private static final long serialVersionUID = 1L;
    };

    public StaticTrustManagerFactory(final TrustManager[] managers) {
        super(new TrustManagerFactorySpi() {
            @Override
            protected void engineInit(KeyStore ks) {
            }

            @Override
            protected void engineInit(ManagerFactoryParameters spec) {
            }

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                // The constructor keeps the caller's array itself. Each call hands out a copy, so
                // a caller replacing entries does not change later results, while the manager
                // objects stay shared.
                return managers.clone();
            }
        }, PROVIDER, "Static");
    }
}
