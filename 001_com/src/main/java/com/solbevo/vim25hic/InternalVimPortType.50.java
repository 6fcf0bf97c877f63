package com.solbevo.vim25hic;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The targetNamespace here and on every annotation below qualifies the wrapper and part elements
 * on the wire. It has to equal the namespace the endpoint expects, or requests fail to bind.
 * XmlSeeAlso puts the ObjectFactory classes into the JAXB context. That is what lets a value
 * declared as a base type, such as ApplyProfile, be unmarshalled as its subtype.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

    // Every operation in this interface sends the same action string as its SOAPAction. The wire
    // name comes from operationName and the wrapper localName, not from the Java method name.
    // Renaming a method therefore changes no message, but changing an annotation value does. Every
    // operation takes a ManagedObjectReference as _this first, and its result is read from the
    // returnval element of the response wrapper.
    @WebMethod(operationName = "RetrieveHostCustomizations", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveHostCustomizations", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostCustomizationsRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveHostCustomizationsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostCustomizationsResponse")
    public java.util.List<com.solbevo.vim25hic.StructuredCustomizations> retrieveHostCustomizations(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "hosts", name = "hosts", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> hosts
    ) throws RuntimeFaultFaultMsg;

    // Takes the same arguments as retrieveHostCustomizations plus applyProfile. Both return a list
    // of StructuredCustomizations in returnval.
    @WebMethod(operationName = "RetrieveHostCustomizationsForProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveHostCustomizationsForProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostCustomizationsForProfileRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveHostCustomizationsForProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveHostCustomizationsForProfileResponse")
    public java.util.List<com.solbevo.vim25hic.StructuredCustomizations> retrieveHostCustomizationsForProfile(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "hosts", name = "hosts", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> hosts,
        @WebParam(partName = "applyProfile", name = "applyProfile", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile applyProfile
    ) throws RuntimeFaultFaultMsg;

    // The operation name keeps the _Task suffix, while the Java name drops the underscore. Like
    // every method here whose name ends in Task, the call returns only a ManagedObjectReference,
    // and the exported customizations are not in this response. outputFormat is a plain String, so
    // no value is checked on this side.
    @WebMethod(operationName = "ExportHostProfileCustomizations_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ExportHostProfileCustomizations_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportHostProfileCustomizationsRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ExportHostProfileCustomizations_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExportHostProfileCustomizationsTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference exportHostProfileCustomizationsTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "entities", name = "entities", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> entities,
        @WebParam(partName = "outputFormat", name = "outputFormat", targetNamespace = "urn:internalvim25")
        java.lang.String outputFormat
    ) throws RuntimeFaultFaultMsg;

    // persist and validate are boxed Booleans, so null can be passed for either. profile is a
    // single reference and entities is a list. The call returns only a ManagedObjectReference, not
    // the outcome of the import.
    @WebMethod(operationName = "ImportHostProfileCustomizations_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ImportHostProfileCustomizations_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportHostProfileCustomizationsRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ImportHostProfileCustomizations_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportHostProfileCustomizationsTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference importHostProfileCustomizationsTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "customizationData", name = "customizationData", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostProfilesCustomizationData customizationData,
        @WebParam(partName = "persist", name = "persist", targetNamespace = "urn:internalvim25")
        java.lang.Boolean persist,
        @WebParam(partName = "validate", name = "validate", targetNamespace = "urn:internalvim25")
        java.lang.Boolean validate,
        @WebParam(partName = "profile", name = "profile", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference profile,
        @WebParam(partName = "entities", name = "entities", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> entities
    ) throws RuntimeFaultFaultMsg;

    // hostsInfo has the element type StructuredCustomizations, the same type
    // retrieveHostCustomizations returns, so that method's result can be passed here as it is. The
    // call returns only a ManagedObjectReference.
    @WebMethod(operationName = "GenerateHostConfigTaskSpec_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "GenerateHostConfigTaskSpec_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateHostConfigTaskSpecRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "GenerateHostConfigTaskSpec_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateHostConfigTaskSpecTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference generateHostConfigTaskSpecTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "hostsInfo", name = "hostsInfo", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.StructuredCustomizations> hostsInfo
    ) throws RuntimeFaultFaultMsg;

    // applyConfigSpecs is a list of ApplyHostProfileConfigurationSpec. The call returns only a
    // ManagedObjectReference.
    @WebMethod(operationName = "ApplyEntitiesConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ApplyEntitiesConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEntitiesConfigRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ApplyEntitiesConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyEntitiesConfigTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference applyEntitiesConfigTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "applyConfigSpecs", name = "applyConfigSpecs", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ApplyHostProfileConfigurationSpec> applyConfigSpecs
    ) throws RuntimeFaultFaultMsg;

    // Takes the same source, targets and four HostApplyProfile arguments as
    // compositeHostProfileTask, plus errorOnly, but spells the replacement element toReplaceWith.
    // errorOnly is a boxed Boolean, so null can be passed where a primitive boolean could not.
    @WebMethod(operationName = "ValidateHostProfileComposition_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ValidateHostProfileComposition_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostProfileCompositionRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ValidateHostProfileComposition_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateHostProfileCompositionTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference validateHostProfileCompositionTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "source", name = "source", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference source,
        @WebParam(partName = "targets", name = "targets", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> targets,
        @WebParam(partName = "toBeMerged", name = "toBeMerged", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toBeMerged,
        @WebParam(partName = "toReplaceWith", name = "toReplaceWith", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toReplaceWith,
        @WebParam(partName = "toBeDeleted", name = "toBeDeleted", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toBeDeleted,
        @WebParam(partName = "enableStatusToBeCopied", name = "enableStatusToBeCopied", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile enableStatusToBeCopied,
        @WebParam(partName = "errorOnly", name = "errorOnly", targetNamespace = "urn:internalvim25")
        java.lang.Boolean errorOnly
    ) throws RuntimeFaultFaultMsg;

    // The replacement argument is named toBeReplacedWith here but toReplaceWith in
    // validateHostProfileCompositionTask. Each name must match its own request wrapper element, so
    // the two must not be made alike. The other arguments mirror that method, minus errorOnly.
    // This call also returns only a ManagedObjectReference.
    @WebMethod(operationName = "CompositeHostProfile_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CompositeHostProfile_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompositeHostProfileRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "CompositeHostProfile_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CompositeHostProfileTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference compositeHostProfileTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "source", name = "source", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference source,
        @WebParam(partName = "targets", name = "targets", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ManagedObjectReference> targets,
        @WebParam(partName = "toBeMerged", name = "toBeMerged", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toBeMerged,
        @WebParam(partName = "toBeReplacedWith", name = "toBeReplacedWith", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toBeReplacedWith,
        @WebParam(partName = "toBeDeleted", name = "toBeDeleted", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile toBeDeleted,
        @WebParam(partName = "enableStatusToBeCopied", name = "enableStatusToBeCopied", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile enableStatusToBeCopied
    ) throws RuntimeFaultFaultMsg;

    // Returns a ComplianceResult directly rather than a reference. config is a
    // HostProfileConfigInfo, the type getDefaultCompliance returns.
    @WebMethod(operationName = "CheckHostCompliance", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CheckHostCompliance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckHostComplianceRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "CheckHostComplianceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckHostComplianceResponse")
    public com.solbevo.vim25hic.ComplianceResult checkHostCompliance(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "config", name = "config", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostProfileConfigInfo config,
        @WebParam(partName = "hostInfo", name = "hostInfo", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ProfileHostProfileEngineHostInfo hostInfo,
        @WebParam(partName = "deferredParam", name = "deferredParam", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ProfileDeferredPolicyOptionParameter> deferredParam
    ) throws RuntimeFaultFaultMsg;

    // The element name expressionName is singular, although it carries a list of names. The result
    // comes back as a single Array type, not as a Java list.
    @WebMethod(operationName = "HostdQueryExpressionMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdQueryExpressionMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryExpressionMetadataRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdQueryExpressionMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryExpressionMetadataResponse")
    public com.solbevo.vim25hic.ProfileHostProfileEngineComplianceManagerExpressionMetaArray hostdQueryExpressionMetadata(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "expressionName", name = "expressionName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> expressionName
    ) throws RuntimeFaultFaultMsg;

    // Takes a HostApplyProfile and returns a HostProfileConfigInfo. That is the type
    // checkHostCompliance, bookKeep and retrieveProfileDescription accept as config.
    @WebMethod(operationName = "GetDefaultCompliance", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "GetDefaultCompliance", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetDefaultComplianceRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "GetDefaultComplianceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetDefaultComplianceResponse")
    public com.solbevo.vim25hic.HostProfileConfigInfo getDefaultCompliance(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "profile", name = "profile", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile profile
    ) throws RuntimeFaultFaultMsg;

    // The result is declared as the base type ApplyProfile. Which concrete class the caller
    // receives depends on the type named in the response and on that class being in the JAXB
    // context.
    @WebMethod(operationName = "HostdCreateDefaultProfile", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdCreateDefaultProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdCreateDefaultProfileRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdCreateDefaultProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdCreateDefaultProfileResponse")
    public com.solbevo.vim25hic.ApplyProfile hostdCreateDefaultProfile(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "profileType", name = "profileType", targetNamespace = "urn:internalvim25")
        java.lang.String profileType,
        @WebParam(partName = "profileTypeName", name = "profileTypeName", targetNamespace = "urn:internalvim25")
        java.lang.String profileTypeName
    ) throws RuntimeFaultFaultMsg;

    // The element name policyName is singular, although it carries a list of names. The result
    // comes back as a single Array type.
    @WebMethod(operationName = "HostdQueryPolicyMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdQueryPolicyMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryPolicyMetadataRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdQueryPolicyMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryPolicyMetadataResponse")
    public com.solbevo.vim25hic.ProfileHostProfileEngineHostProfileManagerPolicyMetaArray hostdQueryPolicyMetadata(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "policyName", name = "policyName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> policyName
    ) throws RuntimeFaultFaultMsg;

    // This is the only metadata query here that takes two name lists, profileName and
    // profileTypeName. The other metadata queries each take a single list.
    @WebMethod(operationName = "QueryProfileMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryProfileMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProfileMetadataRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "QueryProfileMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProfileMetadataResponse")
    public com.solbevo.vim25hic.ProfileHostProfileEngineHostProfileManagerProfileMetaArray queryProfileMetadata(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "profileName", name = "profileName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> profileName,
        @WebParam(partName = "profileTypeName", name = "profileTypeName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> profileTypeName
    ) throws RuntimeFaultFaultMsg;

    // categoryName carries a list of names under a singular element name. The result comes back as
    // a single Array type.
    @WebMethod(operationName = "HostdQueryProfileCategoryMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdQueryProfileCategoryMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileCategoryMetadataRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdQueryProfileCategoryMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileCategoryMetadataResponse")
    public com.solbevo.vim25hic.ProfileHostProfileEngineHostProfileManagerProfileCategoryMetaArray hostdQueryProfileCategoryMetadata(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "categoryName", name = "categoryName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> categoryName
    ) throws RuntimeFaultFaultMsg;

    // componentName carries a list of names under a singular element name. The result comes back
    // as a single Array type.
    @WebMethod(operationName = "HostdQueryProfileComponentMetadata", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdQueryProfileComponentMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileComponentMetadataRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdQueryProfileComponentMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdQueryProfileComponentMetadataResponse")
    public com.solbevo.vim25hic.ProfileHostProfileEngineHostProfileManagerProfileComponentMetaArray hostdQueryProfileComponentMetadata(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "componentName", name = "componentName", targetNamespace = "urn:internalvim25")
        java.util.List<java.lang.String> componentName
    ) throws RuntimeFaultFaultMsg;

    // This is the only operation here that declares MethodFaultFaultMsg besides
    // RuntimeFaultFaultMsg, so callers must handle both checked faults. It takes the same hostInfo
    // and deferredParam as checkHostCompliance, but a HostApplyProfile where that method takes a
    // HostProfileConfigInfo.
    @WebMethod(operationName = "ProfileManagerInternalExecute", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ProfileManagerInternalExecute", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProfileManagerInternalExecuteRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ProfileManagerInternalExecuteResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ProfileManagerInternalExecuteResponse")
    public com.solbevo.vim25hic.ProfileExecuteResult profileManagerInternalExecute(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "profile", name = "profile", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostApplyProfile profile,
        @WebParam(partName = "hostInfo", name = "hostInfo", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ProfileHostProfileEngineHostInfo hostInfo,
        @WebParam(partName = "deferredParam", name = "deferredParam", targetNamespace = "urn:internalvim25")
        java.util.List<com.solbevo.vim25hic.ProfileDeferredPolicyOptionParameter> deferredParam
    ) throws MethodFaultFaultMsg, RuntimeFaultFaultMsg;

    // Declares ProfileUpdateFailedFaultMsg in addition to RuntimeFaultFaultMsg, so callers must
    // handle both. It both takes and returns a HostProfileConfigInfo.
    @WebMethod(operationName = "BookKeep", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "BookKeep", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BookKeepRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "BookKeepResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BookKeepResponse")
    public com.solbevo.vim25hic.HostProfileConfigInfo bookKeep(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "config", name = "config", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostProfileConfigInfo config
    ) throws ProfileUpdateFailedFaultMsg, RuntimeFaultFaultMsg;

    // Takes a HostProfileConfigInfo config as bookKeep does, but declares only
    // RuntimeFaultFaultMsg.
    @WebMethod(operationName = "RetrieveProfileDescription", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RetrieveProfileDescription", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProfileDescriptionRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "RetrieveProfileDescriptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveProfileDescriptionResponse")
    public com.solbevo.vim25hic.ProfileDescription retrieveProfileDescription(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "config", name = "config", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostProfileConfigInfo config
    ) throws RuntimeFaultFaultMsg;

    // Returns the HostProfileManagerConfigTaskList directly in the response.
    // hostdGenerateHostProfileTaskListTask, with the same arguments, returns only a reference.
    @WebMethod(operationName = "UpdateTaskConfigSpec", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateTaskConfigSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateTaskConfigSpecRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "UpdateTaskConfigSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateTaskConfigSpecResponse")
    public com.solbevo.vim25hic.HostProfileManagerConfigTaskList updateTaskConfigSpec(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "hostInfo", name = "hostInfo", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ProfileHostProfileEngineHostInfo hostInfo,
        @WebParam(partName = "configSpec", name = "configSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostConfigSpec configSpec
    ) throws RuntimeFaultFaultMsg;

    // Takes the same hostInfo and configSpec as updateTaskConfigSpec. It returns only a
    // ManagedObjectReference instead of a HostProfileManagerConfigTaskList.
    @WebMethod(operationName = "HostdGenerateHostProfileTaskList_Task", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostdGenerateHostProfileTaskList_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdGenerateHostProfileTaskListRequestType")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "HostdGenerateHostProfileTaskList_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostdGenerateHostProfileTaskListTaskResponse")
    public com.solbevo.vim25hic.ManagedObjectReference hostdGenerateHostProfileTaskListTask(

        @WebParam(partName = "_this", name = "_this", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ManagedObjectReference _this,
        @WebParam(partName = "hostInfo", name = "hostInfo", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.ProfileHostProfileEngineHostInfo hostInfo,
        @WebParam(partName = "configSpec", name = "configSpec", targetNamespace = "urn:internalvim25")
        com.solbevo.vim25hic.HostConfigSpec configSpec
    ) throws RuntimeFaultFaultMsg;
}
