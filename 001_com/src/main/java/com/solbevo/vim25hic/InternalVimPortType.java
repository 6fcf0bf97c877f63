package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // ObjectFactory is listed so that the JAXB context for this port includes every type the
    // factory can create, not just the classes that appear directly in the method signatures.
    // Without it, subtypes carried at runtime could not be marshalled or unmarshalled. This covers
    // a derived permission or device spec, or a fault detail reached only through xsi:type, and
    // such calls would fail while processing the message.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * @param _this
     *     this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PrepareToUpgrade", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PrepareToUpgrade", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareToUpgradeRequestType")
    @ResponseWrapper(localName = "PrepareToUpgradeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareToUpgradeResponse")
    public String prepareToUpgrade(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param signatureFile
     *     signatureFile
     * @param executable
     *     executable
     * @throws AgentInstallFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Upgrade", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Upgrade", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeRequestType")
    @ResponseWrapper(localName = "UpgradeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpgradeResponse")
    public void upgrade(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "executable", targetNamespace = "urn:internalvim25")
        String executable,
        @WebParam(name = "signatureFile", targetNamespace = "urn:internalvim25")
        String signatureFile)
        throws AgentInstallFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param name
     *     name
     * @param privIds
     *     privIds
     * @return
     *     returns int
     * @throws AlreadyExistsFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddAuthorizationRole", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddAuthorizationRole", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddAuthorizationRoleRequestType")
    @ResponseWrapper(localName = "AddAuthorizationRoleResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddAuthorizationRoleResponse")
    public int addAuthorizationRole(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "privIds", targetNamespace = "urn:internalvim25")
        List<String> privIds)
        throws AlreadyExistsFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param roleId
     *     roleId
     * @param failIfUsed
     *     failIfUsed
     * @throws NotFoundFaultMsg
     * @throws RemoveFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveAuthorizationRole", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveAuthorizationRole", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAuthorizationRoleRequestType")
    @ResponseWrapper(localName = "RemoveAuthorizationRoleResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAuthorizationRoleResponse")
    public void removeAuthorizationRole(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "roleId", targetNamespace = "urn:internalvim25")
        int roleId,
        @WebParam(name = "failIfUsed", targetNamespace = "urn:internalvim25")
        boolean failIfUsed)
        throws NotFoundFaultMsg, RemoveFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param roleId
     *     roleId
     * @param newName
     *     newName
     * @param privIds
     *     privIds
     * @throws AlreadyExistsFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateAuthorizationRole", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateAuthorizationRole", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAuthorizationRoleRequestType")
    @ResponseWrapper(localName = "UpdateAuthorizationRoleResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAuthorizationRoleResponse")
    public void updateAuthorizationRole(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "roleId", targetNamespace = "urn:internalvim25")
        int roleId,
        @WebParam(name = "newName", targetNamespace = "urn:internalvim25")
        String newName,
        @WebParam(name = "privIds", targetNamespace = "urn:internalvim25")
        List<String> privIds)
        throws AlreadyExistsFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param srcRoleId
     *     srcRoleId
     * @param dstRoleId
     *     dstRoleId
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "MergePermissions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MergePermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MergePermissionsRequestType")
    @ResponseWrapper(localName = "MergePermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MergePermissionsResponse")
    public void mergePermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "srcRoleId", targetNamespace = "urn:internalvim25")
        int srcRoleId,
        @WebParam(name = "dstRoleId", targetNamespace = "urn:internalvim25")
        int dstRoleId)
        throws AuthMinimumAdminPermissionFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param roleId
     *     roleId
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Permission>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveRolePermissions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveRolePermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveRolePermissionsRequestType")
    @ResponseWrapper(localName = "RetrieveRolePermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveRolePermissionsResponse")
    public List<Permission> retrieveRolePermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "roleId", targetNamespace = "urn:internalvim25")
        int roleId)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @param inherited
     *     inherited
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Permission>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveEntityPermissions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveEntityPermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEntityPermissionsRequestType")
    @ResponseWrapper(localName = "RetrieveEntityPermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEntityPermissionsResponse")
    public List<Permission> retrieveEntityPermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "inherited", targetNamespace = "urn:internalvim25")
        boolean inherited)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Permission>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveAllPermissions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveAllPermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAllPermissionsRequestType")
    @ResponseWrapper(localName = "RetrieveAllPermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAllPermissionsResponse")
    public List<Permission> retrieveAllPermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Permission>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrievePermissions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrievePermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePermissionsRequestType")
    @ResponseWrapper(localName = "RetrievePermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrievePermissionsResponse")
    public List<Permission> retrievePermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @param permission
     *     permission
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws UserNotFoundFaultMsg
     */
    @WebMethod(operationName = "SetEntityPermissions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetEntityPermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetEntityPermissionsRequestType")
    @ResponseWrapper(localName = "SetEntityPermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetEntityPermissionsResponse")
    public void setEntityPermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "permission", targetNamespace = "urn:internalvim25")
        List<Permission> permission)
        throws AuthMinimumAdminPermissionFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @param permission
     *     permission
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws UserNotFoundFaultMsg
     */
    @WebMethod(operationName = "ResetEntityPermissions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetEntityPermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetEntityPermissionsRequestType")
    @ResponseWrapper(localName = "ResetEntityPermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetEntityPermissionsResponse")
    public void resetEntityPermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "permission", targetNamespace = "urn:internalvim25")
        List<Permission> permission)
        throws AuthMinimumAdminPermissionFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @param user
     *     user
     * @param isGroup
     *     isGroup
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveEntityPermission", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveEntityPermission", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveEntityPermissionRequestType")
    @ResponseWrapper(localName = "RemoveEntityPermissionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveEntityPermissionResponse")
    public void removeEntityPermission(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        String user,
        @WebParam(name = "isGroup", targetNamespace = "urn:internalvim25")
        boolean isGroup)
        throws AuthMinimumAdminPermissionFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DisabledMethodInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDisabledMethods", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDisabledMethods", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisabledMethodsRequestType")
    @ResponseWrapper(localName = "QueryDisabledMethodsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisabledMethodsResponse")
    public List<DisabledMethodInfo> queryDisabledMethods(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param method
     *     method
     * @param sourceId
     *     sourceId
     * @param sessionScope
     *     sessionScope
     * @param entity
     *     entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableMethods", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableMethods", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableMethodsRequestType")
    @ResponseWrapper(localName = "DisableMethodsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableMethodsResponse")
    public void disableMethods(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity,
        @WebParam(name = "method", targetNamespace = "urn:internalvim25")
        List<DisabledMethodRequest> method,
        @WebParam(name = "sourceId", targetNamespace = "urn:internalvim25")
        String sourceId,
        @WebParam(name = "sessionScope", targetNamespace = "urn:internalvim25")
        Boolean sessionScope)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param method
     *     method
     * @param sourceId
     *     sourceId
     * @param entity
     *     entity
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.EntityDisabledMethodInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableMethods", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EnableMethods", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableMethodsRequestType")
    @ResponseWrapper(localName = "EnableMethodsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableMethodsResponse")
    public List<EntityDisabledMethodInfo> enableMethods(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity,
        @WebParam(name = "method", targetNamespace = "urn:internalvim25")
        List<String> method,
        @WebParam(name = "sourceId", targetNamespace = "urn:internalvim25")
        String sourceId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param sessionId
     *     sessionId
     * @param privId
     *     privId
     * @param _this
     *     this
     * @param entity
     *     entity
     * @return
     *     returns java.util.List<java.lang.Boolean>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HasPrivilegeOnEntity", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HasPrivilegeOnEntity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasPrivilegeOnEntityRequestType")
    @ResponseWrapper(localName = "HasPrivilegeOnEntityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasPrivilegeOnEntityResponse")
    public List<Boolean> hasPrivilegeOnEntity(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "sessionId", targetNamespace = "urn:internalvim25")
        String sessionId,
        @WebParam(name = "privId", targetNamespace = "urn:internalvim25")
        List<String> privId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entity
     *     entity
     * @param sessionId
     *     sessionId
     * @param privId
     *     privId
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.EntityPrivilege>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HasPrivilegeOnEntities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HasPrivilegeOnEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasPrivilegeOnEntitiesRequestType")
    @ResponseWrapper(localName = "HasPrivilegeOnEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasPrivilegeOnEntitiesResponse")
    public List<EntityPrivilege> hasPrivilegeOnEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity,
        @WebParam(name = "sessionId", targetNamespace = "urn:internalvim25")
        String sessionId,
        @WebParam(name = "privId", targetNamespace = "urn:internalvim25")
        List<String> privId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entities
     *     entities
     * @param userName
     *     userName
     * @param privId
     *     privId
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.EntityPrivilege>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HasUserPrivilegeOnEntities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HasUserPrivilegeOnEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasUserPrivilegeOnEntitiesRequestType")
    @ResponseWrapper(localName = "HasUserPrivilegeOnEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HasUserPrivilegeOnEntitiesResponse")
    public List<EntityPrivilege> hasUserPrivilegeOnEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entities,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName,
        @WebParam(name = "privId", targetNamespace = "urn:internalvim25")
        List<String> privId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param entities
     *     entities
     * @param userName
     *     userName
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.UserPrivilegeResult>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FetchUserPrivilegeOnEntities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchUserPrivilegeOnEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchUserPrivilegeOnEntitiesRequestType")
    @ResponseWrapper(localName = "FetchUserPrivilegeOnEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchUserPrivilegeOnEntitiesResponse")
    public List<UserPrivilegeResult> fetchUserPrivilegeOnEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entities,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param spec
     *     spec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.AuthorizationManagerRequiredPermission>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPermissions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPermissions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPermissionsRequestType")
    @ResponseWrapper(localName = "QueryPermissionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPermissionsResponse")
    public List<AuthorizationManagerRequiredPermission> queryPermissions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        SessionManagerServiceRequestSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param enabled
     *     enabled
     * @param enablePartitionAlignment
     *     enablePartitionAlignment
     * @param disableFullChain
     *     disableFullChain
     * @param spec
     *     spec
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureDigest_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureDigest_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDigestRequestType")
    @ResponseWrapper(localName = "ConfigureDigest_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDigestTaskResponse")
    public ManagedObjectReference configureDigestTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<CbrcDeviceSpec> spec,
        @WebParam(name = "enabled", targetNamespace = "urn:internalvim25")
        boolean enabled,
        @WebParam(name = "disableFullChain", targetNamespace = "urn:internalvim25")
        Boolean disableFullChain,
        @WebParam(name = "enablePartitionAlignment", targetNamespace = "urn:internalvim25")
        Boolean enablePartitionAlignment)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     *     this
     * @param spec
     *     spec
     * @param fullRecompute
     *     fullRecompute
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RecomputeDigest_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RecomputeDigest_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecomputeDigestRequestType")
    @ResponseWrapper(localName = "RecomputeDigest_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecomputeDigestTaskResponse")
    public ManagedObjectReference recomputeDigestTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        List<CbrcDeviceSpec> spec,
        @WebParam(name = "fullRecompute", targetNamespace = "urn:internalvim25")
        boolean fullRecompute)
        throws RuntimeFaultFaultMsg
    ;

}
