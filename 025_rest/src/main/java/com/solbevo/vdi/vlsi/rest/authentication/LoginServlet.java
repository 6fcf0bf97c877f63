/*
 * Servlet that answers GET or POST on /rest/v1/login with the current REST session's user name,
 * domain and certificate auth mode. The data is serialized in the media type preferred by the
 * request's Accept header. It relies on the session's RestSession attribute and on the
 * CertAuthMode request attribute set by CertificateAuthenticator.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.RequestHeaderParser;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverter;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverterManager;
import com.solbevo.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;

/**
 * Returns the logged-in user's info for the REST session
 */
@WebServlet(name = "login", urlPatterns = "/rest/v1/login")
public class LoginServlet extends HttpServlet {

   private static final Logger log = Logger.getLogger(LoginServlet.class);

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
   }

   @Override
   protected void doGet(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
      HttpSession httpSession = request.getSession();
      if (httpSession == null) {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }
      Map<String, String> userInfos = new HashMap<>();
      RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
      if (restSession == null) {
         log.debug("No rest session object");
         // Without a REST session it returns with no body written and no error status set.
         return;
      }
      userInfos.put("username", restSession.getUser());
      userInfos.put("domain", restSession.getDomain());
      if (log.isDebugEnabled()) {
         log.debug(restSession.getDomain() + "\\" + restSession.getUser() + "log in");
      }
      final RequestHeaderParser headerParse = new RequestHeaderParser(request);
      // The preferred type comes from the Accept header; a null result leads to the 406 below.
      MediaType responseMediaType = headerParse.getPreferAcceptType();
      if(restSession instanceof SessionRestImpl){
         CertificateAuthenticator.SessionCertAuthFlags sessionCertAuthFlags = (CertificateAuthenticator.SessionCertAuthFlags) ((SessionRestImpl)restSession).getSessionObject(CertificateAuthenticator.SESSION_CERTAUTH_FLAGS);
         // CertificateAuthenticator sets this attribute when it handled the current request;
         // otherwise the map receives a null value.
         String certAuthMode = (String)request.getAttribute(CertificateAuthenticator.CERTAUTH_MODE);
         userInfos.put(Constants.USERINFO_CERTAUTH_MODE, certAuthMode);
         if(sessionCertAuthFlags != null) {
            // Only logging depends on the flags; the mode in the response comes from the request
            // attribute.
            log.debug("Smart card login " + (restSession.isAuthenticated() ? "successful" : "failed") + ". SmartCardSupportForAdmin: "+ sessionCertAuthFlags.sessionCertAuthMode );
         }
      }
      if (responseMediaType != null) {
         response.setContentType(responseMediaType.toString());
         MessageConverter convert = MessageConverterManager.getConverter(responseMediaType);
         response.getWriter().append(convert.toString(userInfos));
      } else {
         // The user info has already been gathered, but nothing is written when no acceptable
         // media type was found.
         response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // POST shares the GET handling, so a login POST that reaches this servlet returns the same
      // user info.
      doGet(request, response);
   }
}
