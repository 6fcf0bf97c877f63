package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Lists ObjectFactory so the JAXB context built for this port also knows every type that
    // factory can create, not just the types reachable from these method signatures. Derived types
    // that arrive tagged with xsi:type, and the fault and wrapper beans named only as strings in
    // the annotations below, can then be unmarshalled. Without it such types fail to bind at
    // runtime even though the code still compiles.
    ObjectFactory.class
})
public interface InternalVimPortType {

    /**
     * Retrieve the data for the Endorsement Key
     * 
     * @return
     *     returns HostInternalTpm20ManagerEndorsementKeyInfo
     * @throws RuntimeFaultFaultMsg
     * @throws TpmFaultFaultMsg
     */
    @WebMethod(operationName = "ReadEndorsementKey", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadEndorsementKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadEndorsementKeyRequestType")
    @ResponseWrapper(localName = "ReadEndorsementKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadEndorsementKeyResponse")
    public HostInternalTpm20ManagerEndorsementKeyInfo readEndorsementKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, TpmFaultFaultMsg
    ;

    // Sends publicTemplate and outsideInfo to the object named by _this and returns a
    // HostInternalTpm20ManagerIdentityRequest. Like readEndorsementKey, activateCredential and
    // quote, it can fail with TpmFaultFaultMsg as well as RuntimeFaultFaultMsg, so callers must
    // handle both. JAXB maps both byte[] arguments to xsd:base64Binary, so the raw bytes are
    // base64-encoded in the request body and need no encoding by the caller. The XML element names
    // come from the @WebParam names, not the Java parameter names. Renaming the Java parameters is
    // harmless, but changing the annotation values or the wrapper class name changes what goes on
    // the wire. The request is wrapped in CreateIdentityRequestType, and the parameter order here
    // must stay in step with that class's element order.
    @WebMethod(operationName = "CreateIdentity", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateIdentity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateIdentityRequestType")
    @ResponseWrapper(localName = "CreateIdentityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateIdentityResponse")
    public HostInternalTpm20ManagerIdentityRequest createIdentity(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "publicTemplate", targetNamespace = "urn:internalvim25")
        byte[] publicTemplate,
        @WebParam(name = "outsideInfo", targetNamespace = "urn:internalvim25")
        byte[] outsideInfo)
        throws RuntimeFaultFaultMsg, TpmFaultFaultMsg
    ;

    /**
     * Returns the decrypted secret.
     * 
     * @return
     *     returns byte[]
     * @throws RuntimeFaultFaultMsg
     * @throws TpmFaultFaultMsg
     */
    @WebMethod(operationName = "ActivateCredential", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ActivateCredential", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ActivateCredentialRequestType")
    @ResponseWrapper(localName = "ActivateCredentialResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ActivateCredentialResponse")
    public byte[] activateCredential(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "credential", targetNamespace = "urn:internalvim25")
        byte[] credential,
        @WebParam(name = "secret", targetNamespace = "urn:internalvim25")
        byte[] secret)
        throws RuntimeFaultFaultMsg, TpmFaultFaultMsg
    ;

