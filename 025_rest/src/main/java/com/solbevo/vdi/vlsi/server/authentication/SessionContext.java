package com.solbevo.vdi.vlsi.server.authentication;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vim.vmomi.server.session.SessionObject;

/**
 * The authenticated user's directory context kept in an API session, with the flags set at login.
 * Closing the session releases the context.
 */
public class SessionContext implements SessionObject {

   private final VDIContext vdiContext;
   private boolean jwtTokenSession;
   private boolean requireCloudAdminPrivilege;

   public SessionContext(VDIContext vdiContext) {
      this.vdiContext = vdiContext;
   }

   public VDIContext getVDIContext() {
      return vdiContext;
   }

   /**
    * Set when the session was opened with a JWT rather than a password.
    */
   public void setJwtTokenSession(boolean jwtTokenSession) {
      this.jwtTokenSession = jwtTokenSession;
   }

   /**
    * Set when the client asked for calls to need the cloud admin privilege.
    */
   public void setRequireCloudAdminPrivilege(boolean requireCloudAdminPrivilege) {
      this.requireCloudAdminPrivilege = requireCloudAdminPrivilege;
   }

   @Override
   public void sessionClosed() {
      VDIContext.release(vdiContext);
   }
}
