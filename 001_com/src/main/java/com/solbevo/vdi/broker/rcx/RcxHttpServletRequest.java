/*
 * Stands in for an HTTP request when there is no servlet container: the constructor fixes the
 * server name, remote address and port, setCookie and addHeader fill in what the launch code
 * reads, and the rest of the interface answers with fixed values, empty collections or exceptions.
 * Attributes live in a concurrent map, and headers live in an insertion-ordered map keyed by
 * lower-cased name. A single MemorySession is created lazily by getSession(true), replaced only
 * after it is invalidated, and given a fresh id by changeSessionId.
 */
package com.solbevo.vdi.broker.rcx;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request made up in memory for an RCX call, which arrives without HTTP: the broker code that
 * launches desktops reads the user, the client and the session from a servlet request, so the RCX
 * handler fills one of these. It has attributes, headers, cookies and one in-memory session; it
 * has no body, parameters or servlet container.
 */
public class RcxHttpServletRequest implements HttpServletRequest {

    private final String serverName;
    private final String remoteAddr;
    private final int serverPort;
    /**
     * ConcurrentHashMap accepts no null keys or values, which is why setAttribute turns a null
     * value into a removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Keys are the lower-cased header names, so every lookup ignores case; each list keeps the
     * values in the order they were added.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final List<Cookie> cookies = new ArrayList<>();
    /**
     * Null until the first getSession(true); an invalidated session stays here, flagged, until the
     * next getSession(true) replaces it.
     */
    private MemorySession session;
    private String characterEncoding = "UTF-8";

    /**
     * @param serverName null for this host's loopback name
     * @param remoteAddr null for the loopback address
     * @param serverPort -1 when not known
     */
    public RcxHttpServletRequest(String serverName, String remoteAddr, int serverPort) {
        // The fallbacks apply only to null; the port is kept as given, so -1 reaches getServerPort
        // and getLocalPort unchanged.
        this.serverName = serverName != null ? serverName : "localhost";
        this.remoteAddr = remoteAddr != null ? remoteAddr : "127.0.0.1";
        this.serverPort = serverPort;
    }

    /**
     * Adds a cookie the broker code reads back (e.g. the location id); a null value is ignored.
     */
    public void setCookie(String name, String value) {
        // Cookies are only appended, so setting the same name twice yields two cookies, and
        // getCookies returns both.
        if (value != null) {
            cookies.add(new Cookie(name, value));
        }
    }

    public void addHeader(String name, String value) {
        // Lower-casing with the root locale keeps the key independent of the JVM's default locale;
        // for example addHeader("Origin", v) and a later getHeader("ORIGIN") both use the key
        // "origin".
        headers.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(value);
    }

