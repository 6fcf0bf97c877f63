/*
 * Describes, through binding annotations, a remote managed object that offers no operations, only
 * read-only properties, each naming another managed object type. Each getter returns void and
 * hands back a ManagedObjectReference through its Future argument, so callers get the reference
 * asynchronously. Every property needs the System.Anonymous privilege. Each property's
 * versionClass marks the version that introduced it; most carry version1, and a few carry later
 * version classes.
 */
package com.solbevo.vdi.vlsi.binding.vdi.users;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version13;
import com.solbevo.vdi.vlsi.binding.vdi.version.version21;
import com.solbevo.vdi.vlsi.binding.vdi.version.version6;
import com.solbevo.vdi.vlsi.binding.vdi.version.version9;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The vmodl name "vdi.users.Users" and the WSDL name "Users" identify this type on the wire, and
 * version1 marks when it was introduced.
 */
@managed
@fullyQualifiedVmodlName(value = "vdi.users.Users")
@wsdlName("Users")
@versionClass(version1.class) 
public interface Users extends ManagedObject {
  
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup") 
    @name("adUserOrGroup")
    void getAdUserOrGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Same pattern as the property above, delivering a reference of type AdminUserOrGroup.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.AdminUserOrGroup") 
    @name("adminUserOrGroup")
    void getAdminUserOrGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.AdminUserOrGroup") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed EntitledUserOrGroup, introduced at version1.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup") 
    @name("entitledUserOrGroup")
    void getEntitledUserOrGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed Permission; the method-level and parameter-level type names must
     * match.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Permission") 
    @name("permission")
    void getPermission(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Permission") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed AccessGroup, introduced at version1.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.AccessGroup") 
    @name("accessGroup")
    void getAccessGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.AccessGroup") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed Role, read-only and anonymous like the rest.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Role") 
    @name("role")
    void getRole(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Role") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed UserEntitlement, introduced at version1.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.UserEntitlement") 
    @name("userEntitlement")
    void getUserEntitlement(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.UserEntitlement") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Tagged version12 instead of version1, unlike every getter declared before it.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version12.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.SecondaryCredentials") 
    @name("secondaryCredentials")
    void getSecondaryCredentials(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.SecondaryCredentials") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Back to version1; delivers a reference typed Session.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Session") 
    @name("session")
    void getSession(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Session") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed GlobalSessionQueryService, introduced at version1.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService") 
    @name("globalSessionQueryService")
    void getGlobalSessionQueryService(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Delivers a reference typed Policies, the last version1 property in declaration order.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version1.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Policies") 
    @name("policies")
    void getPolicies(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Policies") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Introduced at version6, so it is newer than the version1 properties.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version6.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser") 
    @name("unauthenticatedAccessUser")
    void getUnauthenticatedAccessUser(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Introduced at version9; the property name is "gatewayAccessUserOrGroup".
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version9.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup") 
    @name("gatewayAccessUserOrGroup")
    void getGatewayAccessUserOrGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup") 
        Future<ManagedObjectReference> future
        );
  
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version13.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Privilege") 
    @name("privilege")
    void getPrivilege(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.Privilege") 
        Future<ManagedObjectReference> future
        );
  
    /**
     * Introduced at version21, the highest version class among these properties.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version21.class) 
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup") 
    @name("globalAccessGroup")
    void getGlobalAccessGroup(
        @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup") 
        Future<ManagedObjectReference> future
        );

}
