package com.solbevo.vdi.admin.be.roles;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * What the logged-in administrator may do: the privileges held on each access group, the root
 * access group ("/") always among the keys.
 */
public class MyPermission {

   private final Map<String, Set<AdminPrivilege>> effectivePrivileges;
   private final boolean administrator;

   MyPermission(final Map<String, Set<AdminPrivilege>> effectivePrivileges, final boolean administrator) {
      this.effectivePrivileges = Collections.unmodifiableMap(effectivePrivileges);
      this.administrator = administrator;
   }

   /**
    * @return access group id to the privileges held there; a folder also holds what the root
    *         grants
    */
   public Map<String, Set<AdminPrivilege>> getEffectivePrivileges() {
      return effectivePrivileges;
   }

   /**
    * @return true when the user, or a group of the user, holds a role on some access group
    */
   public boolean isAdministrator() {
      return administrator;
   }
}
