/*
 * A request object built in memory and filled through its setters: a case-insensitive header map,
 * cookies, single-valued parameters, attributes, locale, principal, method and URI. The
 * HttpServletRequest getters read back only that state. Body, path, port, dispatch, multipart and
 * async calls return empty values, null or -1, or throw. A nested session is made lazily by
 * getSession. getSession drops it once invalidated, and changeSessionId moves its attributes to a
 * fresh one. Session creation and replacement run under the request's monitor.
 */
package com.solbevo.vdi.linkedmode.vipa;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.ReadListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servlet request a VIPA server hands the local broker code when it carries out a request
 * for a user of another pod. There is no HTTP exchange behind it: headers, cookies, parameters,
 * attributes, the session and the client address are what the VIPA request set on it. It has no
 * body.
 */
public class VipaHttpServletRequest implements HttpServletRequest {

   /**
    * Keys compare ignoring case, so getHeader("accept") finds a header set as "Accept". Each name
    * keeps its values in the order they were added.
    */
   private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
   /**
    * Insertion order is kept, and getCookies returns the cookies in that order. A second cookie
    * with the same name replaces the first.
    */
   private final Map<String, Cookie> cookies = new LinkedHashMap<>();
   /**
    * Each name holds a one-element array written by setParameter. Insertion order is what
    * getParameterNames and getParameterMap show.
    */
   private final Map<String, String[]> parameters = new LinkedHashMap<>();
   /**
    * ConcurrentHashMap allows no null values, so setAttribute removes an attribute instead of
    * storing null. A null name throws NullPointerException in get, put and remove.
    */
   private final Map<String, Object> attributes = new ConcurrentHashMap<>();
   /**
    * Fixed when the request is built, so getRequestId gives the same random id for the life of
    * this object.
    */
   private final String requestId = UUID.randomUUID().toString();
   /**
    * Null until getSession(true) makes one. It is replaced only inside the synchronized getSession
    * and changeSessionId.
    */
   private VipaHttpSession session;
   /**
    * The JVM default locale unless the constructor or setLocale is given a non-empty tag.
    */
   private Locale locale = Locale.getDefault();
   private String remoteAddr;
   private String characterEncoding = "UTF-8";
   private String method = "POST";
   private String requestURI = "/vipa";
   private Principal userPrincipal;

   public VipaHttpServletRequest() {
   }

   /**
    * @param locale the user's locale as a language tag (e.g. "en-US"), or null for the default
    */
   public VipaHttpServletRequest(String locale) {
      // A null or empty tag keeps the default locale, as setLocale skips it.
      setLocale(locale);
   }

   /**
    * The session of a VIPA request: attributes only, held as long as the request.
    */
   public static class VipaHttpSession implements HttpSession {
      private final String id = UUID.randomUUID().toString();
      private final long creationTime = System.currentTimeMillis();
      private final Map<String, Object> attributes = new ConcurrentHashMap<>();
      /**
       * Stored and returned only; nothing here expires the session after this interval.
       */
      private int maxInactiveInterval = 0;
      /**
       * Cleared by invalidate. Every attribute method then throws IllegalStateException through
       * checkValid, and the request's getSession treats the session as gone.
       */
      private boolean valid = true;

      @Override
      public long getCreationTime() {
         return creationTime;
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public long getLastAccessedTime() {
         // Accesses are not tracked, so the last access time is always the creation time.
         return creationTime;
      }

      @Override
      public ServletContext getServletContext() {
         return null;
      }

      @Override
      public void setMaxInactiveInterval(int interval) {
         this.maxInactiveInterval = interval;
      }

      @Override
      public int getMaxInactiveInterval() {
         return maxInactiveInterval;
      }

      @Override
      public Object getAttribute(String name) {
         checkValid();
         return attributes.get(name);
      }

      @Override
      public Enumeration<String> getAttributeNames() {
         checkValid();
         // Copies the keys, so the enumeration is a snapshot that later set or remove calls do not
         // change.
         return Collections.enumeration(new ArrayList<>(attributes.keySet()));
      }

      /**
       * A null value removes the attribute, as the servlet API requires.
       */
      @Override
      public void setAttribute(String name, Object value) {
         checkValid();
         if (value == null) {
            attributes.remove(name);
         } else {
            attributes.put(name, value);
         }
      }

      @Override
      public void removeAttribute(String name) {
         checkValid();
         attributes.remove(name);
      }

      @Override
      public void invalidate() {
         // checkValid runs first, so a second invalidate throws IllegalStateException instead of
         // passing silently.
         checkValid();
         attributes.clear();
         valid = false;
      }

      @Override
      public boolean isNew() {
         // Always new, because no client ever presents this session's id back.
         return true;
      }

      private void checkValid() {
         if (!valid) {
            throw new IllegalStateException("Session invalidated");
         }
      }

      /**
       * Package-private check without the exception, used by the request to discard a dead
       * session.
       */
      boolean isValid() {
         return valid;
      }
   }

