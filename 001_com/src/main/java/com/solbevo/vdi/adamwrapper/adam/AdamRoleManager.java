package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdamRole;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * CRUD operations for adam admin roles.
 * 
 */
public class AdamRoleManager extends AdamEntityManager<AdamRole> {
    /**
     * LDAP Attribute for propagate.
     */
    private static final String ATTR_PROPAGATE = "pae-AdminRolePropagate";

    /**
     * LDAP Attribute for parent role DN.
     */
    private static final String ATTR_PARENTROLEDN = "pae-AdminRolePermissionsDN";

    /**
     * LDAP Attribute for propagate role DNs.
     */
    private static final String ATTR_PROPAGATEROLEDNS = "pae-AdminRolePermissionsDNOf";

    /**
     * LDAP Attribute for privileges list.
     */
    private static final String ATTR_PRIVILEGES = "pae-AdminRolePermissions";

    /**
     * LDAP Attribute for admin sids.
     */
    private static final String ATTR_ADMINSIDS = "member";

    /**
     * LDAP Attribute for built-in roles.
     */
    private static final String ATTR_BUILTIN = "pae-AdminRoleBuiltin";

    /**
     * Singleton instance.
     */
    private static AdamRoleManager instance = new AdamRoleManager();

    /**
     * Get the singleton instance.
     * 
     * @return Singleton Instance
     */
    public static AdamRoleManager getInstance() {
        return instance;
    }

    /**
     * Private constructor prevents instantiation.
     */
    private AdamRoleManager() {
    
    }

    @Override
    protected List<String> getObjectClass() {
        // Role entries carry both object classes, group and pae-AdminRole.
        List<String> objectClasses = new ArrayList<>();
        objectClasses.add("group");
        objectClasses.add("pae-AdminRole");
        return objectClasses;
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getRoleBaseDN();
    }

    @Override
    protected String getEntityId(AdamRole role) {
        return role.getCn();
    }

    @Override
    protected AdamRole deserialize(Attributes attributes) throws ADAMServerException {

        String cn = getAttribute(attributes, "CN");
        String dn = getAttribute(attributes, "DistinguishedName");
        // The display name falls back to the CN when the attribute is absent, and the check below
        // also covers a blank value.
        String displayName = getAttribute(attributes, "pae-DisplayName", cn);
        if (displayName.trim().isEmpty()) {
            displayName = cn;
        }
        String description = getAttribute(attributes, "Description");
        boolean propagate = getBoolAttr(attributes, ATTR_PROPAGATE);
        String parentRoleDN = getAttribute(attributes, ATTR_PARENTROLEDN);
        List<String> propagateRoleDNs = getListAttr(attributes, ATTR_PROPAGATEROLEDNS);
        List<String> privilegeList = getListAttr(attributes, ATTR_PRIVILEGES);
        List<String> adminDNs = getListAttr(attributes, ATTR_ADMINSIDS);
        // A role with no builtin attribute is treated as built-in.
        boolean isBuiltInRole = getBoolAttr(attributes, ATTR_BUILTIN, true);

        return new AdamRole(cn, dn, displayName, description, propagate, parentRoleDN, propagateRoleDNs, privilegeList,
                        adminDNs, isBuiltInRole);
    }

    @Override
    protected String[] getEntityAttributes() {
        // The search must request every attribute that deserialize reads.
        return new String[] { "CN", "DistinguishedName", "pae-DisplayName", "Description",
                        ATTR_PROPAGATE, ATTR_PARENTROLEDN, ATTR_PROPAGATEROLEDNS, ATTR_PRIVILEGES, ATTR_ADMINSIDS,
                        ATTR_BUILTIN };
    }

