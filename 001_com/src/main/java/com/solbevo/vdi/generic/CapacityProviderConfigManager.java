/*
 * Singleton registry that maps each ProviderConfig by its normalised LDAP DN and routes LDAP
 * change notifications to the matching config. start() subscribes the instance to TomcatWorkItem,
 * so onReconfigure only receives events after it has been called. register and unregister keep the
 * map current, and unregister also uninitializes the config's provider by id. shutdown
 * unsubscribes first and then unregisters every remaining config.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Cache of all registered {@link ProviderConfig} instances, indexed by LDAP DN,
 * receiving reconfigure notifications from the {@link TomcatWorkItem}
 * infrastructure and dispatching them only to the affected config.
 */
public class CapacityProviderConfigManager implements IReconfigureNotification {

    private static final Logger log                    = Logger.getLogger(CapacityProviderConfigManager.class);
    private static final String CATEGORY_CAPACITY_SERVER  = "CapacityServer";
    private static final CapacityProviderConfigManager INSTANCE = new CapacityProviderConfigManager();

    /**
     * Keys are always DNs passed through Util.normaliseDN in register, unregister and
     * onReconfigure, so all three resolve one entry to the same key. Registering a second config
     * under the same normalised DN replaces the first.
     */
    private final ConcurrentMap<String, ProviderConfig> configsByDn = new ConcurrentHashMap<>();

    private CapacityProviderConfigManager() {}

    public static CapacityProviderConfigManager getInstance() {
        return INSTANCE;
    }

    public void start() {
        TomcatWorkItem.AddClient(this);
        log.debug("CapacityProviderConfigManager started — registered for LDAP notifications");
    }

    public synchronized void shutdown() {
        TomcatWorkItem.RemoveClient(this);
        for (final ProviderConfig config : this.configsByDn.values()) {
            // Each call removes that config and uninitializes its provider; the clear below
            // empties whatever is left.
            unregister(config);
        }
        this.configsByDn.clear();
        log.debug("CapacityProviderConfigManager shutdown — unregistered from LDAP notifications");
    }

    public synchronized void register(final ProviderConfig config) {
        final String normalisedDn = Util.normaliseDN(config.getDn());
        this.configsByDn.put(normalisedDn, config);
        log.debug("CapacityProviderConfigManager: registered {}", new Object[]{normalisedDn});
    }

    // Returns the registered ProviderConfig whose getId() matches
    // {@code providerId}, or {@code null} if no such config is registered.
    public ProviderConfig getById(final String providerId) {
        if (providerId == null) {
            return null;
        }
        // Linear scan over all configs; if several share an id, the first one the iteration
        // reaches is returned.
        for (final ProviderConfig c : this.configsByDn.values()) {
            if (providerId.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    // Removes the config from the registry and uninitializes its provider if it was still registered.
    public void unregister(final ProviderConfig config) {
        final String normalisedDn = Util.normaliseDN(config.getDn());
        synchronized (config) {
            // The two-argument remove succeeds only while the DN still maps to this exact
            // instance, so a config already replaced by a newer registration under the same DN is
            // neither removed nor has its provider uninitialized.
            if (this.configsByDn.remove(normalisedDn, config)) {
                ProviderLifecycleManager.uninitializeProvider(config.getId());
                log.debug("CapacityProviderConfigManager: unregistered {}", new Object[]{normalisedDn});
            }
        }
    }

    // Only events for CapacityServer entries are forwarded to the affected config.
    @Override
    public void onReconfigure(final String eventName, final PropertyBag parameters) {
        // A missing Category defaults to the empty string, which never matches, so the event is
        // dropped; the comparison ignores case.
        final String category = parameters.get("Category", "");
        if (!CATEGORY_CAPACITY_SERVER.equalsIgnoreCase(category)) {
            return;
        }
        final String targetDn = Util.normaliseDN(parameters.get("Target", ""));
        // A missing or empty Target cannot name a registered config, so the event is ignored.
        if (targetDn.isEmpty()) {
            return;
        }
        final ProviderConfig affected = this.configsByDn.get(targetDn);
        if (affected == null) {
            log.trace("CapacityProviderConfigManager: no registered config for DN {}, ignoring", new Object[]{targetDn});
            return;
        }
        log.debug("CapacityProviderConfigManager: dispatching LDAP change to ProviderConfig {}", new Object[]{targetDn});
        affected.reconfigureFromLdap();
    }

    public int size() {
        return this.configsByDn.size();
    }
}
