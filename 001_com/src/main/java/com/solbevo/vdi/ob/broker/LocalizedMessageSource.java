package com.solbevo.vdi.ob.broker;

import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The broker as the web tier sees it: the messages and locale of a request, facts about the
 * client, and the broker services (directory searches, user registration).
 */
public class LocalizedMessageSource implements BrokerService {

    /** Session attribute of the locale chosen for the session. */
    public static final String LOCALE_ATTRIBUTE = "net.calvero.locale";
    /** Header or cookie naming the client's location. */
    public static final String LOCATION_ID = "X-Location-Id";
    /** Header carrying the client's key. */
    public static final String CLIENT_KEY = "X-Client-Key";
    /** Name of the default message bundle. */
    public static final String DEFAULT_BUNDLE = "default";

    private static final LocalizedMessageSource instance = new LocalizedMessageSource();
    private static final BrokerHandle broker = new BrokerHandle();
    private static final ProfileManager profileManager = new ProfileManager();
    private static final UrlSettingsProvider urlSettingsProvider = new UrlSettingsProvider();

    /**
     * Reads the URL settings clients are given.
     */
    public static class UrlSettingsProvider {
        static final String COMMON_RDN = "cn=common,ou=global,ou=properties";
        static final String ATTRIBUTE = "pae-ClientURLSettings";

        /**
         * @return the settings, "name=value" each; empty when none are configured or readable
         */
        public List<String> getUrlSettings(PAEContext context) {
            LdapContext ctx = null;
            try {
                ctx = LdapContextManager.getInstance().getLdapContext();
                Attributes attrs = ctx.getAttributes(COMMON_RDN, new String[] {ATTRIBUTE});
                List<String> v = Util.processMultiStringAttr(attrs, COMMON_RDN, ATTRIBUTE, false);
                return v == null ? new ArrayList<>() : v;
            } catch (Exception e) {
                return new ArrayList<>();
            } finally {
                Util.closeContext(ctx, false);
            }
        }
    }

    LocalizedMessageSource() {
    }

    // ------------------------------------------------------------------ instances

    public static LocalizedMessageSource getInstance() {
        return instance;
    }

    public static BrokerHandle getBroker() {
        return broker;
    }

    public static ProfileManager getProfileManager() {
        return profileManager;
    }

    public static UrlSettingsProvider getUrlSettingsProvider() {
        return urlSettingsProvider;
    }

    // ------------------------------------------------------------------ locale and messages

    /**
     * @return the locale chosen for the session, else the request's
     */
    public static Locale getLocale(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object l = session == null ? null : session.getAttribute(LOCALE_ATTRIBUTE);
        if (l instanceof Locale) {
            return (Locale) l;
        }
        return request.getLocale() != null ? request.getLocale() : Locale.getDefault();
    }

    /**
     * Keeps the request's locale for the session.
     */
    public static void applyLocale(HttpServletRequest request) {
        request.getSession(true).setAttribute(LOCALE_ATTRIBUTE, getLocale(request));
    }

    /**
     * @return the locale of the request as a language tag, e.g. "en-US"
     */
    public static String resolveLocale(HttpServletRequest request, HttpServletResponse response) {
        return getLocale(request).toLanguageTag();
    }

    public static MessageBundle getBundle(HttpServletRequest request, String name) {
        return new MessageBundle(name, getLocale(request));
    }

    public static MessageBundle getMessageBundle(HttpServletRequest request) {
        return getBundle(request, DEFAULT_BUNDLE);
    }

    public static MessageBundle getMessageBundle(HttpServletRequest request, String name) {
        return getBundle(request, name);
    }

    public static MessageBundle getMessages(HttpServletRequest request) {
        return getBundle(request, DEFAULT_BUNDLE);
    }

    public static MessageBundle getMessages(HttpServletRequest request, String name) {
        return getBundle(request, name);
    }

