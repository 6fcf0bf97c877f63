/*
 * Serves the no-trust domains to the AD service as its domain callback, building each AdDomain
 * from a directory entry under OU=ADDomain,OU=Properties on every call, with nothing cached.
 * getDomainNames lists the entries' cn values. getDomain reads one entry by NetBIOS name and fills
 * in the DNS suffix, the base DN, the domain controllers, the site and a primary service account,
 * decrypting its password when it is tagged. Creating the singleton, which happens when the class
 * is first initialized, registers it with the AD service as that service's domain source. After
 * registerForLdapNotifications, directory change notifications whose target lies under the domains
 * container reach the listener set by setNoTrustDomainChangeListener.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdDomainAccount;
import com.jaldetro.directory.service.AdServiceFactory;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * The Active Directory domains this pod reaches without a trust (no-trust domains), as persisted
 * in the directory: one entry CN=&lt;NetBIOS name&gt; under OU=ADDomain,OU=Properties with the
 * domain's DNS name, its domain controllers and site, and the service account (user and password,
 * the password encrypted). It is the domain source of the AD service, read afresh on every call,
 * and tells the no-trust domain listener when those entries change.
 */
public class LdapAdDomainConfig implements AdDomainCallback, IReconfigureNotification {
    private static final Logger log = Logger.getLogger(LdapAdDomainConfig.class);

    /**
     * Container of the domain entries, relative to the context LdapContextManager opens;
     * onReconfigure also matches change targets against it, ignoring case.
     */
    static final String DOMAINS_RDN = "OU=ADDomain,OU=Properties";
    private static final String OBJECT_CLASS = "pae-ADDomain";
    private static final String ATTR_FQDN = "pae-AdDomainFQDN";
    private static final String ATTR_USERNAME = "pae-AdDomainUsername";
    private static final String ATTR_PASSWORD = "pae-AdDomainPassword";
    private static final String ATTR_CONTROLLERS = "pae-AdDomainControllers";
    private static final String ATTR_SITE = "pae-AdDomainSite";

    private static final String EVENT_LDAP = "ldap";
    private static final String EVENT_TARGET = "target";

    private static final LdapAdDomainConfig instance = new LdapAdDomainConfig();

    /**
     * volatile because notification threads read it without the lock; onReconfigure copies it to a
     * local before the null check, so a concurrent reset to null cannot slip in between.
     */
    private volatile DomainChangeListener noTrustDomainChangeListener;
    /**
     * Guarded by the synchronized register and deregister methods, so TomcatWorkItem gets at most
     * one add per remove.
     */
    private boolean registered = false;

    public static LdapAdDomainConfig getInstance() {
        return instance;
    }

    private LdapAdDomainConfig() {
        // The AD service takes its no-trust domains from here.
        AdServiceFactory.getInstance().getAdService().setAdDomainCallback(this);
    }

    /**
     * @param listener told when a no-trust domain is added, changed or removed
     */
    public void setNoTrustDomainChangeListener(final DomainChangeListener listener) {
        this.noTrustDomainChangeListener = listener;
    }

    /**
     * Repeat calls do nothing while registered; deRegisterFromLdapNotifications undoes it and
     * allows a later registration.
     */
    public synchronized void registerForLdapNotifications() {
        if (!registered) {
            TomcatWorkItem.AddClient(this);
            registered = true;
        }
    }

    public synchronized void deRegisterFromLdapNotifications() {
        if (registered) {
            TomcatWorkItem.RemoveClient(this);
            registered = false;
        }
    }

    @Override
    public void onReconfigure(final String notificationName, final PropertyBag parameters) {
        if (!EVENT_LDAP.equalsIgnoreCase(notificationName)) {
            return;
        }
        // A missing target defaults to empty and matches nothing. The check is a substring test,
        // so a change to any entry inside the container, e.g.
        // "cn=corp,ou=addomain,ou=properties,...", triggers the listener.
        final String target = parameters.get(EVENT_TARGET, "").toLowerCase();
        if (target.contains(DOMAINS_RDN.toLowerCase())) {
            log.debug("No-trust domain changed: " + target);
            final DomainChangeListener listener = noTrustDomainChangeListener;
            if (listener != null) {
                // Runs on the notifying thread and tells only that something changed, not which
                // domain changed.
                listener.domainChanged();
            }
        }
    }

