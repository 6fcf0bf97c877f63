package com.solbevo.vdi.vlsi.rest.authentication;

/**
 * HEADER_CERTAUTH_MODE carries the CertAuthMode name set by CertificateAuthenticator.
 * USERINFO_CERTAUTH_MODE is the key in LoginServlet's user info map.
 */
public class Constants {
   // response header name for authenticated session end timestamp
   public static final String HEADER_AUTHSESSIONEND = "X-VDM-AuthenticatedSessionEnd";
   // response header of user is not authenticated
   public static final String HEADER_NOTAUTHENTICATED = "X-VDM-NotAuthenticated";
   // response header for API session timeout
   public static final String API_SESSION_TIMEOUT = "X-VDM-APISessionTimeout";
   // response header for Console session timeout
   public static final String CONSOLE_SESSION_TIMEOUT = "X-VDM-ConsoleSessionTimeout";
   // response header for CSRF protection
   public static final String CSRF_HEADER = "CSRFToken";
   // postfix for login url
   public static final String LOGIN_URL_SUFFIX = "/view-vlsi/rest/v1/login";
   // response header for certauth mode
   public static final String HEADER_CERTAUTH_MODE = "X-VDM-SmartCardSupportForAdmin";
   // key in user info object for certauth mode
   public static final String USERINFO_CERTAUTH_MODE = "smartCardSupportForAdmin";
}
