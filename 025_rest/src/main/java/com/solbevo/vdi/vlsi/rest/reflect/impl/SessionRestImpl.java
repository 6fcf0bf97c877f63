/*
 * REST-side Session bound to an HTTP session, holding auth data and a map of session objects such
 * as the one under "SessionContext". The session is ready while it is neither closed nor flagged
 * for refresh; the auth-data, object, nonce and user-detail getters return null or false when it
 * is not ready. setAuthData raises the refresh flag and nothing in this class clears it. The copy
 * constructor yields a new instance with the flag false, the old auth data and objects, and a
 * fresh nonce. closeSession invalidates the HTTP session and empties the state.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.solbevo.vdi.vlsi.server.authentication.SessionContext;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.SessionObject;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.UUID;

/**
 * A Session object for service calls.
 */

public class SessionRestImpl implements Session, RestSessionInfo {

   public static final String REST_SESSION_NAME = "RestSession";
   /**
    * Random per instance and never changed, so a copied session gets a new nonce.
    */
   private final String sessionNonce = UUID.randomUUID().toString();
   private final HttpSession httpSession;
   private SessionAuthData authData;
   /**
    * Guarded by this object's monitor in getSessionObject and putSessionObject.
    */
   private final HashMap<String, SessionObject> objectMap = new HashMap<>();
   private boolean isClosed = false;
   /**
    * Set by setAuthData and never reset in this class; while true the session is not ready.
    */
   private boolean refreshSessionFlag = false;


   public SessionRestImpl(HttpSession httpSession, SessionRestImpl restSession) {
      this.httpSession = httpSession;
      // Auth data is shared by reference, but the entries are copied into this instance's own map,
      // so later puts on either session do not show in the other.
      authData = restSession.authData;
      objectMap.putAll(restSession.objectMap); // copy all session objects.
   }


   public SessionRestImpl(HttpSession httpSession) {
      this.httpSession = httpSession;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#changeExpirationDateMs(long)
    */
   @Override
   public boolean changeExpirationDateMs(long arg0) {
      return false;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#closeSession()
    */
   @Override
   public void closeSession() {
      // Makes closing idempotent, so the HTTP session is not invalidated twice; a second
      // invalidate would throw IllegalStateException under the servlet API.
      if (isClosed) {
         return;
      }
      httpSession.invalidate();
      if (authData != null) {
         authData = null;
      }
      objectMap.clear();
      isClosed = true;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#getAuthData()
    */
   @Override
   public SessionAuthData getAuthData() {
      // Right after setAuthData this returns null, because the refresh flag makes the session not
      // ready.
      if (isSessionReady()) {
         return authData;
      }
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#getBindingInfo()
    */
   @Override
   public Object getBindingInfo() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#getExpirationDateMs()
    */
   @Override
   public long getExpirationDateMs() {
      return 0;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#getId()
    */
   @Override
   public String getId() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#getSessionObject(java.lang.String)
    */
   @Override
   public SessionObject getSessionObject(String key) {
      if (isSessionReady()) {
         synchronized (this) {
            return objectMap.get(key);
         }
      }
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#isClosed()
    */
   @Override
   public boolean isClosed() {
      return isClosed;
   }


   public boolean isSessionReady() {
      // A new session is ready; after setAuthData or closeSession it is not.
      return !isClosed && !refreshSessionFlag;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#putSessionObject(java.lang.String, com.vmware.vim.vmomi.server.session.SessionObject)
    */
   @Override
   public void putSessionObject(String key, SessionObject object) {
      synchronized (this) {
         objectMap.put(key, object);
      }
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#returnSession()
    */
   @Override
   public void returnSession() {
      throw new UnsupportedOperationException("Not implemented");

   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#setAuthData(com.vmware.vim.vmomi.server.session.SessionAuthData)
    */
   @Override
   public void setAuthData(SessionAuthData authData) {
      this.authData = authData;
      // From here on, every getter that checks isSessionReady returns null or false.
      this.refreshSessionFlag = true;

   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.session.Session#setBindingInfo(com.vmware.vim.vmomi.server.common.BindingInfo)
    */
   @Override
   public void setBindingInfo(BindingInfo arg0) {
      throw new UnsupportedOperationException("Not implemented");

   }


   public String getSessionNonce() {
      if (isSessionReady()) {
         return sessionNonce;
      }
      return null;
   }


   @Override
   public boolean isAuthenticated() {
      if (isSessionReady() && authData != null) {
         // Authenticated needs three things: the session is ready, auth data is present, and a
         // "SessionContext" object is stored. Auth data alone is not enough.
         return objectMap.containsKey("SessionContext");
      }
      return false;
   }


   @Override
   public String getUser() {
      if (isSessionReady() && authData != null) {
         return authData.getUser();
      }
      return null;
   }


   @Override
   public String getDomain() {
      if (isSessionReady()) {
         // Throws ClassCastException if an object other than a SessionContext is stored under this
         // key.
         SessionContext sessionContext = (SessionContext) objectMap.get("SessionContext");
         if (sessionContext != null) {
            VDIContext vdiContext = sessionContext.getVDIContext();
            if (vdiContext != null) {
               return vdiContext.getUserContext().getUserDomain();
            }
         }
      }
      return null;
   }


   @Override
   public String getUserDisplayName() {
      if (isSessionReady()) {
         SessionContext sessionContext = (SessionContext) objectMap.get("SessionContext");
         if (sessionContext != null) {
            VDIContext vdiContext = sessionContext.getVDIContext();
            if (vdiContext != null) {
               return vdiContext.getUserContext().getUserDisplayName();
            }
         }
      }
      return null;
   }


   @Override
   public String getUserSid() {
      if (isSessionReady()) {
         SessionContext sessionContext = (SessionContext) objectMap.get("SessionContext");
         if (sessionContext != null) {
            VDIContext vdiContext = sessionContext.getVDIContext();
            if (vdiContext != null) {
               try {
                  // A WinAuthException while reading the SID becomes null, the same result as a
                  // missing context.
                  return vdiContext.getUserContext().getUserSID();
               } catch (WinAuthException e) {
                  return null;
               }
            }
         }
      }
      return null;

   }


   /**
    * The raw flag, readable even after close, unlike the getters gated on readiness.
    */
   public boolean getRefreshSessionFlag() {
      return this.refreshSessionFlag;
   }


   public HttpSession getHttpSession() {
      return httpSession;
   }

}
