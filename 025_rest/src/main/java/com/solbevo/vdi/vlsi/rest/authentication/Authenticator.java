package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * One way of logging a REST client in. RestApiAuthFilter asks each in turn; the first that
 * returns a context wins.
 */
public interface Authenticator {

   /**
    * The logged-in user's context, or null when this authenticator does not handle the request.
    */
   VDIContext authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception;

   String getName();

   /**
    * Moves what this authenticator kept in the HTTP session into the REST session.
    */
   void postAuthentication(HttpSession session, SessionRestImpl restSession);
}
