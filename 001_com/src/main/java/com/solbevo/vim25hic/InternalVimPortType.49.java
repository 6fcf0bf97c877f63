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
 * This interface is the JAX-WS endpoint contract for the "urn:internalvim25" service. Every
 * operation, wrapper element and parameter repeats that same namespace, so a change here must be
 * applied to every annotation below, or the messages will no longer match the service's schema.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory pulls every type it declares into the JAXB context used for this
    // service. This covers types that never appear in any method signature here and would
    // otherwise be unknown when a response carries them. Removing this entry can make
    // unmarshalling fail for such types even though the interface still compiles.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param host
     * @param subSpecName
     * @param thisBean
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DeleteHostSubSpecification", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteHostSubSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteHostSubSpecificationRequestType")
    @ResponseWrapper(localName = "DeleteHostSubSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteHostSubSpecificationResponse")
    public void deleteHostSubSpecification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25")
        String subSpecName)
        throws HostSpecificationOperationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param thisBean
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DeleteHostSpecification", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteHostSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteHostSpecificationRequestType")
    @ResponseWrapper(localName = "DeleteHostSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteHostSpecificationResponse")
    public void deleteHostSpecification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws HostSpecificationOperationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param startChangeID
     * @param endChangeID
     * @param thisBean
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostSpecGetUpdatedHosts", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostSpecGetUpdatedHosts", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostSpecGetUpdatedHostsRequestType")
    @ResponseWrapper(localName = "HostSpecGetUpdatedHostsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostSpecGetUpdatedHostsResponse")
    public List<ManagedObjectReference> hostSpecGetUpdatedHosts(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "startChangeID", targetNamespace = "urn:internalvim25")
        String startChangeID,
        @WebParam(name = "endChangeID", targetNamespace = "urn:internalvim25")
        String endChangeID)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Generates the configuration task list for the given host config spec and host. 
     * 
     * @param thisBean
     * @param configSpec
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.HostProfileManagerConfigTaskList
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateConfigTaskList", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateConfigTaskList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateConfigTaskListRequestType")
    @ResponseWrapper(localName = "GenerateConfigTaskListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateConfigTaskListResponse")
    public HostProfileManagerConfigTaskList generateConfigTaskList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        HostConfigSpec configSpec,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Starts a task that generates the host profile task list for the given host config spec and host. 
     * 
     * @param thisBean
     * @param configSpec
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateHostProfileTaskList_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateHostProfileTaskList_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateHostProfileTaskListRequestType")
    @ResponseWrapper(localName = "GenerateHostProfileTaskList_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateHostProfileTaskListTaskResponse")
    public ManagedObjectReference generateHostProfileTaskListTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        HostConfigSpec configSpec,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the given host profiles, filtered by metadata type. 
     * 
     * @param thisBean
     * @param profiles
     * @param metadataTypes
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.HostProfileManagerHostProfileMetadata>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostProfileQueryMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostProfileQueryMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostProfileQueryMetadataRequestType")
    @ResponseWrapper(localName = "HostProfileQueryMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostProfileQueryMetadataResponse")
    public List<HostProfileManagerHostProfileMetadata> hostProfileQueryMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "profiles", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> profiles,
        @WebParam(name = "metadataTypes", targetNamespace = "urn:internalvim25")
        List<String> metadataTypes)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the named host profiles. 
     * 
     * @param thisBean
     * @param profile
     * @param profileName
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ProfileMetadata>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHostProfileMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHostProfileMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileMetadataRequestType")
    @ResponseWrapper(localName = "QueryHostProfileMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileMetadataResponse")
    public List<ProfileMetadata> queryHostProfileMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "profileName", targetNamespace = "urn:internalvim25")
        List<String> profileName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the named host profile categories. 
     * 
     * @param thisBean
     * @param categoryName
     * @param profile
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ProfileCategoryMetadata>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHostProfileCategoryMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHostProfileCategoryMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileCategoryMetadataRequestType")
    @ResponseWrapper(localName = "QueryHostProfileCategoryMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileCategoryMetadataResponse")
    public List<ProfileCategoryMetadata> queryHostProfileCategoryMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "categoryName", targetNamespace = "urn:internalvim25")
        List<String> categoryName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the metadata of the named host profile components. 
     * 
     * @param thisBean
     * @param componentName
     * @param profile
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ProfileComponentMetadata>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryHostProfileComponentMetadata", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryHostProfileComponentMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileComponentMetadataRequestType")
    @ResponseWrapper(localName = "QueryHostProfileComponentMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryHostProfileComponentMetadataResponse")
    public List<ProfileComponentMetadata> queryHostProfileComponentMetadata(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "componentName", targetNamespace = "urn:internalvim25")
        List<String> componentName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries the structure of the given profile. 
     * 
     * @param thisBean
     * @param profile
     * @return
     *     returns com.solbevo.vim25hic.ProfileProfileStructure
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryProfileStructure", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryProfileStructure", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProfileStructureRequestType")
    @ResponseWrapper(localName = "QueryProfileStructureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProfileStructureResponse")
    public ProfileProfileStructure queryProfileStructure(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Creates a default profile of the given profile type. 
     * 
     * @param thisBean
     * @param profileType
     * @param profileTypeName
     * @param profile
     * @return
     *     returns com.solbevo.vim25hic.ApplyProfile
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateDefaultProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateDefaultProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDefaultProfileRequestType")
    @ResponseWrapper(localName = "CreateDefaultProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDefaultProfileResponse")
    public ApplyProfile createDefaultProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "profileType", targetNamespace = "urn:internalvim25")
        String profileType,
        @WebParam(name = "profileTypeName", targetNamespace = "urn:internalvim25")
        String profileTypeName,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        ManagedObjectReference profile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Updates the answer file associated with the given host. 
     * 
     * @param thisBean
     * @param configSpec
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws AnswerFileUpdateFailedFaultMsg
     */
    @WebMethod(operationName = "UpdateAnswerFile_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateAnswerFile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAnswerFileRequestType")
    @ResponseWrapper(localName = "UpdateAnswerFile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAnswerFileTaskResponse")
    public ManagedObjectReference updateAnswerFileTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        AnswerFileCreateSpec configSpec)
        throws AnswerFileUpdateFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Validates the answer file input for the given host. 
     * 
     * @param thisBean
     * @param configSpec
     * @param host
     * @param applyProfile
     * @return
     *     returns com.solbevo.vim25hic.AnswerFileValidationResult
     * @throws RuntimeFaultFaultMsg
     * @throws AnswerFileUpdateFailedFaultMsg
     */
    @WebMethod(operationName = "ValidateAnswerFile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateAnswerFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateAnswerFileRequestType")
    @ResponseWrapper(localName = "ValidateAnswerFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateAnswerFileResponse")
    public AnswerFileValidationResult validateAnswerFile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        AnswerFileCreateSpec configSpec,
        @WebParam(name = "applyProfile", targetNamespace = "urn:internalvim25")
        HostApplyProfile applyProfile)
        throws AnswerFileUpdateFailedFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Returns the answer file associated with the given host. 
     * 
     * @param thisBean
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.AnswerFile
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveAnswerFile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveAnswerFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAnswerFileRequestType")
    @ResponseWrapper(localName = "RetrieveAnswerFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAnswerFileResponse")
    public AnswerFile retrieveAnswerFile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Returns the answer file of the given host for the given apply profile. 
     * 
     * @param thisBean
     * @param host
     * @param applyProfile
     * @return
     *     returns com.solbevo.vim25hic.AnswerFile
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveAnswerFileForProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveAnswerFileForProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAnswerFileForProfileRequestType")
    @ResponseWrapper(localName = "RetrieveAnswerFileForProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveAnswerFileForProfileResponse")
    public AnswerFile retrieveAnswerFileForProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "applyProfile", targetNamespace = "urn:internalvim25")
        HostApplyProfile applyProfile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Starts a task that exports the answer file associated with the given host. 
     * 
     * @param thisBean
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExportAnswerFile_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExportAnswerFile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportAnswerFileRequestType")
    @ResponseWrapper(localName = "ExportAnswerFile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportAnswerFileTaskResponse")
    public ManagedObjectReference exportAnswerFileTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Checks answer file status of the specified hosts. 
     * 
     * @param thisBean
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckAnswerFileStatus_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckAnswerFileStatus_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckAnswerFileStatusRequestType")
    @ResponseWrapper(localName = "CheckAnswerFileStatus_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckAnswerFileStatusTaskResponse")
    public ManagedObjectReference checkAnswerFileStatusTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Queries answer file status of the specified hosts. 
     * 
     * @param thisBean
     * @param host
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.AnswerFileStatusResult>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAnswerFileStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAnswerFileStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAnswerFileStatusRequestType")
    @ResponseWrapper(localName = "QueryAnswerFileStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAnswerFileStatusResponse")
    public List<AnswerFileStatusResult> queryAnswerFileStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Starts a task that updates host customizations for the given host to config spec mappings. 
     * 
     * @param thisBean
     * @param hostToConfigSpecMap
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateHostCustomizations_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateHostCustomizations_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostCustomizationsRequestType")
    @ResponseWrapper(localName = "UpdateHostCustomizations_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateHostCustomizationsTaskResponse")
    public ManagedObjectReference updateHostCustomizationsTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "hostToConfigSpecMap", targetNamespace = "urn:internalvim25")
        List<HostProfileManagerHostToConfigSpecMap> hostToConfigSpecMap)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Validate  host customizations. Returns a list of answerfileValidationResults. 
     * 
     * @param thisBean
     * @param hostToConfigSpecMap
     * @param applyProfile
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.AnswerFileValidationResultMap>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ValidateHostCustomizations", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateHostCustomizations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostCustomizationsRequestType")
    @ResponseWrapper(localName = "ValidateHostCustomizationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostCustomizationsResponse")
    public List<AnswerFileValidationResultMap> validateHostCustomizations(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "hostToConfigSpecMap", targetNamespace = "urn:internalvim25")
        List<HostProfileManagerHostToConfigSpecMap> hostToConfigSpecMap,
        @WebParam(name = "applyProfile", targetNamespace = "urn:internalvim25")
        HostApplyProfile applyProfile)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Applies the configuration present in the given Host Config Spec object to the specified host. 
     * 
     * @param thisBean
     * @param configSpec
     * @param userInput
     * @param host
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws HostConfigFailedFaultMsg
     */
    @WebMethod(operationName = "ApplyHostConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ApplyHostConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyHostConfigRequestType")
    @ResponseWrapper(localName = "ApplyHostConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyHostConfigTaskResponse")
    public ManagedObjectReference applyHostConfigTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        HostConfigSpec configSpec,
        @WebParam(name = "userInput", targetNamespace = "urn:internalvim25")
        List<ProfileDeferredPolicyOptionParameter> userInput)
        throws HostConfigFailedFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the host specification of the given host. 
     * 
     * @param thisBean
     * @param host
     * @param fromHost
     * @return
     *     returns com.solbevo.vim25hic.HostSpecification
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveHostSpecification", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveHostSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostSpecificationRequestType")
    @ResponseWrapper(localName = "RetrieveHostSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostSpecificationResponse")
    public HostSpecification retrieveHostSpecification(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisBean,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "fromHost", targetNamespace = "urn:internalvim25")
        boolean fromHost)
        throws HostSpecificationOperationFailedFaultMsg, RuntimeFaultFaultMsg
    ;

}