    @Override public String getAuthType() { return null; }
    /**
     * Returns null rather than an empty array when no cookie was set, the way a container reports
     * a request without cookies.
     */
    @Override public Cookie[] getCookies() { return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]); }
    @Override public long getDateHeader(String name) { return -1L; }
    @Override public String getHeader(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        // Only the first value added under a name is returned.
        return v == null || v.isEmpty() ? null : v.get(0);
    }
    @Override public Enumeration<String> getHeaders(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        return Collections.enumeration(v == null ? Collections.emptyList() : v);
    }
    /**
     * The names come back lower-cased, not as they were passed to addHeader.
     */
    @Override public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }
    @Override public int getIntHeader(String name) {
        String v = getHeader(name);
        // An absent header gives -1; Integer.parseInt throws NumberFormatException when the first
        // value is not a decimal number.
        return v == null ? -1 : Integer.parseInt(v);
    }
    @Override public String getMethod() { return "POST"; }
    @Override public String getPathInfo() { return null; }
    @Override public String getPathTranslated() { return null; }
    @Override public String getContextPath() { return ""; }
    @Override public String getQueryString() { return null; }
    @Override public String getRemoteUser() { return null; }
    @Override public boolean isUserInRole(String role) { return false; }
    @Override public Principal getUserPrincipal() { return null; }
    /**
     * Reports the current session's id even after it was invalidated; isRequestedSessionIdValid
     * tells the two cases apart.
     */
    @Override public String getRequestedSessionId() { return session == null ? null : session.getId(); }
    @Override public String getRequestURI() { return "/rcx"; }
    @Override public StringBuffer getRequestURL() { return new StringBuffer(getScheme()).append("://").append(serverName).append(getRequestURI()); }
    @Override public String getServletPath() { return getRequestURI(); }
    /**
     * Synchronized so that concurrent callers cannot create two sessions for one request.
     */
    @Override public synchronized HttpSession getSession(boolean create) {
        // A new session is made only when create is true and there is no session or the old one
        // was invalidated; it starts empty with a new random id.
        if ((session == null || session.invalid) && create) {
            session = new MemorySession();
        }
        // Without create, an invalidated session counts as none, so getSession(false) after
        // invalidate() returns null.
        return session == null || session.invalid ? null : session;
    }
    @Override public HttpSession getSession() { return getSession(true); }
    @Override public String changeSessionId() {
        // Creates the session first when there is none, so this cannot fail for lack of a session;
        // the values are kept and only the id changes.
        HttpSession s = getSession(true);
        ((MemorySession) s).id = UUID.randomUUID().toString();
        return s.getId();
    }
    @Override public boolean isRequestedSessionIdValid() { return session != null && !session.invalid; }
    @Override public boolean isRequestedSessionIdFromCookie() { return false; }
    @Override public boolean isRequestedSessionIdFromURL() { return false; }
    @Override public boolean authenticate(HttpServletResponse response) { return false; }
    @Override public void login(String username, String password) { throw new UnsupportedOperationException("login"); }
    @Override public void logout() { }
    @Override public Collection<Part> getParts() { return Collections.emptyList(); }
    @Override public Part getPart(String name) { return null; }
    @Override public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { throw new UnsupportedOperationException("upgrade"); }
    @Override public Object getAttribute(String name) { return attributes.get(name); }
    @Override public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
    @Override public String getCharacterEncoding() { return characterEncoding; }
    @Override public void setCharacterEncoding(String env) { characterEncoding = env; }
    @Override public int getContentLength() { return 0; }
    @Override public long getContentLengthLong() { return 0L; }
    @Override public String getContentType() { return null; }
    /**
     * Reading the body through the stream fails, while getReader below returns an empty reader
     * instead.
     */
    @Override public ServletInputStream getInputStream() { throw new IllegalStateException("an RCX request has no body"); }
    @Override public String getParameter(String name) { return null; }
    @Override public Enumeration<String> getParameterNames() { return Collections.emptyEnumeration(); }
    @Override public String[] getParameterValues(String name) { return null; }
    @Override public Map<String, String[]> getParameterMap() { return Collections.emptyMap(); }
    @Override public String getProtocol() { return "HTTP/1.1"; }
    @Override public String getScheme() { return "https"; }
    @Override public String getServerName() { return serverName; }
    @Override public int getServerPort() { return serverPort; }
    @Override public BufferedReader getReader() { return new BufferedReader(new StringReader("")); }
    @Override public String getRemoteAddr() { return remoteAddr; }
    @Override public String getRemoteHost() { return remoteAddr; }
    @Override public void setAttribute(String name, Object o) {
        if (o == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, o);
        }
    }
    @Override public void removeAttribute(String name) { attributes.remove(name); }
    @Override public Locale getLocale() { return Locale.getDefault(); }
    @Override public Enumeration<Locale> getLocales() { return Collections.enumeration(Collections.singletonList(Locale.getDefault())); }
    /**
     * Always reports itself as secure with the https scheme, and getLocalAddr always answers with
     * the loopback address whatever remoteAddr holds.
     */
    @Override public boolean isSecure() { return true; }
    @Override public RequestDispatcher getRequestDispatcher(String path) { return null; }
    @Override public int getRemotePort() { return -1; }
    @Override public String getLocalName() { return serverName; }
    @Override public String getLocalAddr() { return "127.0.0.1"; }
    @Override public int getLocalPort() { return serverPort; }
    @Override public ServletContext getServletContext() { return null; }
    @Override public AsyncContext startAsync() { throw new IllegalStateException("no async"); }
    @Override public AsyncContext startAsync(ServletRequest request, ServletResponse response) { throw new IllegalStateException("no async"); }
    @Override public boolean isAsyncStarted() { return false; }
    @Override public boolean isAsyncSupported() { return false; }
    @Override public AsyncContext getAsyncContext() { throw new IllegalStateException("no async"); }
    @Override public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }
    @Override public String getRequestId() { return "rcx"; }
    @Override public String getProtocolRequestId() { return ""; }
    @Override public ServletConnection getServletConnection() { return null; }

    /**
     * The request's session, kept in memory for the life of the request.
     */
    private static final class MemorySession implements HttpSession {
        /**
         * A concurrent map, so setAttribute removes on null for the same reason as the request's
         * own attributes.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        /**
         * Also returned as the last-accessed time, since nothing here records access.
         */
        private final long created = System.currentTimeMillis();
        private String id = UUID.randomUUID().toString();
        /**
         * Only stored and returned; nothing in this class expires the session.
         */
        private int maxInactive = -1;
        /**
         * Set by invalidate and never cleared; the request replaces the whole session instead of
         * reviving this one.
         */
        private boolean invalid;

        @Override public long getCreationTime() { return created; }
        @Override public String getId() { return id; }
        @Override public long getLastAccessedTime() { return created; }
        @Override public ServletContext getServletContext() { return null; }
        @Override public void setMaxInactiveInterval(int interval) { maxInactive = interval; }
        @Override public int getMaxInactiveInterval() { return maxInactive; }
        @Override public Object getAttribute(String name) { check(); return values.get(name); }
        @Override public Enumeration<String> getAttributeNames() { check(); return Collections.enumeration(values.keySet()); }
        @Override public void setAttribute(String name, Object value) {
            check();
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
        }
        @Override public void removeAttribute(String name) { check(); values.remove(name); }
        /**
         * check() runs first, so a second invalidate throws IllegalStateException like any other
         * use of an invalidated session; the values are dropped at once.
         */
        @Override public void invalidate() { check(); invalid = true; values.clear(); }
        @Override public boolean isNew() { return true; }

        /**
         * Guards every attribute call; the getters for the id, the times and the max inactive
         * interval skip this check and keep working after invalidation.
         */
        private void check() {
            if (invalid) {
                throw new IllegalStateException("session invalidated");
            }
        }
    }
}