   // ------------------------------------------------------------------
   // What a VIPA request sets

   /**
    * Replaces the values of a header; null removes it.
    */
   public void setHeader(String name, String value) {
      if (value == null) {
         headers.remove(name);
      } else {
         // A fresh one-element list drops every earlier value. For example,
         // addHeader("Accept","a"), addHeader("Accept","b") and then setHeader("accept","c") leave
         // only "c", because the key ignores case.
         List<String> values = new ArrayList<>();
         values.add(value);
         headers.put(name, values);
      }
   }

   public void addHeader(String name, String value) {
      if (value != null) {
         // A null value is ignored and not stored. Otherwise the value is appended after any
         // values already held under the name.
         headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      }
   }

   /**
    * Sets a cookie; a null value removes it.
    */
   public void setCookie(String name, String value) {
      if (value == null) {
         cookies.remove(name);
      } else {
         cookies.put(name, new Cookie(name, value));
      }
   }

   public void setParameter(String name, String value) {
      if (value == null) {
         parameters.remove(name);
      } else {
         // Replaces any earlier value; these setters give no way to hold several values for one
         // name.
         parameters.put(name, new String[] { value });
      }
   }

   public void setRemoteAddr(String remoteAddr) {
      this.remoteAddr = remoteAddr;
   }

   /**
    * @param languageTag a language tag (e.g. "en-US" or "en_US"); null or empty keeps the current
    *        locale
    */
   public void setLocale(String languageTag) {
      if (languageTag != null && !languageTag.isEmpty()) {
         // forLanguageTag accepts only hyphens, so "en_US" is turned into "en-US" and gives the
         // locale en_US.
         this.locale = Locale.forLanguageTag(languageTag.replace('_', '-'));
      }
   }

   public void setUserPrincipal(Principal userPrincipal) {
      this.userPrincipal = userPrincipal;
   }

   public void setMethod(String method) {
      this.method = method;
   }

   public void setRequestURI(String requestURI) {
      this.requestURI = requestURI;
   }

   // ------------------------------------------------------------------
   // HttpServletRequest

   @Override
   public String getAuthType() {
      return null;
   }

   @Override
   public Cookie[] getCookies() {
      // Null, not an empty array, when no cookie is set, as the servlet API specifies.
      return cookies.isEmpty() ? null : cookies.values().toArray(new Cookie[0]);
   }

   @Override
   public long getDateHeader(String name) {
      String value = getHeader(name);
      if (value == null) {
         // -1 marks a missing header, as the servlet API specifies.
         return -1;
      }
      try {
         // A new formatter on each call, because SimpleDateFormat is not thread-safe. It reads RFC
         // 1123 dates: "Sun, 06 Nov 1994 08:49:37 GMT" gives 784111777000.
         SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
         Date date = format.parse(value);
         return date.getTime();
      } catch (java.text.ParseException e) {
         // An unparsable value raises IllegalArgumentException, the exception the servlet API
         // names for this case.
         throw new IllegalArgumentException("Header " + name + " is not a date: " + value);
      }
   }

   @Override
   public String getHeader(String name) {
      List<String> values = headers.get(name);
      // Only the first value is returned; getHeaders gives all of them.
      return values == null || values.isEmpty() ? null : values.get(0);
   }

   @Override
   public Enumeration<String> getHeaders(String name) {
      List<String> values = headers.get(name);
      // A missing header gives an empty enumeration rather than null.
      return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
   }

