/*
 * Keeps one eagerly built registry of certificate handlers keyed by their concrete class. The
 * private constructor registers six built-in handlers; other code can add more through register,
 * look one up by class, list them all or gather the union of their LDAP attribute names. The map
 * is concurrent, so registration and lookups may run from different threads.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlSigningCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.CertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterSignCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlSigningCertHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CertificateHandlerRegistry {
    private static final CertificateHandlerRegistry INSTANCE = new CertificateHandlerRegistry();

    private final Map<Class<?>, CertificateHandler<CertificateData>> handlers = new ConcurrentHashMap<>();

    private CertificateHandlerRegistry() {
        registerHandlers();
    }

    public static CertificateHandlerRegistry getInstance() {
        return INSTANCE;
    }

    private void registerHandlers() {
        register(new ClusterSignCertHandler());
        register(new ClusterEncCertHandler());
        register(new SamlSigningCertHandler());
        register(new SamlEncCertHandler());
        register(new AdminSamlSigningCertHandler());
        register(new AdminSamlEncCertHandler());
    }

    public void register(CertificateHandler<CertificateData> handler) {
        // putIfAbsent makes the first handler of a class win; registering a second instance of the
        // same class is silently ignored.
        handlers.putIfAbsent(handler.getClass(), handler);
    }

    @SuppressWarnings("unchecked")
    public <T extends CertificateHandler<CertificateData>> T getHandler(Class<T> handlerClass) {
        // Lookup is by exact class, so a subclass or an unregistered class yields null.
        return (T) handlers.get(handlerClass);
    }

    public Collection<CertificateHandler<CertificateData>> getAllHandlers() {
        // A read-only view over the live map values, so handlers registered later appear in it.
        return Collections.unmodifiableCollection(handlers.values());
    }

    /**
     * Returns the set of all ldapAttributes used by all registered certificate handlers.
     */
    public Set<String> getAllLdapAttributes() {
        Set<String> ldapAttributes = new HashSet<>();
        // Builds a new mutable set on every call; names shared by several handlers appear once.
        for (CertificateHandler<CertificateData> handler : handlers.values()) {
            ldapAttributes.addAll(handler.ldapAttributes());
        }
        return ldapAttributes;
    }

}
