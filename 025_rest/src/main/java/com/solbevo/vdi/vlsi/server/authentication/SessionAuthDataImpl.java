/*
 * Reports the session's user by asking the wrapped directory context for its user context's name.
 */
package com.solbevo.vdi.vlsi.server.authentication;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

/**
 * Session authentication data taken from the user's directory context.
 */
public class SessionAuthDataImpl implements SessionAuthData {

   private final VDIContext vdiContext;

   public SessionAuthDataImpl(VDIContext vdiContext) {
      this.vdiContext = vdiContext;
   }

   @Override
   public String getUser() {
      // Looked up through the context on each call; this object keeps no copy of the name.
      return vdiContext.getUserContext().getUserName();
   }
}