   @Override
   public Enumeration<String> getHeaderNames() {
      return Collections.enumeration(new ArrayList<>(headers.keySet()));
   }

   @Override
   public int getIntHeader(String name) {
      String value = getHeader(name);
      // A non-numeric value lets Integer.parseInt throw NumberFormatException, which the servlet
      // API allows.
      return value == null ? -1 : Integer.parseInt(value);
   }

   @Override
   public String getMethod() {
      return method;
   }

   @Override
   public String getPathInfo() {
      return null;
   }

   @Override
   public String getPathTranslated() {
      return null;
   }

   @Override
   public String getContextPath() {
      return "";
   }

   @Override
   public String getQueryString() {
      return null;
   }

   @Override
   public String getRemoteUser() {
      return userPrincipal == null ? null : userPrincipal.getName();
   }

   @Override
   public boolean isUserInRole(String role) {
      // No roles are ever granted to a VIPA request.
      return false;
   }

   @Override
   public Principal getUserPrincipal() {
      return userPrincipal;
   }

   @Override
   public String getRequestedSessionId() {
      // There is no client-supplied id, so the current session's id is reported, or null before
      // getSession(true) makes one.
      return session == null ? null : session.getId();
   }

   @Override
   public String getRequestURI() {
      return requestURI;
   }

   @Override
   public StringBuffer getRequestURL() {
      return new StringBuffer("vipa://").append(getServerName()).append(requestURI);
   }

   @Override
   public String getServletPath() {
      // The whole URI counts as the servlet path; context path is "" and path info is null.
      return requestURI;
   }

   @Override
   public synchronized HttpSession getSession(boolean create) {
      // An invalidated session is dropped first. getSession(true) then makes a fresh one, and
      // getSession(false) returns null instead of the dead session.
      if (session != null && !session.isValid()) {
         session = null;
      }
      if (session == null && create) {
         session = new VipaHttpSession();
      }
      return session;
   }

   @Override
   public HttpSession getSession() {
      return getSession(true);
   }

   /**
    * The session keeps its attributes under a new id.
    */
   @Override
   public synchronized String changeSessionId() {
      if (session == null) {
         throw new IllegalStateException("No session");
      }
      // The new session gets a new random id and copies of the attribute references. The old
      // session is dropped without being invalidated. If it was already invalidated,
      // getAttributeNames throws IllegalStateException.
      VipaHttpSession renewed = new VipaHttpSession();
      for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
         String name = names.nextElement();
         renewed.setAttribute(name, session.getAttribute(name));
      }
      session = renewed;
      return renewed.getId();
   }

   @Override
   public boolean isRequestedSessionIdValid() {
      return session != null && session.isValid();
   }

   @Override
   public boolean isRequestedSessionIdFromCookie() {
      return false;
   }

   @Override
   public boolean isRequestedSessionIdFromURL() {
      return false;
   }

   /**
    * A VIPA request is authenticated by the pod that sent it, never here.
    */
   @Override
   public boolean authenticate(HttpServletResponse response) {
      // True only when a principal has been set; the response is never written to.
      return userPrincipal != null;
   }

   @Override
   public void login(String username, String password) throws ServletException {
      throw new ServletException("Login is not supported on a VIPA request");
   }

   @Override
   public void logout() {
      // After logout, getRemoteUser returns null and authenticate returns false. The session and
      // attributes are kept.
      userPrincipal = null;
   }

   @Override
   public Collection<Part> getParts() {
      return Collections.emptyList();
   }

   @Override
   public Part getPart(String name) {
      return null;
   }

   @Override
   public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws ServletException {
      throw new ServletException("Protocol upgrade is not supported on a VIPA request");
   }

   // ------------------------------------------------------------------
   // ServletRequest

   @Override
   public Object getAttribute(String name) {
      return attributes.get(name);
   }

   @Override
   public Enumeration<String> getAttributeNames() {
      return Collections.enumeration(new ArrayList<>(attributes.keySet()));
   }

   @Override
   public String getCharacterEncoding() {
      return characterEncoding;
   }

   @Override
   public void setCharacterEncoding(String env) {
      // Only stored and reported back; there is no body to decode.
      this.characterEncoding = env;
   }