    /**
     * @return the NetBIOS names of the persisted domains; none when the directory cannot be read
     */
    public List<String> getPersistedDomains() {
        final List<String> names = new ArrayList<>();
        DirContext ctx = null;
        try {
            // Each call takes a context from LdapContextManager and closes it in finally.
            ctx = LdapContextManager.getInstance().getLdapContext();
            final SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[] {"cn"});
            // One-level search for entries of the domain object class; the class name goes in as a
            // filter argument, which JNDI escapes.
            final NamingEnumeration<SearchResult> found = ctx.search(DOMAINS_RDN, "(objectClass={0})",
                    new Object[] {OBJECT_CLASS}, controls);
            while (found.hasMore()) {
                // Entries without a cn are skipped.
                final String cn = Util.processStringAttr(found.next().getAttributes(), "cn");
                if (cn != null) {
                    names.add(cn);
                }
            }
        } catch (NamingException e) {
            log.warn("Cannot read the no-trust domains: " + e.getMessage());
            // Any directory failure yields an empty list, so
            // HorizonAdServiceClient.isFeatureEnabled reports the feature as off.
            return Collections.emptyList();
        } finally {
            Util.closeContext(ctx, false);
        }
        return names;
    }

    @Override
    public List<String> getDomainNames() {
        // The AD service's domain names are exactly the persisted ones, read from the directory
        // again on each call.
        return getPersistedDomains();
    }

    /**
     * @return the domain persisted under this NetBIOS name, or null when there is none
     * @throws NamingException when the directory cannot be read
     */
    @Override
    public AdDomain getDomain(final String netbiosName) throws NamingException {
        if (netbiosName == null) {
            return null;
        }
        DirContext ctx = null;
        final Attributes attrs;
        // The name is RDN-escaped, so a NetBIOS name holding a comma or plus cannot split the DN.
        final String rdn = "CN=" + Rdn.escapeValue(netbiosName) + "," + DOMAINS_RDN;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            attrs = ctx.getAttributes(rdn);
        } catch (javax.naming.NameNotFoundException e) {
            // An absent entry returns null, which HorizonAdServiceClient skips; any other
            // NamingException goes to the caller.
            return null;
        } finally {
            // The context is closed before the attributes are processed; attrs already holds what
            // was read.
            Util.closeContext(ctx, false);
        }
        final String fqdn = Util.processStringAttr(attrs, rdn, ATTR_FQDN, true);
        final AdDomain domain = new AdDomain();
        domain.setNetbiosName(netbiosName);
        domain.setSuffix(fqdn);
        // The base DN is derived from the DNS name, so every domain built here has a context, and
        // HorizonAdServiceClient.baseDnOf uses it.
        domain.setContext(Utility.convertDomainDnsToBaseDn(fqdn));
        final List<String> controllers = Util.processMultiStringAttr(attrs, rdn, ATTR_CONTROLLERS, false);
        // Listed controllers become the preferred addresses and turn off SRV record lookup; with
        // none listed, the library's defaults stay.
        if (controllers != null && !controllers.isEmpty()) {
            domain.setPreferredIPs(new ArrayList<>(controllers));
            domain.setUseSrvRecord(false);
        }
        domain.setPreferredSiteName(Util.processStringAttr(attrs, rdn, ATTR_SITE, false));
        final String user = Util.processStringAttr(attrs, rdn, ATTR_USERNAME, false);
        // Without a user name, the domain gets no service account at all.
        if (user != null) {
            final AdDomainAccount account = new AdDomainAccount();
            account.setNetbiosName(netbiosName);
            account.setLoginName(user);
            final String password = Util.processStringAttr(attrs, rdn, ATTR_PASSWORD, false);
            if (password != null) {
                // A tagged password is decrypted to text first; an untagged one is used as stored.
                account.setPassword((SecurityManagerUtil.isTagged(password)
                        ? SecurityManagerUtil.decryptAsText(password) : password).toCharArray());
            }
            // The single account added is marked primary.
            account.setPrimary(true);
            domain.getServiceAccounts().add(account);
        }
        return domain;
    }
}
