package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Port type for the internal vim25 operations.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing the ObjectFactory here makes JAXB add every type that factory can create to the
    // context built for this port type, not only the types reachable from the method signatures
    // below. Without it, a subtype sent in place of a declared parameter or result type, such as a
    // subclass of OptionValue or of a specification type marked with xsi:type in the XML, would be
    // unknown to the context and could not be marshalled or unmarshalled.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Recommissions a vSAN node.
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws VsanFaultFaultMsg
     */
    @WebMethod(operationName = "RecommissionVsanNode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RecommissionVsanNode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommissionVsanNodeRequestType")
    @ResponseWrapper(localName = "RecommissionVsanNode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommissionVsanNodeTaskResponse")
    public ManagedObjectReference recommissionVsanNodeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * Fetches the vSAN shared secret.
     *
     * @param _this
     * @return                 the shared secret as a string.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FetchVsanSharedSecret", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FetchVsanSharedSecret", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchVsanSharedSecretRequestType")
    @ResponseWrapper(localName = "FetchVsanSharedSecretResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FetchVsanSharedSecretResponse")
    public String fetchVsanSharedSecret(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Returns the option values that match the parameter "name".
     *
     * @param _this
     * @param name             the key of the option settings to query.
     * @return                 the matching option values.
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryOptionsRequestType")
    @ResponseWrapper(localName = "QueryOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryOptionsResponse")
    public List<OptionValue> queryOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Updates the settings for the given option values.
     *
     * @param _this
     * @param changedValue     the option values to change.
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateOptions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateOptionsRequestType")
    @ResponseWrapper(localName = "UpdateOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateOptionsResponse")
    public void updateOptions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "changedValue", targetNamespace = "urn:internalvim25")
        List<OptionValue> changedValue)
        throws InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Starts a compliance check of the given entities against the given profiles.
     *
     * @param _this
     * @param profile          references to the profiles to check against.
     * @param entity           references to the entities to check.
     * @return                 a reference to the started task.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckCompliance_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckCompliance_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckComplianceRequestType")
    @ResponseWrapper(localName = "CheckCompliance_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckComplianceTaskResponse")
    public ManagedObjectReference checkComplianceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> profile,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the compliance status of the given entities for the given profiles.
     *
     * @param _this
     * @param profile          references to the profiles.
     * @param entity           references to the entities.
     * @return                 the compliance results.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryComplianceStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryComplianceStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryComplianceStatusRequestType")
    @ResponseWrapper(localName = "QueryComplianceStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryComplianceStatusResponse")
    public List<ComplianceResult> queryComplianceStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> profile,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the entities of interest that have the given compliance status.
     *
     * @param _this
     * @param complianceStatus Entity compliance status
     * @param entities         entities of interest
     * @return                 the entities with their compliance status.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryEntitiesByComplianceStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryEntitiesByComplianceStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntitiesByComplianceStatusRequestType")
    @ResponseWrapper(localName = "QueryEntitiesByComplianceStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntitiesByComplianceStatusResponse")
    public List<EntityAndComplianceStatus> queryEntitiesByComplianceStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "complianceStatus", targetNamespace = "urn:internalvim25")
        String complianceStatus,
        @WebParam(name = "entities", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entities)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Clears the compliance status of the given entities for the given profiles.
     *
     * @param _this
     * @param profile          references to the profiles.
     * @param entity           references to the entities.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ClearComplianceStatus", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearComplianceStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearComplianceStatusRequestType")
    @ResponseWrapper(localName = "ClearComplianceStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearComplianceStatusResponse")
    public void clearComplianceStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> profile,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the named expressions.
     *
     * @param _this
     * @param expressionName   names of the expressions whose metadata is requested.
     * @param profile          a profile reference.
     * @return                 the expression metadata.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryExpressionMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryExpressionMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExpressionMetadataRequestType")
    @ResponseWrapper(localName = "QueryExpressionMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExpressionMetadataResponse")
    public List<ProfileExpressionMetadata> queryExpressionMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "expressionName", targetNamespace = "urn:internalvim25")
        List<String> expressionName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the profile description.
     *
     * @param _this            a reference to the profile.
     * @return                 the profile description.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveDescription", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveDescription", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDescriptionRequestType")
    @ResponseWrapper(localName = "RetrieveDescriptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveDescriptionResponse")
    public ProfileDescription retrieveDescription(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Deletes the given profile.
     *
     * @param _this            a reference to the profile.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DestroyProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyProfileRequestType")
    @ResponseWrapper(localName = "DestroyProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyProfileResponse")
    public void destroyProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Associates the profile with the given entities.
     *
     * @param _this            a reference to the profile.
     * @param entity           references to the entities.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AssociateProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AssociateProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AssociateProfileRequestType")
    @ResponseWrapper(localName = "AssociateProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AssociateProfileResponse")
    public void associateProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Dissociates the profile from the given entities.
     *
     * @param _this            a reference to the profile.
     * @param entity           references to the entities.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DissociateProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DissociateProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DissociateProfileRequestType")
    @ResponseWrapper(localName = "DissociateProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DissociateProfileResponse")
    public void dissociateProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Starts a compliance check of the profile for the given entities.
     *
     * @param _this            a reference to the profile.
     * @param entity           references to the entities.
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckProfileCompliance_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckProfileCompliance_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckProfileComplianceRequestType")
    @ResponseWrapper(localName = "CheckProfileCompliance_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckProfileComplianceTaskResponse")
    public ManagedObjectReference checkProfileComplianceTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Exports the profile.
     *
     * @param _this            a reference to the profile.
     * @return                 the exported profile as a string.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExportProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportProfileRequestType")
    @ResponseWrapper(localName = "ExportProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportProfileResponse")
    public String exportProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates a profile from the given specification.
     *
     * @param _this
     * @param createSpec       the specification for creating the profile.
     * @return                 a reference to the newly created profile.
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateProfileRequestType")
    @ResponseWrapper(localName = "CreateProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateProfileResponse")
    public ManagedObjectReference createProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "createSpec", targetNamespace = "urn:internalvim25")
        ProfileCreateSpec createSpec)
        throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the named policies.
     *
     * @param _this
     * @param policyName       names of the policies whose metadata is requested.
     * @param profile          a profile reference.
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ProfilePolicyMetadata>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryPolicyMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryPolicyMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPolicyMetadataRequestType")
    @ResponseWrapper(localName = "QueryPolicyMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPolicyMetadataResponse")
    public List<ProfilePolicyMetadata> queryPolicyMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "policyName", targetNamespace = "urn:internalvim25")
        List<String> policyName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Gets the profiles associated with the given entity.
     *
     * @param _this
     * @param entity           Entity to list the associated profiles
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "FindAssociatedProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindAssociatedProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAssociatedProfileRequestType")
    @ResponseWrapper(localName = "FindAssociatedProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindAssociatedProfileResponse")
    public List<ManagedObjectReference> findAssociatedProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the cluster profile configuration.
     *
     * @param _this
     * @param config           the cluster profile configuration parameters.
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateClusterProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateClusterProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateClusterProfileRequestType")
    @ResponseWrapper(localName = "UpdateClusterProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateClusterProfileResponse")
    public void updateClusterProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        ClusterProfileConfigSpec config)
        throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Resets the validation state of a <code>HostProfile</code>.
     *
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostProfileResetValidationState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostProfileResetValidationState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostProfileResetValidationStateRequestType")
    @ResponseWrapper(localName = "HostProfileResetValidationStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostProfileResetValidationStateResponse")
    public void hostProfileResetValidationState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the reference host of a host profile.
     *
     * @param _this
     * @param host             a reference to the host system.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateReferenceHost", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateReferenceHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateReferenceHostRequestType")
    @ResponseWrapper(localName = "UpdateReferenceHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateReferenceHostResponse")
    public void updateReferenceHost(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates a host profile.
     *
     * @param _this
     * @param config           the host profile configuration specification.
     * @throws DuplicateNameFaultMsg
     * @throws ProfileUpdateFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateHostProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateHostProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostProfileRequestType")
    @ResponseWrapper(localName = "UpdateHostProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostProfileResponse")
    public void updateHostProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostProfileConfigSpec config)
        throws DuplicateNameFaultMsg, ProfileUpdateFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Validates a host profile against the given configuration.
     *
     * @param _this
     * @param config           the host profile configuration specification to validate.
     * @throws DuplicateNameFaultMsg
     * @throws ProfileUpdateFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ValidateHostProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ValidateHostProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostProfileRequestType")
    @ResponseWrapper(localName = "ValidateHostProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostProfileResponse")
    public void validateHostProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "config", targetNamespace = "urn:internalvim25")
        HostProfileConfigSpec config)
        throws DuplicateNameFaultMsg, ProfileUpdateFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Executes the host profile for the given host.
     *
     * @param _this
     * @param host             a reference to the host the profile is executed for.
     * @param deferredParam    the deferred policy option parameters.
     * @return                 the result of the profile execution.
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExecuteHostProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExecuteHostProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteHostProfileRequestType")
    @ResponseWrapper(localName = "ExecuteHostProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExecuteHostProfileResponse")
    public ProfileExecuteResult executeHostProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "deferredParam", targetNamespace = "urn:internalvim25")
        List<ProfileDeferredPolicyOptionParameter> deferredParam)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the specification of the given host.
     *
     * @param _this
     * @param host             a reference to the host whose attributes are being updated.
     * @param hostSpec         the host specification.
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateHostSpecification", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateHostSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostSpecificationRequestType")
    @ResponseWrapper(localName = "UpdateHostSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostSpecificationResponse")
    public void updateHostSpecification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "hostSpec", targetNamespace = "urn:internalvim25")
        HostSpecification hostSpec)
        throws HostSpecificationOperationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Updates a sub specification of the given host.
     *
     * @param _this
     * @param host             a reference to the host whose sub attributes are being updated.
     * @param hostSubSpec      host sub specification.
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateHostSubSpecification", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateHostSubSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostSubSpecificationRequestType")
    @ResponseWrapper(localName = "UpdateHostSubSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostSubSpecificationResponse")
    public void updateHostSubSpecification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "hostSubSpec", targetNamespace = "urn:internalvim25")
        HostSubSpecification hostSubSpec)
        throws HostSpecificationOperationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

}
