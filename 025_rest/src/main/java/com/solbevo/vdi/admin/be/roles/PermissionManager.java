package com.solbevo.vdi.admin.be.roles;

import com.solbevo.vdi.adamwrapper.adam.AdamFolderManager;
import com.solbevo.vdi.adamwrapper.adam.AdamRoleManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.AdamRole;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.logger.Logger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * Works out the permissions of a logged-in administrator from the role entries of the directory.
 * A role is granted on an access group by an entry CN=role under that group's folder (under the
 * root folder it is the role's own entry) whose members are the administrators; such an entry
 * takes its privileges from the role it names in pae-AdminRolePermissionsDN when it lists none of
 * its own.
 */
public class PermissionManager {
   private static final Logger log = Logger.getLogger(PermissionManager.class);

   private static final String ROOT_ACCESS_GROUP = "/";

   private static final PermissionManager instance = new PermissionManager();

   public static PermissionManager getInstance() {
      return instance;
   }

   private PermissionManager() {
   }

   /**
    * The permissions of the context's user, worked out once per context and kept in it.
    *
    * @throws ADAMServerException when the roles or the user's SIDs cannot be read
    */
   public MyPermission getMyPermissions(final VDIContext vdiContext) throws ADAMServerException {
      final Object kept = vdiContext.getMyPermissions();
      if (kept instanceof MyPermission) {
         return (MyPermission) kept;
      }
      final Set<String> sids = new HashSet<>();
      try {
         for (String sid : vdiContext.getUserContext().getUserSIDs()) {
            sids.add(sid.toLowerCase());
         }
      } catch (WinAuthException e) {
         throw new ADAMServerException(2008, "Cannot read the groups of the user: " + e.getMessage(), e);
      }
      final MyPermission permission = readPermissions(sids);
      vdiContext.setMyPermissions(permission);
      return permission;
   }

   private MyPermission readPermissions(final Set<String> sids) throws ADAMServerException {
      final Map<String, Set<AdminPrivilege>> privileges = new HashMap<>();
      privileges.put(ROOT_ACCESS_GROUP, EnumSet.noneOf(AdminPrivilege.class));
      boolean administrator = false;
      // The roles are read with the server's own context: administrators need no read access of
      // their own to the role entries.
      final VDIContext ctx = VDIContextFactory.defaultVDIContext();
      try {
         final String rootFolderDn = AdamFolderManager.getInstance().getRootFolderDN(ctx);
         final List<AdamRole> roles = AdamRoleManager.getInstance().getPermissionRoles(ctx);
         final Map<String, AdamRole> byDn = new HashMap<>();
         for (AdamRole role : roles) {
            byDn.put(normalise(role.getDn()), role);
         }
         for (AdamRole role : roles) {
            if (!isMember(role, sids)) {
               continue;
            }
            administrator = true;
            List<String> names = role.getPrivilegeTextList();
            if ((names == null || names.isEmpty()) && role.getParentRoleDN() != null) {
               final AdamRole parent = byDn.get(normalise(role.getParentRoleDN()));
               names = parent == null ? null : parent.getPrivilegeTextList();
            }
            final String group = accessGroupOf(role.getDn(), rootFolderDn);
            final Set<AdminPrivilege> held = privileges.computeIfAbsent(group, g -> EnumSet.noneOf(AdminPrivilege.class));
            if (names != null) {
               for (String name : names) {
                  final AdminPrivilege privilege = AdminPrivilege.fromStoredName(name);
                  if (privilege != null) {
                     held.add(privilege);
                  }
               }
            }
         }
      } finally {
         VDIContext.release(ctx);
      }
      // What the root grants holds in every access group.
      final Set<AdminPrivilege> root = privileges.get(ROOT_ACCESS_GROUP);
      for (Set<AdminPrivilege> held : privileges.values()) {
         held.addAll(root);
      }
      log.debug("Effective admin privileges: {}", privileges);
      return new MyPermission(privileges, administrator);
   }

   /**
    * Members are stored by DN, a user or group of a domain as CN=&lt;SID&gt;,CN=ForeignSecurityPrincipals.
    */
   private static boolean isMember(final AdamRole role, final Set<String> sids) {
      if (role.getAdminDNs() == null) {
         return false;
      }
      for (String member : role.getAdminDNs()) {
         if (sids.contains(firstValue(member).toLowerCase())) {
            return true;
         }
      }
      return false;
   }

   /**
    * "/" for a role entry directly under the root folder, else the id (OU) of its folder.
    */
   private static String accessGroupOf(final String roleDn, final String rootFolderDn) {
      try {
         final LdapName name = new LdapName(roleDn);
         final LdapName folder = (LdapName) name.getPrefix(name.size() - 1);
         if (folder.equals(new LdapName(rootFolderDn))) {
            return ROOT_ACCESS_GROUP;
         }
         return String.valueOf(folder.getRdn(folder.size() - 1).getValue());
      } catch (InvalidNameException | IndexOutOfBoundsException e) {
         log.warn("Role entry with an unreadable DN: " + roleDn);
         return roleDn;
      }
   }

   private static String firstValue(final String dn) {
      try {
         final LdapName name = new LdapName(dn);
         return String.valueOf(name.getRdn(name.size() - 1).getValue());
      } catch (InvalidNameException | IndexOutOfBoundsException e) {
         return dn;
      }
   }

   private static String normalise(final String dn) {
      try {
         return new LdapName(dn).toString().toLowerCase().replace(" ", "");
      } catch (InvalidNameException e) {
         return dn.toLowerCase();
      }
   }
}
