package com.solbevo.vdi.admin.be.roles;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.logger.Logger;

/**
 * Logs administrators in for the API. Unlike the console login these need no UI privilege: any
 * role on any access group will do. A user without one is refused and the context released.
 */
public class CommonUserManager {
   private static final Logger log = Logger.getLogger(CommonUserManager.class);

   /**
    * Error code of a login refused for lack of an administrator role.
    */
   private static final int ERROR_NOT_ADMINISTRATOR = 2000;

   private CommonUserManager() {
   }

   /**
    * Logs in with a password.
    */
   public static VDIContext loginWithoutUIPrivilege(final String userName, final String password, final String domain)
            throws ADAMConnectionFailedException {
      return requireAdministrator(VDIContextFactory.VDIContext(userName, password, domain));
   }

   /**
    * Logs in the user with this principal name, whose identity was proven by other means (a
    * certificate).
    */
   public static VDIContext loginWithoutUIPrivilege(final String upn) throws ADAMConnectionFailedException {
      return requireAdministrator(VDIContextFactory.VDIContext(upn));
   }

   /**
    * Logs in the user with this SID, whose identity was proven by other means (a certificate or
    * a signed token).
    */
   public static VDIContext loginBySid(final String sid) throws ADAMConnectionFailedException {
      return requireAdministrator(VDIContextFactory.vdiContextBySid(sid));
   }

   private static VDIContext requireAdministrator(final VDIContext vdiContext) throws ADAMConnectionFailedException {
      boolean administrator;
      try {
         administrator = PermissionManager.getInstance().getMyPermissions(vdiContext).isAdministrator();
      } catch (ADAMServerException e) {
         vdiContext.releaseVDIContext();
         throw new ADAMConnectionFailedException(ERROR_NOT_ADMINISTRATOR, "Cannot read the permissions of the user: " + e.getMessage());
      }
      if (!administrator) {
         vdiContext.releaseVDIContext();
         log.info("Login refused: the user holds no administrator role");
         throw new ADAMConnectionFailedException(ERROR_NOT_ADMINISTRATOR, "User is not an administrator");
      }
      return vdiContext;
   }
}
