package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory adds every type that factory can create to the JAXB context behind
    // this port. That includes types that never appear in a method signature. JAXB needs them to
    // marshal or unmarshal a subclass or any-typed value sent with xsi:type. Without this entry,
    // such a payload fails to bind even though the declared parameter type is known. Adding a new
    // type to the package therefore also requires it to be reachable from this ObjectFactory.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Resolves installation errors of the given filter on a cluster.
     * 
     * @param filterId
     * @param cluster
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ResolveInstallationErrorsOnCluster_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ResolveInstallationErrorsOnCluster_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveInstallationErrorsOnClusterRequestType")
    @ResponseWrapper(localName = "ResolveInstallationErrorsOnCluster_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResolveInstallationErrorsOnClusterTaskResponse")
    public ManagedObjectReference resolveInstallationErrorsOnClusterTask(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "filterId")
        String filterId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "cluster")
        ManagedObjectReference cluster)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve the list of VirtualDiskIds using the specified filter.
     * 
     * @param filterId
     * @param compRes
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.VirtualDiskId>
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryDisksUsingFilter", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryDisksUsingFilter", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisksUsingFilterRequestType")
    @ResponseWrapper(localName = "QueryDisksUsingFilterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDisksUsingFilterResponse")
    public List<VirtualDiskId> queryDisksUsingFilter(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "filterId")
        String filterId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "compRes")
        ManagedObjectReference compRes)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Configures the specified IOFilters for the specified storage policy.
     * 
     * @param ioFilter
     * The filter specs associated with this storage policy
     * @param policyId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateIoFilterPolicy", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIoFilterPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIoFilterPolicyRequestType")
    @ResponseWrapper(localName = "UpdateIoFilterPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIoFilterPolicyResponse")
    public void updateIoFilterPolicy(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "policyId")
        String policyId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "ioFilter")
        List<SpbmIoFilterInfo> ioFilter)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Get the list of IpPool configured on a datacenter
     * 
     * @param dc
     * Datacenter on which the IpPools are configured
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.IpPool>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryIpPools", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIpPools", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIpPoolsRequestType")
    @ResponseWrapper(localName = "QueryIpPoolsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIpPoolsResponse")
    public List<IpPool> queryIpPools(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Create a new Ip pool on a datacenter
     * 
     * @param pool
     * Data to be used to create the pool
     * @param dc
     * Datacenter on which the IpPool will be created
     * @param _this
     * @return
     *     returns int
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateIpPool", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateIpPool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateIpPoolRequestType")
    @ResponseWrapper(localName = "CreateIpPoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateIpPoolResponse")
    public int createIpPool(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "pool")
        IpPool pool)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Modify an existing IpPool on a datacenter
     * 
     * @param pool
     * New settings for the pool
     * @param dc
     * Datacenter on which the IpPool will be modified
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateIpPool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateIpPool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpPoolRequestType")
    @ResponseWrapper(localName = "UpdateIpPoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateIpPoolResponse")
    public void updateIpPool(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "pool")
        IpPool pool)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Destroy an existing IpPool on a datacenter.
     * 
     * @param force
     * @param id
     * @param dc
     * Datacenter for which the IpPool will be destroyed
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DestroyIpPool", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyIpPool", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyIpPoolRequestType")
    @ResponseWrapper(localName = "DestroyIpPoolResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyIpPoolResponse")
    public void destroyIpPool(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "id")
        int id,
        @WebParam(targetNamespace = "urn:internalvim25", name = "force")
        boolean force)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Allocate a specific IpV4 address
     * 
     * @param allocationId
     * Id to associate with the IpAllocation.
     * @param poolId
     * IpPool containing the address to allocate
     * @param dc
     * Datacenter containing the IpPool
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AllocateIpv4Address", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AllocateIpv4Address", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AllocateIpv4AddressRequestType")
    @ResponseWrapper(localName = "AllocateIpv4AddressResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AllocateIpv4AddressResponse")
    public String allocateIpv4Address(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "poolId")
        int poolId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "allocationId")
        String allocationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Allocate a specific IpV6 address
     * 
     * @param allocationId
     * Id to associate with the IpAllocation.
     * @param poolId
     * IpPool containing the address to allocate
     * @param dc
     * Datacenter containing the IpPool
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AllocateIpv6Address", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AllocateIpv6Address", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AllocateIpv6AddressRequestType")
    @ResponseWrapper(localName = "AllocateIpv6AddressResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AllocateIpv6AddressResponse")
    public String allocateIpv6Address(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "poolId")
        int poolId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "allocationId")
        String allocationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Release a specific IpAllocation based on the allocationId
     * 
     * @param allocationId
     * The allocationId of the IpAllocation to release
     * @param poolId
     * IpPool containing the allocation to release
     * @param dc
     * Datacenter containing the IpPool
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReleaseIpAllocation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReleaseIpAllocation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseIpAllocationRequestType")
    @ResponseWrapper(localName = "ReleaseIpAllocationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseIpAllocationResponse")
    public void releaseIpAllocation(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "poolId")
        int poolId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "allocationId")
        String allocationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query the IpAllocations of an IpPool
     * 
     * @param extensionKey
     * @param poolId
     * The id of the IpPool to get allocations from.
     * @param dc
     * Datacenter containing the IpPool
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.IpPoolManagerIpAllocation>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryIPAllocations", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryIPAllocations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIPAllocationsRequestType")
    @ResponseWrapper(localName = "QueryIPAllocationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryIPAllocationsResponse")
    public List<IpPoolManagerIpAllocation> queryIPAllocations(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "dc")
        ManagedObjectReference dc,
        @WebParam(targetNamespace = "urn:internalvim25", name = "poolId")
        int poolId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "extensionKey")
        String extensionKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the license assigned to an entity.
     * 
     * @param entity
     * Entity being updated.
     * @param entityDisplayName
     * The display name for the entity.
     * @param licenseKey
     * New license to be assigned for entity.
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseManagerLicenseInfo
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "UpdateAssignedLicense", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateAssignedLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssignedLicenseRequestType")
    @ResponseWrapper(localName = "UpdateAssignedLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssignedLicenseResponse")
    public LicenseManagerLicenseInfo updateAssignedLicense(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entity")
        String entity,
        @WebParam(targetNamespace = "urn:internalvim25", name = "licenseKey")
        String licenseKey,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityDisplayName")
        String entityDisplayName)
        throws LicenseEntityNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Remove license assigned to an entity.
     * 
     * @param entityId
     * ID of the entity to be removed
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "RemoveAssignedLicense", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveAssignedLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAssignedLicenseRequestType")
    @ResponseWrapper(localName = "RemoveAssignedLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAssignedLicenseResponse")
    public void removeAssignedLicense(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId)
        throws LicenseEntityNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the assigned licenses associated with an entity.
     * 
     * @param entityId
     * Entity for which the assigned licenses are to be retrieved.
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseAssignmentManagerLicenseAssignment>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAssignedLicenses", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAssignedLicenses", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssignedLicensesRequestType")
    @ResponseWrapper(localName = "QueryAssignedLicensesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssignedLicensesResponse")
    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Checks the availability of features for entities.
     * 
     * @param entityFeaturePair
     * Feature and entity to get availability status for.
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseAssignmentManagerFeatureLicenseAvailability>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "IsFeatureAvailable", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "IsFeatureAvailable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsFeatureAvailableRequestType")
    @ResponseWrapper(localName = "IsFeatureAvailableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsFeatureAvailableResponse")
    public List<LicenseAssignmentManagerFeatureLicenseAvailability> isFeatureAvailable(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityFeaturePair")
        List<LicenseAssignmentManagerEntityFeaturePair> entityFeaturePair)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update feature usage status for an entity.
     * 
     * @param feature
     * @param inUse
     * @param entityId
     * Entity for which feature usage status is to be updated.
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "UpdateFeatureInUse", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateFeatureInUse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateFeatureInUseRequestType")
    @ResponseWrapper(localName = "UpdateFeatureInUseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateFeatureInUseResponse")
    public void updateFeatureInUse(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "feature")
        String feature,
        @WebParam(targetNamespace = "urn:internalvim25", name = "inUse")
        boolean inUse)
        throws LicenseEntityNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Registers an entity with the LicenseAssignmentManager.
     * 
     * @param productVersion
     * Product version of the entity.
     * @param productName
     * Product to which the entity belongs.
     * @param entityId
     * ID of the entity to be registered.
     * @param cost
     * The cost of the entity.
     * @param displayName
     * Display name of the entity.
     * @param evaluationKey
     * Evaluation key associated with the evaluation expiry time.
     * @param evaluationExpiry
     * The evaluation expiry time.
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityAlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "RegisterEntity", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterEntity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterEntityRequestType")
    @ResponseWrapper(localName = "RegisterEntityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterEntityResponse")
    public void registerEntity(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "productName")
        String productName,
        @WebParam(targetNamespace = "urn:internalvim25", name = "productVersion")
        String productVersion,
        @WebParam(targetNamespace = "urn:internalvim25", name = "displayName")
        String displayName,
        @WebParam(targetNamespace = "urn:internalvim25", name = "cost")
        Integer cost,
        @WebParam(targetNamespace = "urn:internalvim25", name = "evaluationExpiry")
        XMLGregorianCalendar evaluationExpiry,
        @WebParam(targetNamespace = "urn:internalvim25", name = "evaluationKey")
        String evaluationKey)
        throws LicenseEntityAlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Unregisters an entity from the LicenseAssignmentManager.
     * 
     * @param entityId
     * ID of the entity to be unregistered.
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "UnregisterEntity", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterEntity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterEntityRequestType")
    @ResponseWrapper(localName = "UnregisterEntityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterEntityResponse")
    public void unregisterEntity(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId)
        throws LicenseEntityNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update usage of the license assigned to an entity.
     * 
     * @param entityId
     * ID of the entity associated with the license.
     * @param value
     * New usage value
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "UpdateUsage", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateUsageRequestType")
    @ResponseWrapper(localName = "UpdateUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateUsageResponse")
    public void updateUsage(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "value")
        int value)
        throws LicenseEntityNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Uploads a license file.
     * 
     * @param licenseFile
     * The file containing the licenses to be loaded
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "UploadLicenseFile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UploadLicenseFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadLicenseFileRequestType")
    @ResponseWrapper(localName = "UploadLicenseFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadLicenseFileResponse")
    public void uploadLicenseFile(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "licenseFile")
        LicenseAssignmentManagerLicenseFileDescriptor licenseFile)
        throws AlreadyExistsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Get the assigned licenses associated with an array of entities.
     * 
     * @param scope
     * The scope of the license assignment.
     * @param entityIds
     * Entities for which the assigned licenses are to be retrieved.
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseAssignmentManagerLicenseAssignment>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAssignedLicensesEx", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAssignedLicensesEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssignedLicensesExRequestType")
    @ResponseWrapper(localName = "QueryAssignedLicensesExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssignedLicensesExResponse")
    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicensesEx(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityIds")
        List<String> entityIds,
        @WebParam(targetNamespace = "urn:internalvim25", name = "scope")
        String scope)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates an entity within a scope.
     * 
     * @param scope
     * Scope to which this update applies.
     * @param entityId
     * ID of the entity to be updated.
     * @param args
     * KeyAnyValue arguments for the update.
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseAssignmentManagerLicenseAssignment
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseAssignmentFailedFaultMsg
     * @throws NotEnoughLicensesFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     */
    @WebMethod(operationName = "UpdateEntity", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateEntity", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntityRequestType")
    @ResponseWrapper(localName = "UpdateEntityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntityResponse")
    public LicenseAssignmentManagerLicenseAssignment updateEntity(
        @WebParam(targetNamespace = "urn:internalvim25", name = "_this")
        ManagedObjectReference _this,
        @WebParam(targetNamespace = "urn:internalvim25", name = "entityId")
        String entityId,
        @WebParam(targetNamespace = "urn:internalvim25", name = "scope")
        String scope,
        @WebParam(targetNamespace = "urn:internalvim25", name = "args")
        List<KeyAnyValue> args)
        throws LicenseAssignmentFailedFaultMsg, LicenseEntityNotFoundFaultMsg, NotEnoughLicensesFaultMsg, RuntimeFaultFaultMsg
    ;

}
