package com.solbevo.vdi.admin.be.roles;

/**
 * Privileges an administrator role grants, by the names stored in the role's privilege list
 * (pae-AdminRolePermissions).
 */
public enum AdminPrivilege {
   /**
    * Lets an administrator log in with a password while smart card login is required.
    */
   API_SMART_CARD_BYPASS,
   /**
    * Marks the cloud service administrator.
    */
   CLOUD_ADMIN;

   /**
    * @return the privilege stored under this name, or null for a name this server does not know
    */
   public static AdminPrivilege fromStoredName(final String name) {
      for (AdminPrivilege privilege : values()) {
         if (privilege.name().equalsIgnoreCase(name)) {
            return privilege;
         }
      }
      return null;
   }
}
