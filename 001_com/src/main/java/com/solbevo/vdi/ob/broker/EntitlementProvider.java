package com.solbevo.vdi.ob.broker;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import net.calvero.pae.profile.exceptions.EntitledAppsDisabledException;
import net.calvero.pae.profile.model.PAEContext;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds what a user is entitled to: the entries whose "member" attribute names the foreign
 * security principal of the user or of one of the user's groups.
 */
public class EntitlementProvider {

    static final String FSP_CONTAINER = "cn=ForeignSecurityPrincipals";

    private static final Logger log = Logger.getLogger(EntitlementProvider.class);

    EntitlementProvider() {
    }

    /**
     * The entitled entries of the kind. A directory failure is logged and gives what was found.
     *
     * @param objectClass the kind of entry, e.g. "pae-ServerPool"
     * @param attrs       the attributes to read (all for an empty array)
     * @return the entitled entries, attributes by DN
     * @throws EntitledAppsDisabledException when the user is entitled to entries of the kind but
     *         every one of them is disabled (pae-Disabled)
     */
    public Map<String, Attributes> getEntitlements(PAEContext context, String objectClass, String[] attrs)
            throws EntitledAppsDisabledException {
        Map<String, Attributes> found;
        try {
            found = findEntitled(context, objectClass, attrs);
        } catch (NamingException e) {
            log.warn("Cannot read " + objectClass + " entitlements of " + context.getUserDescription() + ": " + e.getMessage());
            return new LinkedHashMap<>();
        }
        if (!found.isEmpty() && found.values().stream().allMatch(EntitlementProvider::isDisabled)) {
            throw new EntitledAppsDisabledException("All " + objectClass + " entitlements of "
                    + context.getUserDescription() + " are disabled");
        }
        return found;
    }

    private static boolean isDisabled(Attributes entry) {
        try {
            return Util.parseBooleanAttr(entry, null, "pae-Disabled", false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @return every entry of the kind whose members name the user or one of the user's groups,
     *         disabled or not, attributes by DN
     */
    Map<String, Attributes> findEntitled(PAEContext context, String objectClass, String[] attrs)
            throws NamingException {
        Map<String, Attributes> result = new LinkedHashMap<>();
        Set<String> sids = context.getUsersSIDs();
        if (sids == null || sids.isEmpty()) {
            return result;
        }
        LdapContextManager lcm = LdapContextManager.getInstance();
        String base = lcm.getBaseDN();
        StringBuilder filter = new StringBuilder("(&(objectClass=").append(escape(objectClass)).append(")(|");
        for (String sid : sids) {
            filter.append("(member=").append(escape(fspDn(sid, base))).append(')');
        }
        filter.append("))");
        LdapContext ctx = lcm.getLdapContext();
        try {
            NamingEnumeration<SearchResult> results = ctx.search("", filter.toString(),
                    Util.searchControlsWithAttributes(attrs == null || attrs.length == 0 ? null : attrs));
            try {
                while (results.hasMore()) {
                    SearchResult r = results.next();
                    result.put(r.getNameInNamespace(), r.getAttributes());
                }
            } catch (NamingException e) {
                log.warn("Cannot read all " + objectClass + " entitlements of " + context.getUserDescription() + ": " + e.getMessage());
            }
        } finally {
            Util.closeContext(ctx, false);
        }
        return result;
    }

    /**
     * @return true when the entry's members name the user or one of the user's groups
     */
    public boolean isEntitled(PAEContext context, Attributes entry) throws NamingException {
        Set<String> sids = context.getUsersSIDs();
        java.util.List<String> members = Util.processMultiStringAttr(entry, null, "member", false);
        if (sids == null || members == null) {
            return false;
        }
        String base = LdapContextManager.getInstance().getBaseDN();
        for (String sid : sids) {
            String fsp = fspDn(sid, base);
            for (String m : members) {
                if (Util.compareDn(m, fsp)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String fspDn(String sid, String base) {
        return "cn=" + Rdn.escapeValue(sid) + "," + FSP_CONTAINER + (base == null || base.isEmpty() ? "" : "," + base);
    }

    static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\\':
                    sb.append("\\5c");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