    public static MessageBundle forRequest(HttpServletRequest request) {
        return getBundle(request, DEFAULT_BUNDLE);
    }

    public static MessageBundle forRequest(HttpServletRequest request, String name) {
        return getBundle(request, name);
    }

    public static MessageBundle getDefaultBundle(HttpServletRequest request) {
        return getBundle(request, DEFAULT_BUNDLE);
    }

    /**
     * @return the page in the folder of the request's language, e.g. "/en/launch.jsp"
     */
    public static String getLocalizedPage(HttpServletRequest request, String page) {
        return "/" + getLocale(request).getLanguage() + "/" + page;
    }

    /**
     * @return the prefix of cache ids, which differ by locale
     */
    public static String getCacheIdPrefix(HttpServletRequest request) {
        return getLocale(request).toLanguageTag();
    }

    // ------------------------------------------------------------------ the client

    /**
     * @return the client's address: the first hop the gateways report, else the peer
     */
    public static String getClientAddress(HttpServletRequest request) {
        Object path = request.getAttribute("euc.gateway.path");
        if (path instanceof List && !((List<?>) path).isEmpty() && ((List<?>) path).get(0) != null) {
            return ((List<?>) path).get(0).toString();
        }
        return request.getRemoteAddr();
    }

    /**
     * @return the client's location id (header or cookie {@value #LOCATION_ID}), or null
     */
    public static String getLocationId(HttpServletRequest request) {
        String v = request.getHeader(LOCATION_ID);
        if (v == null && request.getCookies() != null) {
            for (jakarta.servlet.http.Cookie c : request.getCookies()) {
                if (LOCATION_ID.equalsIgnoreCase(c.getName())) {
                    v = c.getValue();
                }
            }
        }
        return v;
    }

    /**
     * @return the key the client identifies itself with (header {@value #CLIENT_KEY}), else its
     *         address
     */
    public static String getClientKey(HttpServletRequest request) {
        String v = request.getHeader(CLIENT_KEY);
        return v != null ? v : getClientAddress(request);
    }

    /**
     * @return what identifies the client across requests: its key and user agent
     */
    public static String getClientIdentifier(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        return getClientKey(request) + "|" + (agent == null ? "" : agent);
    }

    /**
     * @return the data a token is bound to: the client identifier
     */
    public static String getBindingData(HttpServletRequest request) {
        return getClientIdentifier(request);
    }

    // ------------------------------------------------------------------ broker services

    @Override
    public PAEContext registerContext(PAEContext context) {
        return ProfileAndContextServiceFactory.getService().register(context);
    }

    @Override
    public boolean isUserDisabled(PAEContext context, String userDn) throws NamingException {
        if (context == null || context.getUserSID() == null) {
            return false;
        }
        try {
            return WinAuthUtils.getUserInformationFromSid(context.getUserSID(), null, null, false, true).isDisabled();
        } catch (WinAuthException e) {
            NamingException ne = new NamingException("Cannot read account of " + context.getUserDescription());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * @return the entries of the object class, attributes by DN
     */
    public Map<String, Attributes> findByObjectClass(PAEContext context, String objectClass, String[] attrs)
            throws NamingException {
        SearchControls controls = Util.searchControlsWithAttributes(attrs);
        return search(context, "", "(objectClass=" + EntitlementProvider.escape(objectClass) + ")", controls);
    }

    /**
     * @param base relative to the base DN
     * @return the entries found, attributes by DN
     */
    public Map<String, Attributes> search(PAEContext context, String base, String filter, SearchControls controls)
            throws NamingException {
        Map<String, Attributes> result = new LinkedHashMap<>();
        LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            NamingEnumeration<SearchResult> results = ctx.search(base, filter, controls);
            while (results.hasMore()) {
                SearchResult r = results.next();
                result.put(r.getNameInNamespace(), r.getAttributes());
            }
        } finally {
            Util.closeContext(ctx, false);
        }
        return result;
    }
}
