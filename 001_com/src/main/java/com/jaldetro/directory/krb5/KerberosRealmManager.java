package com.jaldetro.directory.krb5;

import com.jaldetro.directory.model.AdAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Kerberos realms of the domains in use, each with the domain controllers that serve as its
 * KDCs. The krb5.conf file is rewritten when a realm or its KDC list changes.
 */
public class KerberosRealmManager {
    private static final Logger logger = LogManager.getLogger();

    private static final KerberosRealmManager instance = new KerberosRealmManager();

    /** Keyed by realm name. */
    private final Map<String, Realm> realms = new TreeMap<>();

    public static KerberosRealmManager getInstance() {
        return instance;
    }

    /**
     * Sets the KDCs of the addresses' domain to the active addresses' host names, in list order.
     * Addresses without a domain or host name are skipped.
     */
    public synchronized void addOrUpdateKerberosRealm(List<AdAddress> addresses) throws Exception {
        Map<String, Realm> updated = new TreeMap<>();
        for (AdAddress address : addresses) {
            if (!address.isActive() || address.getDnsDomainName() == null || address.getDnsHostName() == null) {
                continue;
            }
            String domain = address.getDnsDomainName();
            updated.computeIfAbsent(domain.toUpperCase(Locale.ROOT), r -> new Realm(r, domain))
                    .kdcs.add(address.getDnsHostName());
        }
        boolean changed = false;
        for (Realm realm : updated.values()) {
            if (!realm.equals(realms.get(realm.getRealmName()))) {
                realms.put(realm.getRealmName(), realm);
                changed = true;
            }
        }
        if (changed) {
            logger.info("Kerberos realms changed, rewriting configuration: {}", realms.values());
            KerberosConfig.refreshKrb5ConfigFile(new ArrayList<>(realms.values()));
        }
    }

    public synchronized Collection<Realm> getRealms() {
        return new ArrayList<>(realms.values());
    }

    /**
     * A realm: its name (the domain in upper case), the domain and its KDC host names.
     */
    public static class Realm {
        private final String realmName;
        private final String domainFqdn;
        private final Set<String> kdcs = new LinkedHashSet<>();

        Realm(String realmName, String domainFqdn) {
            this.realmName = realmName;
            this.domainFqdn = domainFqdn;
        }

        public String getRealmName() {
            return realmName;
        }

        public String getDomainFqdn() {
            return domainFqdn;
        }

        public Collection<String> getKdcs() {
            return kdcs;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Realm)) {
                return false;
            }
            Realm o = (Realm) obj;
            return realmName.equals(o.realmName) && new ArrayList<>(kdcs).equals(new ArrayList<>(o.kdcs));
        }

        @Override
        public int hashCode() {
            return Objects.hash(realmName, kdcs);
        }

        @Override
        public String toString() {
            return realmName + kdcs;
        }
    }
}
