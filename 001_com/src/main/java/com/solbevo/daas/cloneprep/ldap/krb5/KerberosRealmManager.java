/*
 * Keeps a reference-counted registry of Kerberos realms keyed by realm name, and rewrites the
 * Kerberos config from the full set when a realm is first added or when its last user is released.
 * To add a realm for an LDAP connection, the manager either records the connection's id on an
 * existing Realm, or looks up the domain's KDCs through DNS SRV records, stores a new Realm and
 * refreshes the config with every known realm. Deleting removes the id, and once no ids remain it
 * drops the realm and refreshes the config. Both public methods are synchronized on the manager,
 * so each lookup and the insert or removal that follows it happen as one step.
 */
package com.solbevo.daas.cloneprep.ldap.krb5;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.ClassLoadingUtil;
import com.solbevo.daas.cloneprep.ldap.LdapConnectionSpec;
import com.solbevo.daas.cloneprep.ldap.LdapException;
import com.solbevo.daas.cloneprep.ldap.dns.DnsLookup;
import com.solbevo.daas.cloneprep.ldap.dns.DnsSrvRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KerberosRealmManager {

  private static final CPLogger logger = new CPLogger(KerberosRealmManager.class);

  /**
   * Track used realms.
   */
  private final Map<String, Realm> knownRealms = new ConcurrentHashMap<>();

  /**
   * Represents a Kerberos realm and information relevant to adding it
   * to krb5.conf.
   */
  static class Realm {
    private final String realmName;
    private final String domainFqdn;
    /**
     * KDC service records found through DNS for the realm's domain, kept as passed to the
     * constructor and returned as is by getKdcs.
     */
    private final List<DnsSrvRecord> kdcs;

    /**
     * <p>Contains the unique ids of the {@link LdapConnectionContext}
     * objects that are currently using this realm.
     */
    private final Set<String> usedInLdapConnectionContext =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private Realm(String realmName, String domainFqdn, List<DnsSrvRecord> kdcSrvRecords) {
      this.realmName = realmName;
      this.domainFqdn = domainFqdn;
      this.kdcs = kdcSrvRecords;
    }

    String getRealmName() {
      return realmName;
    }

    String getDomainFqdn() {
      return domainFqdn;
    }

    List<DnsSrvRecord> getKdcs() {
      return kdcs;
    }

    /**
     * The set ignores a duplicate id, so an id added twice is released by a single removal.
     */
    private void addLdapConnectionContext(String ldapConnectionContextId) {
      this.usedInLdapConnectionContext.add(ldapConnectionContextId);
    }

    private void removeLdapConnectionContext(String ldapConnectionContextId) {
      // Removing an id that was never added fails this assertion rather than passing silently.
      Assert.that(this.usedInLdapConnectionContext.contains(ldapConnectionContextId),
          "relam " + realmName + " is not used in LdapConnectionContext " + ldapConnectionContextId);
      this.usedInLdapConnectionContext.remove(ldapConnectionContextId);
    }

    /**
     * Determine if this realm is no longer used.
     */
    private boolean isNoLongerUsed() {
      // True once every context id has been removed; the manager then drops the realm and rewrites
      // the config.
      return this.usedInLdapConnectionContext.isEmpty();
    }
  }

  /**
   * KerberosRealmManager factory.
   */
  public static class KerberosRealmManagerFactory {
    public static KerberosRealmManager create() {
      // Builds the manager through ClassLoadingUtil instead of calling its constructor directly.
      return (KerberosRealmManager) ClassLoadingUtil.createInstance(KerberosRealmManager.class);
    }
  }

  public synchronized void addKerberosRealmIfNecessary(
      LdapConnectionSpec connSpec,
      String ldapContextId) throws LdapException {
    String realmName = connSpec.getKerberosRealmName();
    Realm realm = this.knownRealms.get(realmName);
    // An existing realm only gains a user here, and the config file is left alone because its
    // contents do not change. The recorded id is the context id followed by the password's hash
    // code, so a later delete must pass that same combined string.
    if (realm != null) {
      // Realm is already being used, just add this LDAP context.
      realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
    } else {
      addKerberosRealm(connSpec, ldapContextId);
    }
  }

  public synchronized void deleteKerberosRealmIfNoLongerUsed(
      String realmName,
      String id) throws LdapException {

    Realm realm = this.knownRealms.get(realmName);

    if (realm == null) {
      // An unknown realm name is reported as an error rather than ignored.
      throw new LdapException("No such realm " + realmName);
    }

    realm.removeLdapConnectionContext(id);

    // The realm leaves the map before the refresh, so the rewritten config lists only realms still
    // in use.
    if (realm.isNoLongerUsed()) {
      this.knownRealms.remove(realmName);
      KerberosConfig.refreshKrb5ConfigFile(this.knownRealms.values());
    }
  }

  private void addKerberosRealm(LdapConnectionSpec connSpec, String ldapContextId) throws LdapException {

    String realmName = connSpec.getKerberosRealmName();

    List<Realm> allRealms = new ArrayList<Realm>();
    Realm realm = null;
    // We may already be directed to use this realm upon reconnect or re-authentication.
    if (this.knownRealms.containsKey(realmName)) {
      realm = this.knownRealms.get(realmName);
      realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
    } else {
      // Resolves the KDCs from the domain FQDN, the site and the DNS provider URL; if this lookup
      // throws, nothing has been stored in the map yet.
      List<DnsSrvRecord> kdcSrvRecords = DnsLookup.getInstance()
          .lookupKDCs(connSpec.getDomainFqdn(), connSpec.getSite(), connSpec.getDnsProviderUrl());

      realm = new Realm(realmName, connSpec.getDomainFqdn(), kdcSrvRecords);
      realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
      // Stored only after its first context id is added, so a registered realm does not start out
      // empty.
      this.knownRealms.put(realmName, realm);

    }

    // The config is rewritten from a copy of all known realms, including the one just added.
    allRealms.addAll(this.knownRealms.values());
    KerberosConfig.refreshKrb5ConfigFile(allRealms);
  }

}
