/*
 * Gives one shared Broker and reads the portal styles from the directory, caching them per HTTP
 * session. getPortalStyles returns the map already stored under STYLES_ATTRIBUTE if there is one.
 * Otherwise it searches the pae-PortalStyle entries under STYLES_RDN and builds a map of style
 * name to PortalStyle, which it stores in the session only after a successful read.
 */
package com.solbevo.vdi.ob.broker;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import jakarta.servlet.http.HttpSession;
import net.calvero.portal.PortalStyle;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives the broker and the portal styles.
 */
public final class BrokerFactory {

    /** Session attribute the portal styles are kept in once read. */
    public static final String STYLES_ATTRIBUTE = "net.calvero.portal.styles";
    static final String STYLES_RDN = "ou=PortalStyles,ou=Properties";

    private static final Logger log = Logger.getLogger(BrokerFactory.class);
    private static final Broker broker = new Broker();

    private BrokerFactory() {
    }

    public static Broker getBroker() {
        return broker;
    }

    /**
     * @return the portal styles by name (read once per session from the "pae-PortalStyle"
     *         entries), or null when they cannot be read
     */
    @SuppressWarnings("unchecked")
    public static Map<String, PortalStyle> getPortalStyles(HttpSession session) {
        Object cached = session == null ? null : session.getAttribute(STYLES_ATTRIBUTE);
        // Any Map found under the attribute is taken as the cached styles; the cast is unchecked.
        if (cached instanceof Map) {
            return (Map<String, PortalStyle>) cached;
        }
        // Keys ignore case, so "Blue" and "blue" find the same style, and a later entry whose name
        // differs only in case replaces the earlier one.
        Map<String, PortalStyle> styles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        LdapContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            results = ctx.search(STYLES_RDN, "(objectClass=pae-PortalStyle)",
                    Util.searchControlsWithAttributes(new String[] {"cn", "member"}));
            while (results.hasMore()) {
                SearchResult r = results.next();
                String name = Util.processStringAttr(r.getAttributes(), "cn");
                List<String> members = Util.processMultiStringAttr(r.getAttributes(), name, "member", false);
                // An entry without a cn value is skipped.
                if (name != null) {
                    styles.put(name, new PortalStyle(name, members));
                }
            }
        } catch (Exception e) {
            log.debug("Cannot read portal styles: " + e.getMessage());
            // The finally block still runs, so the search and context are released; nothing is
            // cached, so the next call reads again.
            return null;
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (Exception ignored) {
                    // the context is released below regardless
                }
            }
            Util.closeContext(ctx, false);
        }
        // Without a session the styles are read from the directory on every call.
        if (session != null) {
            session.setAttribute(STYLES_ATTRIBUTE, styles);
        }
        return styles;
    }
}
