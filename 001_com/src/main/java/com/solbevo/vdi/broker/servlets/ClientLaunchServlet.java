/*
 * Serves the broker's client launch page: a GET is either forwarded to a separately deployed
 * portal webapp or answered with a generated downloads listing, and a POST is redirected to
 * /index.jsp. The constructor works out where the localized portal resource bundles live, once per
 * servlet instance. It tries this server's LDAP name value pairs first, then the global common
 * ones, then the application data folder. When there is no portal webapp to forward to, doGet
 * matches the User-Agent against the useragents bundle to pick a platform and collects that
 * platform's client names from the link dictionary. It passes these as request attributes to the
 * localized launch page, which the nested LaunchPage servlet renders as HTML. Portal forwarding
 * failures go through recordPortalError, whose throttling state is shared by all request threads.
 */
package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.calvero.portal.MessageBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ClientLaunchServlet extends HttpServlet {
   static final long serialVersionUID = 1L;
   private final static Logger logger = Logger.getLogger(ClientLaunchServlet.class);
   /**
    * Resolved once in the constructor and never refreshed, so a later change to the LDAP setting
    * needs a new servlet instance; null when every source fails. Windows-style backslash names are
    * appended to it below.
    */
   private final String portalResourceLocation;
   /**
    * The application data folder without the portal suffix, handed to the portal webapp as the
    * appDataLocation request attribute; null if it could not be read.
    */
   private final String appDataLocation;

   /**
    * Time and path of the last portal error logged at error level; read and written only inside
    * the synchronized recordPortalError.
    */
   private long lastPortalErrorTime = 0L;
   private String lastPortalErrorPath = null;

   public ClientLaunchServlet() {
      super();
      // LDAP lookups run in the constructor, so creating the servlet can wait about three seconds
      // when no LDAP connection is available: three attempts, with a one-second sleep after each
      // failure.
      this.portalResourceLocation = determinePortalResourceLocation();
      this.appDataLocation = getAppDataLocation();

      logger.info("Portal resources will be read from: " + this.portalResourceLocation);
   }

   //Fetches the name value pairs of this server's LDAP entry, waiting for LDAP to become available
   private static Attributes fetchServerAttributes(int retries) {
      final LdapContextManager ldapContextManager = LdapContextManager.getInstance();
      DirContext ldapContext = null;
      // Each failed attempt sleeps one second, the last one included, so retries of 3 can cost up
      // to 3 seconds. An interrupt only cuts the current sleep short, and the loop carries on.
      for (int i = 0; i < retries; ++i) {
         try {
            ldapContext = ldapContextManager.getLdapContext();
            break;
         } catch (Exception e) {
            logger.debug("Could not fetch LDAP connection for initialization: " + e, e);
            try {Thread.sleep(1000);} catch (InterruptedException ee) {logger.debug("Sleep interruped while waiting for LDAP to be available: " + ee, ee);}
         }
      }
      // With zero or negative retries, or with every attempt failing, no context exists. There is
      // then nothing to close, so null is returned before the try.
      if(ldapContext == null) {
         logger.error("Could not fetch LDAP connection for internal initialization");
         return null;
      }

      try {
         final String[] attributeIDs = {"pae-NameValuePair" };
         final String serverRdn = Util.determineServerRdn();
         return ldapContext.getAttributes(serverRdn, attributeIDs);
      } catch (Exception e1) {
         //If anything went wrong (including a NameNotFound) just carry on to the next method of determination
         logger.debug("No Connection Server configuration values " + e1.getMessage(), e1);
         return null;
      } finally {
         Util.closeContext(ldapContext, false);
      }
   }

   private static String findPortalResourcesValue(Attributes attributes, String location) {
      if(attributes != null) {
         List<String> nvpList = Util.processMultiStringAttr(attributes, location, "pae-NameValuePair", false);
         if(nvpList != null) {
            for (String nvp : nvpList) {
               if(StringUtils.isBlank(nvp)) continue;

               // The key is lower-cased but not trimmed, and the value is everything after the
               // first '='. So "CS-PortalResources=D:\res=x" yields "D:\res=x", while a leading
               // space before the key does not match. The first matching entry wins.
               int i = nvp.indexOf('=');
               if(i == -1) {
                  if (logger.isDebugEnabled()) logger.debug("NVP key without value in " + location + ": " + nvp);
               } else {
                  if("cs-portalresources".equals(nvp.substring(0, i).toLowerCase())) return nvp.substring(i + 1);
               }
            }
         } else {
            logger.debug("No NVPs in " + location);
         }
      }
      return null;
   }

   //Determines the location of the portal resources by trying the following in turn:
   //-the name value pairs of this server's LDAP entry
   //-the common name value pairs in the LDAP global tree
   //-the application data location from AdminUtils
   private String determinePortalResourceLocation() {
      final String cnNvpDN = "cn=common,ou=global,ou=properties";

      // Three connection attempts for this server's own entry; a null result falls through to the
      // global common lookup.
      final Attributes hostAttributes = fetchServerAttributes(3);
      final String  propertyFromHost = findPortalResourcesValue(hostAttributes, Util.determineServerRdn());
      if (propertyFromHost != null) return propertyFromHost;

      final Attributes cnNvpAttributes = DesktopTracker.getInstance().fetchConfigFromLDAP(false);
      final  String propertyFromNvp = findPortalResourcesValue(cnNvpAttributes, cnNvpDN);
      if (propertyFromNvp != null) return propertyFromNvp;

      try {
         // The last fallback appends a portal folder to the application data location, e.g.
         // D:\data becomes D:\data\portal.
         return(AdminUtils.getAppdataLocation() + "\\portal");
      } catch (AdminException e) {
         logger.error("Could not read application data location from Windows: " + e.getMessage());
         if(logger.isDebugEnabled()) logger.debug("Could not read application data location from Windows: " + e.getMessage(), e);
      }

      return null;
   }

   private static String getAppDataLocation() {
      try {
         return AdminUtils.getAppdataLocation();
      } catch (AdminException e) {
         logger.error("Could not read application data location from Windows: " + e.getMessage());
         if (logger.isDebugEnabled()) logger.debug("Could not read application data location from Windows: " + e.getMessage(), e);
      }

      return null;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // With the broker UI disabled, the answer is 404 before any portal lookup, so neither the
      // portal webapp nor the downloads page can be reached.
      if(CommonConfiguration.getCommonConfiguration().getDisableBrokerUI()) {
         resp.sendError(404);
         return;
      }
      HttpServletResponse response = resp;
      HttpServletRequest request = req;

      final String portalPath = getPortalPath();
      boolean forwarded = false;
      if(!StringUtils.isBlank(portalPath)) {
         final ServletContext context = getServletContext();
         // getContext gives the webapp matching portalPath. A null result, or this same webapp,
         // means there is no separate portal; that case is logged and falls back to the built-in
         // page.
         final ServletContext externalContext = context.getContext(portalPath);
         if ((externalContext != null) && (!context.equals(externalContext))) {
            if (logger.isTraceEnabled()) logger.trace("Attempting to forward request to " + portalPath);
            final String contextPath = externalContext.getContextPath();
            // Strips the portal webapp's context path to get the path inside it, but only when a
            // '/' follows it. With context path /portal, "/portal/custom/index" gives
            // "/custom/index", while "/portal" itself gives "/".
            String path = portalPath.startsWith(contextPath) && (portalPath.length() > contextPath.length()) && (portalPath.charAt(contextPath.length()) == '/') ?
                  portalPath.substring(contextPath.length()) : "/";
            if (logger.isTraceEnabled()) logger.trace("forwarding to servlet path " + path);
            final RequestDispatcher dispatcher = externalContext.getRequestDispatcher(path);
            if (dispatcher == null) {
               this.recordPortalError(portalPath, "Failed to get request dispatcher for " + path + " in webapp at " + contextPath);
            } else {
               // The portal receives the raw application data folder, not the portal resource
               // location.
               req.setAttribute("appDataLocation", this.appDataLocation);
               dispatcher.forward(req, resp);
               // forwarded stops the local downloads page from being produced, because forward has
               // already committed and closed the response.
               forwarded = true;
            }
         } else {
            this.recordPortalError(portalPath, "Failed to get context for " + portalPath + ", or context was same as ROOT webapp");
         }
      }
      if(!forwarded) {
         HttpServletResponse loginResponse = resp;
         // An Expires date 1 ms after the epoch, together with the no-cache headers, keeps
         // browsers from caching this page, which depends on the User-Agent.
         resp.addDateHeader("Expires", 1);
         loginResponse.addHeader("pragma", "no-cache");
         loginResponse.addHeader("cache-control", "no-cache");
         final HttpServletResponse downloadsResponse = resp;
         final HttpServletRequest downloadRequest = req;
         final ClientLaunchServlet localThis = this;
         final String linkResource = this.portalResourceLocation + "\\portal-links";
         final MessageBundle linkBundle = LocalizedMessageSource.getBundle(downloadRequest, linkResource);
         // A dictionary under the portal resource location is used only if its bundle has at least
         // one key; otherwise the built-in portal-links-default name is used. The name is passed
         // on rather than the bundle, so LaunchPage loads it again.
         final String linkDict =  linkBundle.getKeys().hasMoreElements() ?  linkResource : "portal-links-default";
         if (logger.isTraceEnabled()) logger.trace("Portal portal link dictionary: " + linkDict);

         final String messageResource = localThis.portalResourceLocation + "\\portal" ;
         final MessageBundle messageBundle = LocalizedMessageSource.getBundle(downloadRequest, messageResource);
         final String messageDict = messageBundle.getKeys().hasMoreElements() ? messageResource : "portal-default";
         if (logger.isTraceEnabled()) logger.trace("Portal message dictionary: " + messageDict);

         final HttpServletRequest detectionRequest = downloadRequest;
         final MessageBundle userAgentDefinitions = LocalizedMessageSource.getBundle(downloadRequest, "useragents");

         // A missing User-Agent header is matched as an empty string, so only a pattern that can
         // match empty text selects a platform for it.
         String ua = detectionRequest.getHeader("User-Agent");
         if (ua == null) {
            ua = "";
         }
         String clientPlatform = "unknown";
         // Each useragents key is a platform name, and its message is a case-insensitive regular
         // expression. The first key in enumeration order whose pattern occurs anywhere in the
         // header wins, so the result for overlapping patterns depends on that order. No match
         // leaves the platform "unknown".
         Enumeration keys = userAgentDefinitions.getKeys();
         while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final Pattern regEx = Pattern.compile(userAgentDefinitions.getMessage(key), Pattern.CASE_INSENSITIVE);
            final Matcher matcher = regEx.matcher(ua);
            if (matcher.find()) {
               clientPlatform = key;
               break;
            }
         }
         final String platform = clientPlatform;
         final String msgDict = messageDict;
         final String linkDict1 = linkDict;
         final String platform1 = platform;
         final HttpServletRequest clientRequest = downloadRequest;
         final List clients = new LinkedList();
         final MessageBundle downloadUrls = LocalizedMessageSource.getBundle(clientRequest, linkDict1);
         String userAgent = clientRequest.getHeader("User-Agent");
         if (userAgent != null) {
            userAgent = userAgent.toLowerCase();
         }
         keys = downloadUrls.getKeys();
         // Keys are lower-cased only for the prefix test and the platform segment, so a key is
         // taken when the useragents key equals its lower-cased second segment. With platform
         // "win", "link.win.x64" adds client "win.x64", which LaunchPage looks up again as
         // "link.win.x64".
         while (keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();
            final String lowerCaseKey = key.toLowerCase();
            if (lowerCaseKey.startsWith("link.")) {
               final String[] linkParts = lowerCaseKey.split("\\.");
               // split drops trailing empty strings, so the bare key "link." gives a single part
               // and is only logged.
               if (linkParts.length < 2) {
                  if (logger.isDebugEnabled()) logger.debug("Portal Download link without platform segment: " + lowerCaseKey);
               } else {
                  if (linkParts[1].equals(platform1)) {
                     final String clientName = key.substring("link.".length());
                     clients.add(clientName);
                  }
               }
            }
         }
         // An empty result is replaced by the single name "unknown", so the page always lists at
         // least one entry.
         if (clients.size() == 0) {
            clients.add("unknown");
         }

         // Sorted in natural String order, so the listing does not depend on the order of the
         // bundle keys.
         Collections.sort(clients);
         downloadRequest.setAttribute("clients", clients);
         // The platform attribute is a message key, e.g. portal.platform.win, which LaunchPage
         // resolves in the message dictionary to get the heading text.
         downloadRequest.setAttribute("platform", "portal.platform." + platform);
         downloadRequest.setAttribute("linkDict", linkDict);
         downloadRequest.setAttribute("messageDict", messageDict);
         // launch-style.jsp is resolved to a localized page path, and contentPage names the
         // content that page shows; LaunchPage answers 404 unless it is downloads.jsp.
         final String downloadsPage = LocalizedMessageSource.getLocalizedPage(downloadRequest, "launch-style.jsp");
         downloadRequest.setAttribute("contentPage", "downloads.jsp");
         downloadRequest.setAttribute("cacheId", LocalizedMessageSource.getCacheIdPrefix(downloadRequest) + "." + "main" + "." + "downloads.jsp");
         downloadRequest.getRequestDispatcher(downloadsPage).forward(downloadRequest, downloadsResponse);
      }
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // POST never runs the launch logic; the client is simply redirected to /index.jsp.
      resp.sendRedirect("/index.jsp");
   }

   private String getPortalPath() {
      final ServerConfiguration config = ServerConfiguration.getServerConfiguration();
      final String path = config.getPortalPath();
      if (!StringUtils.isBlank(path)) {
         // The configured path is placed under /portal unless it already starts with that text.
         // "/custom" becomes "/portal/custom", "/portal/x" stays as it is, and a blank setting
         // yields null, which skips forwarding.
         if (path.startsWith("/" + "portal")) {
            return path;
         }
         return "/" + "portal" + path;
      }
      return null;
   }

   /**
    * Synchronized because one servlet instance serves concurrent requests and both throttle fields
    * change together. A repeat of the same path within 600000 ms of the last error-level entry is
    * logged at debug only; failures at 0, 5 and 11 minutes log error, debug, error. A different
    * path is logged at error at once and becomes the tracked path.
    */
   private synchronized void recordPortalError(final String path, final String msg) {
      final long now = System.currentTimeMillis();
      final long TEN_MINS = 10 * 60 * 1000;

      if (path.equals(lastPortalErrorPath) && now - lastPortalErrorTime <= TEN_MINS) {
         logger.debug(msg);
         return;
      }

      lastPortalErrorTime = now;
      lastPortalErrorPath = path;

      logger.error(msg);
   }

   /**
    * The launch page that doGet forwards to ("/<language>/launch-style.jsp", a page mapped as
    * *.jsp) with its content page, the downloads page: the clients of the detected platform, each
    * linked as the link dictionary says, under the platform's name from the message dictionary.
    * A request that doGet did not forward finds no page.
    */
   public static class LaunchPage extends HttpServlet {
      static final long serialVersionUID = 1L;

      @Override
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         if (!"downloads.jsp".equals(req.getAttribute("contentPage"))) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
         }
         final MessageBundle messages = LocalizedMessageSource.getBundle(req, (String) req.getAttribute("messageDict"));
         final MessageBundle links = LocalizedMessageSource.getBundle(req, (String) req.getAttribute("linkDict"));
         // Every value taken from the bundles or the client list is HTML-escaped before use, both
         // in element text and in the href attribute.
         final String title = StringEscapeUtils.escapeHtml4(messages.getMessage((String) req.getAttribute("platform")));
         final StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><ul>");
         for (Object client : (List<?>) req.getAttribute("clients")) {
            final String name = StringEscapeUtils.escapeHtml4(client.toString());
            // A null result leaves the client as plain text with no anchor. The key is rebuilt as
            // "link." plus the client name, so the entry "unknown" looks up "link.unknown".
            final String link = links.getMessage("link." + client, (String) null);
            page.append(link == null ? "<li>" + name + "</li>" : "<li><a href=\"" + StringEscapeUtils.escapeHtml4(link) + "\">" + name + "</a></li>");
         }
         // Content type and UTF-8 encoding are set before getWriter, because the writer's encoding
         // is fixed when it is obtained.
         resp.setContentType("text/html");
         resp.setCharacterEncoding("UTF-8");
         resp.getWriter().write(page.append("</ul></body></html>").toString());
      }
   }
}
