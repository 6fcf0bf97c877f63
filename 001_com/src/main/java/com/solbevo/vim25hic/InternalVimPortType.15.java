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
 * Web service port contract of the internal vim25 API, with each operation declared through its
 * JAX-WS annotations.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param scope
     * @param entitiesArgs
     * @param returnResult
     * @param thisArg
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseAssignmentManagerLicenseAssignment>
     * @throws NotEnoughLicensesFaultMsg
     * @throws LicenseEntityNotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateEntitiesProperties", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateEntitiesProperties", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntitiesPropertiesRequestType")
    @ResponseWrapper(localName = "UpdateEntitiesPropertiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateEntitiesPropertiesResponse")
    public List<LicenseAssignmentManagerLicenseAssignment> updateEntitiesProperties(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisArg,
        @WebParam(name = "entitiesArgs", targetNamespace = "urn:internalvim25")
        List<LicenseAssignmentManagerEntityArgs> entitiesArgs,
        @WebParam(name = "scope", targetNamespace = "urn:internalvim25")
        String scope,
        @WebParam(name = "returnResult", targetNamespace = "urn:internalvim25")
        boolean returnResult)
        throws LicenseEntityNotFoundFaultMsg, NotEnoughLicensesFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseDataManagerEntityLicenseData>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryEntityLicenseData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryEntityLicenseData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntityLicenseDataRequestType")
    @ResponseWrapper(localName = "QueryEntityLicenseDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryEntityLicenseDataResponse")
    public List<LicenseDataManagerEntityLicenseData> queryEntityLicenseData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param entity
     * @param _this
     * @param queryParents
     * @return
     *     returns com.solbevo.vim25hic.LicenseDataManagerLicenseData
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryAssociatedLicenseData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAssociatedLicenseData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssociatedLicenseDataRequestType")
    @ResponseWrapper(localName = "QueryAssociatedLicenseDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAssociatedLicenseDataResponse")
    public LicenseDataManagerLicenseData queryAssociatedLicenseData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "queryParents", targetNamespace = "urn:internalvim25")
        boolean queryParents)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param entity
     * @param licenseData
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateAssociatedLicenseData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateAssociatedLicenseData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssociatedLicenseDataRequestType")
    @ResponseWrapper(localName = "UpdateAssociatedLicenseDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAssociatedLicenseDataResponse")
    public void updateAssociatedLicenseData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "licenseData", targetNamespace = "urn:internalvim25")
        LicenseDataManagerLicenseData licenseData)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param entity
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ApplyAssociatedLicenseData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ApplyAssociatedLicenseData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyAssociatedLicenseDataRequestType")
    @ResponseWrapper(localName = "ApplyAssociatedLicenseDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyAssociatedLicenseDataResponse")
    public void applyAssociatedLicenseData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseFeatureInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QuerySupportedFeatures", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QuerySupportedFeatures", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySupportedFeaturesRequestType")
    @ResponseWrapper(localName = "QuerySupportedFeaturesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QuerySupportedFeaturesResponse")
    public List<LicenseFeatureInfo> querySupportedFeatures(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.LicenseAvailabilityInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLicenseSourceAvailability", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryLicenseSourceAvailability", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseSourceAvailabilityRequestType")
    @ResponseWrapper(localName = "QueryLicenseSourceAvailabilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseSourceAvailabilityResponse")
    public List<LicenseAvailabilityInfo> queryLicenseSourceAvailability(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseUsageInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLicenseUsage", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryLicenseUsage", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseUsageRequestType")
    @ResponseWrapper(localName = "QueryLicenseUsageResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseUsageResponse")
    public LicenseUsageInfo queryLicenseUsage(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param featureKey
     * @param _this
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseServerUnavailableFaultMsg
     */
    @WebMethod(operationName = "SetLicenseEdition", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetLicenseEdition", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetLicenseEditionRequestType")
    @ResponseWrapper(localName = "SetLicenseEditionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetLicenseEditionResponse")
    public void setLicenseEdition(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "featureKey", targetNamespace = "urn:internalvim25")
        String featureKey)
        throws InvalidStateFaultMsg, LicenseServerUnavailableFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param featureKey
     * @param _this
     * @return
     *     returns boolean
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckLicenseFeature", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckLicenseFeature", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckLicenseFeatureRequestType")
    @ResponseWrapper(localName = "CheckLicenseFeatureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckLicenseFeatureResponse")
    public boolean checkLicenseFeature(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "featureKey", targetNamespace = "urn:internalvim25")
        String featureKey)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param featureKey
     * @param _this
     * @return
     *     returns boolean
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseServerUnavailableFaultMsg
     */
    @WebMethod(operationName = "EnableFeature", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EnableFeature", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableFeatureRequestType")
    @ResponseWrapper(localName = "EnableFeatureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableFeatureResponse")
    public boolean enableFeature(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "featureKey", targetNamespace = "urn:internalvim25")
        String featureKey)
        throws InvalidStateFaultMsg, LicenseServerUnavailableFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param featureKey
     * @param _this
     * @return
     *     returns boolean
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws LicenseServerUnavailableFaultMsg
     */
    @WebMethod(operationName = "DisableFeature", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DisableFeature", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableFeatureRequestType")
    @ResponseWrapper(localName = "DisableFeatureResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableFeatureResponse")
    public boolean disableFeature(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "featureKey", targetNamespace = "urn:internalvim25")
        String featureKey)
        throws InvalidStateFaultMsg, LicenseServerUnavailableFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param host
     * @param licenseSource
     * @param _this
     * @throws CannotAccessLocalSourceFaultMsg
     * @throws InvalidLicenseFaultMsg
     * @throws LicenseServerUnavailableFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureLicenseSource", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigureLicenseSource", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureLicenseSourceRequestType")
    @ResponseWrapper(localName = "ConfigureLicenseSourceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureLicenseSourceResponse")
    public void configureLicenseSource(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "licenseSource", targetNamespace = "urn:internalvim25")
        LicenseSource licenseSource)
        throws CannotAccessLocalSourceFaultMsg, InvalidLicenseFaultMsg, LicenseServerUnavailableFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param labels
     * @param licenseKey
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseManagerLicenseInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateLicense", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLicenseRequestType")
    @ResponseWrapper(localName = "UpdateLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLicenseResponse")
    public LicenseManagerLicenseInfo updateLicense(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey,
        @WebParam(name = "labels", targetNamespace = "urn:internalvim25")
        List<KeyValue> labels)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param labels
     * @param licenseKey
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseManagerLicenseInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddLicense", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddLicenseRequestType")
    @ResponseWrapper(localName = "AddLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddLicenseResponse")
    public LicenseManagerLicenseInfo addLicense(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey,
        @WebParam(name = "labels", targetNamespace = "urn:internalvim25")
        List<KeyValue> labels)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param licenseKey
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveLicense", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLicenseRequestType")
    @ResponseWrapper(localName = "RemoveLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLicenseResponse")
    public void removeLicense(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param licenseKey
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LicenseManagerLicenseInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DecodeLicense", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DecodeLicense", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DecodeLicenseRequestType")
    @ResponseWrapper(localName = "DecodeLicenseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DecodeLicenseResponse")
    public LicenseManagerLicenseInfo decodeLicense(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param labelValue
     * @param labelKey
     * @param licenseKey
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateLicenseLabel", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateLicenseLabel", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLicenseLabelRequestType")
    @ResponseWrapper(localName = "UpdateLicenseLabelResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateLicenseLabelResponse")
    public void updateLicenseLabel(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey,
        @WebParam(name = "labelKey", targetNamespace = "urn:internalvim25")
        String labelKey,
        @WebParam(name = "labelValue", targetNamespace = "urn:internalvim25")
        String labelValue)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param labelKey
     * @param licenseKey
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveLicenseLabel", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveLicenseLabel", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLicenseLabelRequestType")
    @ResponseWrapper(localName = "RemoveLicenseLabelResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveLicenseLabelResponse")
    public void removeLicenseLabel(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "licenseKey", targetNamespace = "urn:internalvim25")
        String licenseKey,
        @WebParam(name = "labelKey", targetNamespace = "urn:internalvim25")
        String labelKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryLicenseDataManager", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryLicenseDataManager", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseDataManagerRequestType")
    @ResponseWrapper(localName = "QueryLicenseDataManagerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryLicenseDataManagerResponse")
    public ManagedObjectReference queryLicenseDataManager(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param remoteHardEnforcementTimeout
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ActivateRemoteHardEnforcement", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ActivateRemoteHardEnforcement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ActivateRemoteHardEnforcementRequestType")
    @ResponseWrapper(localName = "ActivateRemoteHardEnforcementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ActivateRemoteHardEnforcementResponse")
    public void activateRemoteHardEnforcement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "remoteHardEnforcementTimeout", targetNamespace = "urn:internalvim25")
        int remoteHardEnforcementTimeout)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Reload", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "Reload", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadRequestType")
    @ResponseWrapper(localName = "ReloadResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReloadResponse")
    public void reload(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param newName
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidNameFaultMsg
     */
    @WebMethod(operationName = "Rename_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Rename_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameRequestType")
    @ResponseWrapper(localName = "Rename_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameTaskResponse")
    public ManagedObjectReference renameTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "newName", targetNamespace = "urn:internalvim25")
        String newName)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws VimFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "Destroy_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "Destroy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyRequestType")
    @ResponseWrapper(localName = "Destroy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyTaskResponse")
    public ManagedObjectReference destroyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg, VimFaultFaultMsg
    ;

    /**
     * 
     * @param tag
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AddTag", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AddTag", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddTagRequestType")
    @ResponseWrapper(localName = "AddTagResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddTagResponse")
    public void addTag(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        List<Tag> tag)
        throws RuntimeFaultFaultMsg
    ;

}