   @Override
   public int getContentLength() {
      return 0;
   }

   @Override
   public long getContentLengthLong() {
      return 0;
   }

   @Override
   public String getContentType() {
      return null;
   }

   @Override
   public ServletInputStream getInputStream() {
      // A fresh empty stream on each call: isFinished is true at once and read returns -1.
      return new ServletInputStream() {
         @Override
         public boolean isFinished() {
            return true;
         }

         @Override
         public boolean isReady() {
            return true;
         }

         @Override
         public void setReadListener(ReadListener readListener) {
            // A listener would never be called because nothing arrives, so registering one is
            // refused.
            throw new IllegalStateException("No body to read");
         }

         @Override
         public int read() {
            return -1;
         }
      };
   }

   @Override
   public String getParameter(String name) {
      String[] values = parameters.get(name);
      return values == null || values.length == 0 ? null : values[0];
   }

   @Override
   public Enumeration<String> getParameterNames() {
      return Collections.enumeration(new ArrayList<>(parameters.keySet()));
   }

   @Override
   public String[] getParameterValues(String name) {
      return parameters.get(name);
   }

   @Override
   public Map<String, String[]> getParameterMap() {
      // A read-only view: callers cannot change it, but later setParameter calls show through it.
      return Collections.unmodifiableMap(parameters);
   }

   @Override
   public String getProtocol() {
      return "VIPA/1";
   }

   @Override
   public String getScheme() {
      return "vipa";
   }

   @Override
   public String getServerName() {
      return "localhost";
   }

   @Override
   public int getServerPort() {
      // No socket exists, so every port getter here reports -1.
      return -1;
   }

   @Override
   public BufferedReader getReader() {
      return new BufferedReader(new StringReader(""));
   }

   @Override
   public String getRemoteAddr() {
      return remoteAddr;
   }

   @Override
   public String getRemoteHost() {
      // No name lookup is made; the host is the address as set, possibly null.
      return remoteAddr;
   }

   /**
    * A null value removes the attribute, as the servlet API requires.
    */
   @Override
   public void setAttribute(String name, Object o) {
      if (o == null) {
         attributes.remove(name);
      } else {
         attributes.put(name, o);
      }
   }

   @Override
   public void removeAttribute(String name) {
      attributes.remove(name);
   }

   @Override
   public Locale getLocale() {
      return locale;
   }

   @Override
   public Enumeration<Locale> getLocales() {
      // Only the one locale is offered; there is no Accept-Language list to rank.
      return Collections.enumeration(Collections.singletonList(locale));
   }

   /**
    * VIPA traffic between pods is encrypted.
    */
   @Override
   public boolean isSecure() {
      return true;
   }

   @Override
   public RequestDispatcher getRequestDispatcher(String path) {
      return null;
   }

   @Override
   public int getRemotePort() {
      return -1;
   }

   @Override
   public String getLocalName() {
      return getServerName();
   }

   @Override
   public String getLocalAddr() {
      return null;
   }

   @Override
   public int getLocalPort() {
      return -1;
   }

   @Override
   public ServletContext getServletContext() {
      return null;
   }

   @Override
   public AsyncContext startAsync() {
      throw new IllegalStateException("Asynchronous processing is not supported on a VIPA request");
   }

   @Override
   public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
      throw new IllegalStateException("Asynchronous processing is not supported on a VIPA request");
   }

   @Override
   public boolean isAsyncStarted() {
      return false;
   }

   @Override
   public boolean isAsyncSupported() {
      return false;
   }

   @Override
   public AsyncContext getAsyncContext() {
      throw new IllegalStateException("Asynchronous processing is not supported on a VIPA request");
   }

   @Override
   public DispatcherType getDispatcherType() {
      // Always REQUEST, because getRequestDispatcher returns null and the request is never
      // forwarded or included.
      return DispatcherType.REQUEST;
   }

   @Override
   public String getRequestId() {
      return requestId;
   }

   @Override
   public String getProtocolRequestId() {
      // Empty, because no protocol-level id exists for a VIPA request.
      return "";
   }

   @Override
   public ServletConnection getServletConnection() {
      return null;
   }
}