    @Override
    protected Attributes serialize(AdamRole role) {
        // Only these fields are written. The parent DN, the propagated DNs and the members are
        // not; members change through appendRoleMember and removeRoleMember.
        Attributes attributes = new BasicAttributes(true);

        addAttribute(attributes, "pae-DisplayName", role.getDisplayName());
        addAttribute(attributes, "Description", role.getDescription());
        addAttribute(attributes, ATTR_PROPAGATE, role.isPropagate());
        addAttribute(attributes, ATTR_PRIVILEGES, role.getPrivilegeTextList());
        addAttribute(attributes, ATTR_BUILTIN, role.isBuiltInRole());
        return attributes;
    }

    /**
     * get folder role's DN by the specified information.
     * 
     * @param ctx ldap context.
     * @param roleId role id.
     * @param folderDN folder DN.
     * @return role DN.
     */
    public String getFolderRoleDN(VDIContext ctx, String roleId, String folderDN) {
        // The DN is built by plain concatenation with no escaping. For example, roleId "r1" and
        // folderDN "OU=f1,DC=x" give "CN=r1,OU=f1,DC=x".
        return "CN=" + roleId + "," + folderDN;
    }

    /**
     * Get all defined roles.
     * @param ctx ad context.
     * @return adam defined roles
     * @throws ADAMServerException - if any adam operation fails
     */
    public List<AdamRole> getDefinedRoles(VDIContext ctx) throws ADAMServerException {
        return getAll(ctx);
    }

    /**
     * Get permission roles to work on.
     * 
     * @param ctx vdi context
     * @return roles
     * @throws ADAMServerException - if any adam operation fails
     */
    public List<AdamRole> getPermissionRoles(VDIContext ctx) throws ADAMServerException {
        // This is a subtree search below the role base DN that requests the entity attributes
        // explicitly.
        return searchAdam(ctx, getRootDir(ctx), null, Utility.getSubtreeSearchContol(), getEntityAttributes());
    }

    /**
     * Get roles found under the given folder.
     * 
     * @param ctx ad ctx.
     * @param folderId folder id
     * @return roles under the folder
     * @throws ADAMServerException - if any adam operation fails
     */
    public List<AdamRole> getPropagatedRoles(VDIContext ctx, String folderId)
                    throws ADAMServerException {
        // Roles are looked up under the folder's own DN instead of the role base DN.
        String baseDN = AdamFolderManager.getInstance().getDN(ctx, folderId);
        return searchAdam(ctx, baseDN, null, null, null);
    }

    /**
     * Updates role permissions.
     * 
     * @param ctx adam context.
     * @param roleId role id.
     * @param description role description.
     * @param privileges privilege text list.
     * @throws ADAMServerException - if any adam operation fails
     */
    public void updateRolePrivileges(VDIContext ctx, String roleId, String description,
                    List<String> privileges) throws ADAMServerException {

        Attributes attributes = new BasicAttributes(true);

        addAttribute(attributes, "Description", description);

        addAttribute(attributes, ATTR_PRIVILEGES, privileges);

        // The description and the whole privilege list overwrite the stored values.
        replace(ctx, roleId, attributes);
    }

    /**
     * Adds member to the role.
     * 
     * @param ctx ad context.
     * @param roleId role id.
     * @param folderDN folder DN.
     * @param member member object DN
     * @throws ADAMServerException - if any adam operation fails
     */
    public void appendRoleMember(VDIContext ctx, String roleId, String folderDN, String member)
                    throws ADAMServerException {
        String roleDN = getFolderRoleDN(ctx, roleId, folderDN);
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "member", member);

        // Folder roles sit under the folder DN, not the role root, so the full DN is used instead
        // of an id.
        appendByDN(ctx, roleDN, attributes);
    }

    /**
     * Removes member from the role.
     * 
     * @param ctx ad context.
     * @param roleId role id.
     * @param folderDN folder DN.
     * @param member member object DN
     * @throws ADAMServerException - if any adam operation fails
     */
    public void removeRoleMember(VDIContext ctx, String roleId, String folderDN, String member)
                    throws ADAMServerException {
        String roleDN = getFolderRoleDN(ctx, roleId, folderDN);

        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "member", member);

        // Only this one member value is removed from the role.
        removeByDN(ctx, roleDN, attributes);
    }
}
