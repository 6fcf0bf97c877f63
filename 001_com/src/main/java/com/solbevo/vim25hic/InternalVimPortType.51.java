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
@XmlSeeAlso(ObjectFactory.class)
public interface InternalVimPortType {


    /**
     * @param userInputs
     * @param profile
     * @param hostInfo
     * @param _this
     * @return returns com.solbevo.vim25hic.ApplyHostProfileConfigurationSpec
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostdGenerateHostConfigTaskSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostdGenerateHostConfigTaskSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdGenerateHostConfigTaskSpecRequestType")
    @ResponseWrapper(localName = "HostdGenerateHostConfigTaskSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdGenerateHostConfigTaskSpecResponse")
    public ApplyHostProfileConfigurationSpec hostdGenerateHostConfigTaskSpec(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "hostInfo", targetNamespace = "urn:internalvim25") ProfileHostProfileEngineHostInfo hostInfo,
            @WebParam(name = "profile", targetNamespace = "urn:internalvim25") HostApplyProfile profile,
            @WebParam(name = "userInputs", targetNamespace = "urn:internalvim25") List<ProfileDeferredPolicyOptionParameter> userInputs)
            throws RuntimeFaultFaultMsg;

    /**
     * @param hostInfo
     * @param _this
     * @return returns com.solbevo.vim25hic.HostProfileConfigInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProfileRequestType")
    @ResponseWrapper(localName = "RetrieveProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProfileResponse")
    public HostProfileConfigInfo retrieveProfile(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "hostInfo", targetNamespace = "urn:internalvim25") ProfileHostProfileEngineHostInfo hostInfo)
            throws RuntimeFaultFaultMsg;

    /**
     * @param config
     * @param _this
     * @return returns com.solbevo.vim25hic.HostProfileConfigInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PrepareExport", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PrepareExport", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareExportRequestType")
    @ResponseWrapper(localName = "PrepareExportResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareExportResponse")
    public HostProfileConfigInfo prepareExport(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "config", targetNamespace = "urn:internalvim25") HostProfileConfigInfo config)
            throws RuntimeFaultFaultMsg;

    /**
     * @param hostInfo
     * @param profile
     * @param _this
     * @return returns com.solbevo.vim25hic.ProfileHostProfileEngineHostProfileManagerUserInputArray
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "VpxdProfileManagerQueryUserInputPolicyOptions", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "VpxdProfileManagerQueryUserInputPolicyOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VpxdProfileManagerQueryUserInputPolicyOptionsRequestType")
    @ResponseWrapper(localName = "VpxdProfileManagerQueryUserInputPolicyOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VpxdProfileManagerQueryUserInputPolicyOptionsResponse")
    public ProfileHostProfileEngineHostProfileManagerUserInputArray vpxdProfileManagerQueryUserInputPolicyOptions(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "profile", targetNamespace = "urn:internalvim25") HostApplyProfile profile,
            @WebParam(name = "hostInfo", targetNamespace = "urn:internalvim25") ProfileHostProfileEngineHostInfo hostInfo)
            throws RuntimeFaultFaultMsg;

    /**
     * @param _this
     * @return returns com.solbevo.vim25hic.ProfileProfileStructure
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostdQueryProfileStructure", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostdQueryProfileStructure", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileStructureRequestType")
    @ResponseWrapper(localName = "HostdQueryProfileStructureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileStructureResponse")
    public ProfileProfileStructure hostdQueryProfileStructure(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    /**
     * @param configSpec
     * @param _this
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws MethodFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostdApplyHostConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostdApplyHostConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdApplyHostConfigRequestType")
    @ResponseWrapper(localName = "HostdApplyHostConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdApplyHostConfigTaskResponse")
    public ManagedObjectReference hostdApplyHostConfigTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25") HostConfigSpec configSpec)
            throws MethodFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @return returns java.util.List<com.solbevo.vim25hic.KeyAnyValue>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStateRequestType")
    @ResponseWrapper(localName = "QueryStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStateResponse")
    public List<KeyAnyValue> queryState(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    /**
     * @param deferredParam
     * @param hostInfo
     * @param profile
     * @param _this
     * @return returns com.solbevo.vim25hic.AnswerFileValidationInfo
     * @throws MethodFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ProfileManagerInternalGetAnswerFile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ProfileManagerInternalGetAnswerFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProfileManagerInternalGetAnswerFileRequestType")
    @ResponseWrapper(localName = "ProfileManagerInternalGetAnswerFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProfileManagerInternalGetAnswerFileResponse")
    public AnswerFileValidationInfo profileManagerInternalGetAnswerFile(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "profile", targetNamespace = "urn:internalvim25") HostApplyProfile profile,
            @WebParam(name = "hostInfo", targetNamespace = "urn:internalvim25") ProfileHostProfileEngineHostInfo hostInfo,
            @WebParam(name = "deferredParam", targetNamespace = "urn:internalvim25") List<ProfileDeferredPolicyOptionParameter> deferredParam)
            throws MethodFaultFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param subSpecFile
     * @param subSpecName
     * @param _this
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostUpdateHostSubSpecificationByFile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostUpdateHostSubSpecificationByFile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByFileRequestType")
    @ResponseWrapper(localName = "HostUpdateHostSubSpecificationByFileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByFileResponse")
    public void hostUpdateHostSubSpecificationByFile(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25") String subSpecName,
            @WebParam(name = "subSpecFile", targetNamespace = "urn:internalvim25") String subSpecFile)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param subSpecData
     * @param subSpecName
     * @param _this
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostUpdateHostSubSpecificationByData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostUpdateHostSubSpecificationByData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByDataRequestType")
    @ResponseWrapper(localName = "HostUpdateHostSubSpecificationByDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByDataResponse")
    public void hostUpdateHostSubSpecificationByData(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25") String subSpecName,
            @WebParam(name = "subSpecData", targetNamespace = "urn:internalvim25") List<Byte> subSpecData)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param subSpecData
     * @param subSpecName
     * @param _this
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostUpdateHostSubSpecificationByBinaryData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostUpdateHostSubSpecificationByBinaryData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByBinaryDataRequestType")
    @ResponseWrapper(localName = "HostUpdateHostSubSpecificationByBinaryDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateHostSubSpecificationByBinaryDataResponse")
    public void hostUpdateHostSubSpecificationByBinaryData(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25") String subSpecName,
            @WebParam(name = "subSpecData", targetNamespace = "urn:internalvim25") byte[] subSpecData)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @return returns com.solbevo.vim25hic.HostSpecification
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostRetrieveHostSpecification", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveHostSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveHostSpecificationRequestType")
    @ResponseWrapper(localName = "HostRetrieveHostSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveHostSpecificationResponse")
    public HostSpecification hostRetrieveHostSpecification(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param subSpecName
     * @param _this
     * @return returns com.solbevo.vim25hic.HostSubSpecification
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostRetrieveHostSubSpecification", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveHostSubSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveHostSubSpecificationRequestType")
    @ResponseWrapper(localName = "HostRetrieveHostSubSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveHostSubSpecificationResponse")
    public HostSubSpecification hostRetrieveHostSubSpecification(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25") String subSpecName)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param subSpecName
     * @param _this
     * @throws HostSpecificationOperationFailedFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostDeleteHostSubSpecification", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostDeleteHostSubSpecification", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteHostSubSpecificationRequestType")
    @ResponseWrapper(localName = "HostDeleteHostSubSpecificationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteHostSubSpecificationResponse")
    public void hostDeleteHostSubSpecification(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "subSpecName", targetNamespace = "urn:internalvim25") String subSpecName)
            throws HostSpecificationOperationFailedFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param state
     * @param storeLoc
     * @param _this
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EntityStateManagerUpdateState_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EntityStateManagerUpdateState_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerUpdateStateRequestType")
    @ResponseWrapper(localName = "EntityStateManagerUpdateState_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerUpdateStateTaskResponse")
    public ManagedObjectReference entityStateManagerUpdateStateTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "storeLoc", targetNamespace = "urn:internalvim25") RecoveryEntityStateManagerStoreLocator storeLoc,
            @WebParam(name = "state", targetNamespace = "urn:internalvim25") KeyAnyValue state)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * @param key
     * @param storeLoc
     * @param _this
     * @return returns java.lang.Object
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EntityStateManagerRetrieveState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EntityStateManagerRetrieveState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerRetrieveStateRequestType")
    @ResponseWrapper(localName = "EntityStateManagerRetrieveStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerRetrieveStateResponse")
    public Object entityStateManagerRetrieveState(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "storeLoc", targetNamespace = "urn:internalvim25") RecoveryEntityStateManagerStoreLocator storeLoc,
            @WebParam(name = "key", targetNamespace = "urn:internalvim25") String key)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * @param key
     * @param storeLoc
     * @param _this
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EntityStateManagerRemoveState_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EntityStateManagerRemoveState_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerRemoveStateRequestType")
    @ResponseWrapper(localName = "EntityStateManagerRemoveState_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EntityStateManagerRemoveStateTaskResponse")
    public ManagedObjectReference entityStateManagerRemoveStateTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "storeLoc", targetNamespace = "urn:internalvim25") RecoveryEntityStateManagerStoreLocator storeLoc,
            @WebParam(name = "key", targetNamespace = "urn:internalvim25") String key)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveScheduledTaskRequestType")
    @ResponseWrapper(localName = "RemoveScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveScheduledTaskResponse")
    public void removeScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws InvalidStateFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param spec
     * @param _this
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureScheduledTaskRequestType")
    @ResponseWrapper(localName = "ReconfigureScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureScheduledTaskResponse")
    public void reconfigureScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") ScheduledTaskSpec spec)
            throws DuplicateNameFaultMsg,
            InvalidNameFaultMsg,
            InvalidStateFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RunScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RunScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RunScheduledTaskRequestType")
    @ResponseWrapper(localName = "RunScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RunScheduledTaskResponse")
    public void runScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
            throws InvalidStateFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param spec
     * @param entity
     * @param _this
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateScheduledTaskRequestType")
    @ResponseWrapper(localName = "CreateScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateScheduledTaskResponse")
    public ManagedObjectReference createScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "entity", targetNamespace = "urn:internalvim25") ManagedObjectReference entity,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") ScheduledTaskSpec spec)
            throws DuplicateNameFaultMsg,
            InvalidNameFaultMsg,
            RuntimeFaultFaultMsg
    ;

    /**
     * @param entity
     * @param _this
     * @return returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveEntityScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveEntityScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEntityScheduledTaskRequestType")
    @ResponseWrapper(localName = "RetrieveEntityScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveEntityScheduledTaskResponse")
    public List<ManagedObjectReference> retrieveEntityScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "entity", targetNamespace = "urn:internalvim25") ManagedObjectReference entity)
            throws RuntimeFaultFaultMsg
    ;

    /**
     * @param spec
     * @param obj
     * @param _this
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws InvalidNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateObjectScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateObjectScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateObjectScheduledTaskRequestType")
    @ResponseWrapper(localName = "CreateObjectScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateObjectScheduledTaskResponse")
    public ManagedObjectReference createObjectScheduledTask(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
            @WebParam(name = "obj", targetNamespace = "urn:internalvim25") ManagedObjectReference obj,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25") ScheduledTaskSpec spec)
            throws DuplicateNameFaultMsg,
            InvalidNameFaultMsg,
            RuntimeFaultFaultMsg
    ;
}