    /**
     * Returns the signed quote message
     * 
     * @return
     *     returns HostInternalTpm20ManagerQuoteResult
     * @throws RuntimeFaultFaultMsg
     * @throws TpmFaultFaultMsg
     */
    @WebMethod(operationName = "Quote", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Quote", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuoteRequestType")
    @ResponseWrapper(localName = "QuoteResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuoteResponse")
    public HostInternalTpm20ManagerQuoteResult quote(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "quoteSpec", targetNamespace = "urn:internalvim25")
        HostInternalTpm20ManagerQuoteSpec quoteSpec)
        throws RuntimeFaultFaultMsg, TpmFaultFaultMsg
    ;

    /**
     * Returns the raw TCG event log according TPM 2.0 event log format
     * 
     * @return
     *     returns HostInternalTpm20ManagerTpmEventLog
     * @throws RuntimeFaultFaultMsg
     * @throws TpmFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveEventLog", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveEventLog", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEventLogRequestType")
    @ResponseWrapper(localName = "RetrieveEventLogResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEventLogResponse")
    public HostInternalTpm20ManagerTpmEventLog retrieveEventLog(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, TpmFaultFaultMsg
    ;

    /**
     * Get the binding status of the VMKNIC.
     * 
     * @return
     *     returns IscsiStatus
     * @throws IscsiFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVnicStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVnicStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVnicStatusRequestType")
    @ResponseWrapper(localName = "QueryVnicStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVnicStatusResponse")
    public IscsiStatus queryVnicStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vnicDevice", targetNamespace = "urn:internalvim25")
        String vnicDevice)
        throws IscsiFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the binding status of the PNIC.
     * 
     * @return
     *     returns IscsiStatus
     * @throws IscsiFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPnicStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPnicStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPnicStatusRequestType")
    @ResponseWrapper(localName = "QueryPnicStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPnicStatusResponse")
    public IscsiStatus queryPnicStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pnicDevice", targetNamespace = "urn:internalvim25")
        String pnicDevice)
        throws IscsiFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get bound VNICs of the specified iSCSI adapter.
     * 
     * @return
     *     returns List<IscsiPortInfo>
     * @throws IscsiFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryBoundVnics", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryBoundVnics", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryBoundVnicsRequestType")
    @ResponseWrapper(localName = "QueryBoundVnicsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryBoundVnicsResponse")
    public List<IscsiPortInfo> queryBoundVnics(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "iScsiHbaName", targetNamespace = "urn:internalvim25")
        String iScsiHbaName)
        throws IscsiFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get information about all Vmknics candidate for iSCSI binding.
     * 
     * @return
     *     returns List<IscsiPortInfo>
     * @throws IscsiFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryCandidateNics", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryCandidateNics", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCandidateNicsRequestType")
    @ResponseWrapper(localName = "QueryCandidateNicsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCandidateNicsResponse")
    public List<IscsiPortInfo> queryCandidateNics(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "iScsiHbaName", targetNamespace = "urn:internalvim25")
        String iScsiHbaName)
        throws IscsiFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Bind the vmknics to the iSCSI adapter specified by iScsiHbaName.
     * 
     * @param vnicDevice
     * @param iScsiHbaName
     * @param _this
     * @throws IscsiFaultFaultMsg
     * @throws IscsiFaultVnicAlreadyBoundFaultMsg
     * @throws NotFoundFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws IscsiFaultInvalidVnicFaultMsg
     * @throws IscsiFaultVnicNotFoundFaultMsg
     * @throws IscsiFaultVnicHasMultipleUplinksFaultMsg
     * @throws IscsiFaultVnicHasWrongUplinkFaultMsg
     * @throws IscsiFaultVnicHasNoUplinksFaultMsg
     */
    @WebMethod(operationName = "BindVnic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BindVnic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BindVnicRequestType")
    @ResponseWrapper(localName = "BindVnicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BindVnicResponse")
    public void bindVnic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "iScsiHbaName", targetNamespace = "urn:internalvim25")
        String iScsiHbaName,
        @WebParam(name = "vnicDevice", targetNamespace = "urn:internalvim25")
        String vnicDevice)
        throws IscsiFaultFaultMsg, IscsiFaultInvalidVnicFaultMsg, IscsiFaultVnicAlreadyBoundFaultMsg, IscsiFaultVnicHasMultipleUplinksFaultMsg, IscsiFaultVnicHasNoUplinksFaultMsg, IscsiFaultVnicHasWrongUplinkFaultMsg, IscsiFaultVnicNotFoundFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unbind the vmknics from the iSCSI adapter specified by iScsiHbaName.
     * 
     * @param vnicDevice
     * @param iScsiHbaName
     * @param _this
     * @param force
     * @throws IscsiFaultFaultMsg
     * @throws IscsiFaultVnicHasActivePathsFaultMsg
     * @throws IscsiFaultVnicNotBoundFaultMsg
     * @throws NotFoundFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws IscsiFaultVnicIsLastPathFaultMsg
     */
    @WebMethod(operationName = "UnbindVnic", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnbindVnic", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnbindVnicRequestType")
    @ResponseWrapper(localName = "UnbindVnicResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnbindVnicResponse")
    public void unbindVnic(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "iScsiHbaName", targetNamespace = "urn:internalvim25")
        String iScsiHbaName,
        @WebParam(name = "vnicDevice", targetNamespace = "urn:internalvim25")
        String vnicDevice,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force)
        throws IscsiFaultFaultMsg, IscsiFaultVnicHasActivePathsFaultMsg, IscsiFaultVnicIsLastPathFaultMsg, IscsiFaultVnicNotBoundFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Obtain the dependent resources for the PNICs passed in as a parameter.
     * 
     * @param _this
     * @param pnicDevice
     * @throws RuntimeFaultFaultMsg
     * @return
     *     returns IscsiMigrationDependency
     */
    @WebMethod(operationName = "QueryMigrationDependencies", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryMigrationDependencies", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMigrationDependenciesRequestType")
    @ResponseWrapper(localName = "QueryMigrationDependenciesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryMigrationDependenciesResponse")
    public IscsiMigrationDependency queryMigrationDependencies(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pnicDevice", targetNamespace = "urn:internalvim25")
        List<String> pnicDevice)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve a list of kernel modules and options.
     * 
     * @param _this
     * @return
     *     returns List<KernelModuleInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryModules", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryModules", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryModulesRequestType")
    @ResponseWrapper(localName = "QueryModulesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryModulesResponse")
    public List<KernelModuleInfo> queryModules(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update the options of a kernel module.
     * 
     * @param options
     * @param name
     * @param _this
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateModuleOptionString", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateModuleOptionString", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateModuleOptionStringRequestType")
    @ResponseWrapper(localName = "UpdateModuleOptionStringResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateModuleOptionStringResponse")
    public void updateModuleOptionString(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "options", targetNamespace = "urn:internalvim25")
        String options)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query the configured options for a kernel module.
     * 
     * @param _this
     * @param name
     * @return
     *     returns String
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryConfiguredModuleOptionString", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfiguredModuleOptionString", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfiguredModuleOptionStringRequestType")
    @ResponseWrapper(localName = "QueryConfiguredModuleOptionStringResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfiguredModuleOptionStringResponse")
    public String queryConfiguredModuleOptionString(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Configures the state of LoadESX.
     * 
     * @param _this
     * @param config
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Configure", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Configure", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureRequestType")
    @ResponseWrapper(localName = "ConfigureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureResponse")
    public void configure(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostLoadEsxManagerConfigSpec config)
        throws PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves information about the configured state of LoadESX in the host.
     * 
     * @param _this
     * @return
     *     returns HostLoadEsxManagerInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryInfoRequestType")
    @ResponseWrapper(localName = "QueryInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryInfoResponse")
    public HostLoadEsxManagerInfo queryInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Check whether LoadESX is supported in this host or not.
     * 
     * @param _this
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLoadEsxSupported", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryLoadEsxSupported", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLoadEsxSupportedRequestType")
    @ResponseWrapper(localName = "QueryLoadEsxSupportedResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLoadEsxSupportedResponse")
    public boolean queryLoadEsxSupported(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Create an account on the specified host.
     * 
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param user
     */
    @WebMethod(operationName = "CreateUser", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateUserRequestType")
    @ResponseWrapper(localName = "CreateUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateUserResponse")
    public void createUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        HostAccountSpec user)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update the account on the specified host.
     * 
     * @throws AlreadyExistsFaultMsg
     * @throws UserNotFoundFaultMsg
     * @param _this
     * @param user
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateUser", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateUserRequestType")
    @ResponseWrapper(localName = "UpdateUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateUserResponse")
    public void updateUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        HostAccountSpec user)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Create a group on the specified host.
     * 
     * @throws AlreadyExistsFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param group
     */
    @WebMethod(operationName = "CreateGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateGroupRequestType")
    @ResponseWrapper(localName = "CreateGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateGroupResponse")
    public void createGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "group", targetNamespace = "urn:internalvim25")
        HostAccountSpec group)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Remove the account specified by ``userName``.
     * 
     * @throws UserNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param userName
     */
    @WebMethod(operationName = "RemoveUser", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveUser", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveUserRequestType")
    @ResponseWrapper(localName = "RemoveUserResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveUserResponse")
    public void removeUser(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName)
        throws RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Remove the group specified by ``groupName``.
     * 
     * @throws UserNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param groupName
     */
    @WebMethod(operationName = "RemoveGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGroupRequestType")
    @ResponseWrapper(localName = "RemoveGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveGroupResponse")
    public void removeGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "groupName", targetNamespace = "urn:internalvim25")
        String groupName)
        throws RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Assign user to group.
     * 
     * @throws UserNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     * @param _this
     * @param user
     * @param group
     */
    @WebMethod(operationName = "AssignUserToGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AssignUserToGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AssignUserToGroupRequestType")
    @ResponseWrapper(localName = "AssignUserToGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AssignUserToGroupResponse")
    public void assignUserToGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        String user,
        @WebParam(name = "group", targetNamespace = "urn:internalvim25")
        String group)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Un-assign user from group.
     * 
     * @throws UserNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param user
     * @param group
     */
    @WebMethod(operationName = "UnassignUserFromGroup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnassignUserFromGroup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnassignUserFromGroupRequestType")
    @ResponseWrapper(localName = "UnassignUserFromGroupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnassignUserFromGroupResponse")
    public void unassignUserFromGroup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        String user,
        @WebParam(name = "group", targetNamespace = "urn:internalvim25")
        String group)
        throws RuntimeFaultFaultMsg, UserNotFoundFaultMsg
    ;

    /**
     * Change or assign a user's password.
     * 
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param newPassword
     * @param oldPassword
     * @param user
     */
    @WebMethod(operationName = "ChangePassword", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangePassword", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangePasswordRequestType")
    @ResponseWrapper(localName = "ChangePasswordResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangePasswordResponse")
    public void changePassword(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "user", targetNamespace = "urn:internalvim25")
        String user,
        @WebParam(name = "oldPassword", targetNamespace = "urn:internalvim25")
        String oldPassword,
        @WebParam(name = "newPassword", targetNamespace = "urn:internalvim25")
        String newPassword)
        throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

}
