/*
 * Read-only role record: name, DN, display name, description, a propagation flag with a parent
 * role DN and propagated role DNs, privilege strings, admin entries and a built-in flag. All of it
 * is set once in the constructor, and the lists are returned as the references given.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;

public class AdamRole {

    private String cn;
    private String dn;
    private String description;
    private boolean propagate;
    private String parentRoleDN;
    private List<String> propagatedRoleDNs;
    private List<String> privilegeList;
    private List<String> adminSIDs;
    private boolean builtInRole;
    private String displayName;
    
    /**
     * displayName is the third parameter even though its field is declared last; several
     * neighbouring parameters are Strings, so a misordered call compiles silently.
     */
    public AdamRole(String cn, String dn, String displayName, String description, boolean propagate, String parentRoleDN, List<String> propagatedRoleDNs, List<String> privilegeList, List<String> adminSIDs, boolean builtInRole) {
        this.cn = cn;
        this.dn = dn;
        this.displayName = displayName;
        this.description = description;
        this.propagate = propagate;
        this.parentRoleDN = parentRoleDN;
        this.propagatedRoleDNs = propagatedRoleDNs;
        this.privilegeList = privilegeList;
        this.adminSIDs = adminSIDs;
        this.builtInRole = builtInRole;
    }

    public String getCn() {
        return cn;
    }

    public String getDn() {
        return dn;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPropagate() {
        return propagate;
    }

    public String getParentRoleDN() {
        return parentRoleDN;
    }

    public List<String> getPropagatedRoleDNs() {
        return propagatedRoleDNs;
    }

    /**
     * Returns the privilegeList field under a differently named getter.
     */
    public List<String> getPrivilegeTextList() {
        return privilegeList;
    }

    /**
     * Returns the list passed as the adminSIDs constructor argument.
     */
    public List<String> getAdminDNs() {
        return adminSIDs;
    }

    public boolean isBuiltInRole() {
        return builtInRole;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    
}
