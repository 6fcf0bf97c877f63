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
    // Lists ObjectFactory so the JAXB context built for this port includes every type the factory
    // can create, not only the classes named in method signatures. Without it, a response or
    // argument whose runtime class is a subtype of the declared parameter or return type, sent
    // with an xsi:type attribute, could not be marshalled or unmarshalled, and the call would fail
    // in the binding layer before reaching the server or the caller. The same factory also creates
    // the request and response wrapper classes named in the annotations, so any new operation
    // added to this interface needs its wrapper types reachable from here as well. Adding further
    // classes to this array widens the context, and each one must carry JAXB mappings in the
    // urn:internalvim25 namespace for the names to resolve.
    com.solbevo.vim25hic.ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * @param key
     * @param dvsUuid
     * @param _this
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @RequestWrapper(localName = "HostDVSSetDvpgList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDvpgListRequestType")
    @WebMethod(operationName = "HostDVSSetDvpgList", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "HostDVSSetDvpgListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDvpgListResponse")
    public void hostDVSSetDvpgList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dvsUuid", targetNamespace = "urn:internalvim25")
        String dvsUuid,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        List<String> key)
        throws DvsFaultFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param key
     * @param dvsUuid
     * @param _this
     * @throws PlatformConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @RequestWrapper(localName = "HostDVSSetDvportList", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDvportListRequestType")
    @WebMethod(operationName = "HostDVSSetDvportList", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "HostDVSSetDvportListResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDVSSetDvportListResponse")
    public void hostDVSSetDvportList(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dvsUuid", targetNamespace = "urn:internalvim25")
        String dvsUuid,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        List<String> key)
        throws DvsFaultFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns com.solbevo.vim25hic.DVSOpaqueCommandResultInfo
     * @param dvsUuid
     * @param cmdParams
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "HostExecuteOpaqueCommand", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostExecuteOpaqueCommand", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostExecuteOpaqueCommandRequestType")
    @ResponseWrapper(localName = "HostExecuteOpaqueCommandResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostExecuteOpaqueCommandResponse")
    public DVSOpaqueCommandResultInfo hostExecuteOpaqueCommand(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dvsUuid", targetNamespace = "urn:internalvim25")
        String dvsUuid,
        @WebParam(name = "cmdParams", targetNamespace = "urn:internalvim25")
        DVSOpaqueCommandReqSpec cmdParams)
        throws DvsFaultFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param convertSpec
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     */
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "convertOpaqueSwitchId", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConvertOpaqueSwitchIdRequestType")
    @ResponseWrapper(localName = "convertOpaqueSwitchIdResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConvertOpaqueSwitchIdResponse")
    public void convertOpaqueSwitchId(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "convertSpec", targetNamespace = "urn:internalvim25")
        List<DVSConvertSpec> convertSpec)
        throws PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param nsxDvsConfigSpec
     * @param dvsUuid
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "applyNsxDvsConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyNsxDvsConfigRequestType")
    @ResponseWrapper(localName = "applyNsxDvsConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ApplyNsxDvsConfigResponse")
    public void applyNsxDvsConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dvsUuid", targetNamespace = "urn:internalvim25")
        String dvsUuid,
        @WebParam(name = "nsxDvsConfigSpec", targetNamespace = "urn:internalvim25")
        NsxDvsConfigSpec nsxDvsConfigSpec)
        throws InvalidArgumentFaultMsg, NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns com.solbevo.vim25hic.NsxDvsConfigInfo
     * @param dvsUuid
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws PlatformConfigFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "retrieveNsxDvsConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveNsxDvsConfigRequestType")
    @ResponseWrapper(localName = "retrieveNsxDvsConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveNsxDvsConfigResponse")
    public NsxDvsConfigInfo retrieveNsxDvsConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "dvsUuid", targetNamespace = "urn:internalvim25")
        String dvsUuid)
        throws NotFoundFaultMsg, PlatformConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param lacpGroupSpec
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws DvsFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateDVSLacpGroupConfig_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "UpdateDVSLacpGroupConfig_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDVSLacpGroupConfigRequestType")
    @ResponseWrapper(localName = "UpdateDVSLacpGroupConfig_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDVSLacpGroupConfigTaskResponse")
    public ManagedObjectReference updateDVSLacpGroupConfigTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "lacpGroupSpec", targetNamespace = "urn:internalvim25")
        List<VMwareDvsLacpGroupSpec> lacpGroupSpec)
        throws DvsFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param key
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @RequestWrapper(localName = "AddKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddKeyRequestType")
    @WebMethod(operationName = "AddKey", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "AddKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddKeyResponse")
    public void addKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        CryptoKeyPlain key)
        throws AlreadyExistsFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "AddKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AddKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddKeysRequestType")
    @ResponseWrapper(localName = "AddKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AddKeysResponse")
    public List<CryptoKeyResult> addKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyPlain> keys)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param key
     * @param force
     * @throws RuntimeFaultFaultMsg
     * @throws ResourceInUseFaultMsg
     */
    @RequestWrapper(localName = "RemoveKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeyRequestType")
    @WebMethod(operationName = "RemoveKey", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RemoveKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeyResponse")
    public void removeKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        CryptoKeyId key,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force)
        throws ResourceInUseFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @param force
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeysRequestType")
    @ResponseWrapper(localName = "RemoveKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeysResponse")
    public List<CryptoKeyResult> removeKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keys,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        boolean force)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyId>
     * @param _this
     * @param limit
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ListKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKeysRequestType")
    @ResponseWrapper(localName = "ListKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKeysResponse")
    public List<CryptoKeyId> listKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "limit", targetNamespace = "urn:internalvim25")
        Integer limit)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "CryptoManagerHostPrepare", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostPrepareRequestType")
    @WebMethod(operationName = "CryptoManagerHostPrepare", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CryptoManagerHostPrepareResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostPrepareResponse")
    public void cryptoManagerHostPrepare(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param initialKey
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @RequestWrapper(localName = "CryptoManagerHostEnable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostEnableRequestType")
    @WebMethod(operationName = "CryptoManagerHostEnable", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CryptoManagerHostEnableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostEnableResponse")
    public void cryptoManagerHostEnable(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "initialKey", targetNamespace = "urn:internalvim25")
        CryptoKeyPlain initialKey)
        throws AlreadyExistsFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns com.solbevo.vim25hic.ManagedObjectReference
     * @param _this
     * @param newKey
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "ChangeKey_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeKeyRequestType")
    @WebMethod(operationName = "ChangeKey_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "ChangeKey_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeKeyTaskResponse")
    public ManagedObjectReference changeKeyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "newKey", targetNamespace = "urn:internalvim25")
        CryptoKeyPlain newKey)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @RequestWrapper(localName = "CryptoManagerHostDisable", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostDisableRequestType")
    @WebMethod(operationName = "CryptoManagerHostDisable", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CryptoManagerHostDisableResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CryptoManagerHostDisableResponse")
    public void cryptoManagerHostDisable(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns com.solbevo.vim25hic.CryptoKeyId
     * @param keyProvider
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "GenerateCryptoKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCryptoKeyRequestType")
    @WebMethod(operationName = "GenerateCryptoKey", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @ResponseWrapper(localName = "GenerateCryptoKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCryptoKeyResponse")
    public CryptoKeyId generateCryptoKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyProvider", targetNamespace = "urn:internalvim25")
        KeyProviderId keyProvider)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyId>
     * @param _this
     * @param count
     * @param keyProvider
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateCryptoKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateCryptoKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCryptoKeysRequestType")
    @ResponseWrapper(localName = "GenerateCryptoKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateCryptoKeysResponse")
    public List<CryptoKeyId> generateCryptoKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyProvider", targetNamespace = "urn:internalvim25")
        KeyProviderId keyProvider,
        @WebParam(name = "count", targetNamespace = "urn:internalvim25")
        int count)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param key
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @RequestWrapper(localName = "PopulateCryptoKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateCryptoKeyRequestType")
    @WebMethod(operationName = "PopulateCryptoKey", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "PopulateCryptoKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateCryptoKeyResponse")
    public void populateCryptoKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        CryptoKeyId key)
        throws AlreadyExistsFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "PopulateCryptoKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PopulateCryptoKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateCryptoKeysRequestType")
    @ResponseWrapper(localName = "PopulateCryptoKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PopulateCryptoKeysResponse")
    public List<CryptoKeyResult> populateCryptoKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keys)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param key
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @RequestWrapper(localName = "SendKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeyRequestType")
    @WebMethod(operationName = "SendKey", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "SendKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeyResponse")
    public void sendKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        CryptoKeyId key)
        throws AlreadyExistsFaultMsg, InvalidArgumentFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "SendKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SendKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeysRequestType")
    @ResponseWrapper(localName = "SendKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeysResponse")
    public List<CryptoKeyResult> sendKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keys)
        throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @param tag
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidArgumentFaultMsg
     */
    @WebMethod(operationName = "SendKeysWithRefCnt", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "SendKeysWithRefCnt", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeysWithRefCntRequestType")
    @ResponseWrapper(localName = "SendKeysWithRefCntResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SendKeysWithRefCntResponse")
    public List<CryptoKeyResult> sendKeysWithRefCnt(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keys,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        String tag)
        throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * @return returns java.util.List<com.solbevo.vim25hic.CryptoKeyResult>
     * @param _this
     * @param keys
     * @param tag
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveKeysWithRefCnt", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RemoveKeysWithRefCnt", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeysWithRefCntRequestType")
    @ResponseWrapper(localName = "RemoveKeysWithRefCntResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKeysWithRefCntResponse")
    public List<CryptoKeyResult> removeKeysWithRefCnt(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keys,
        @WebParam(name = "tag", targetNamespace = "urn:internalvim25")
        String tag)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * @param _this
     * @param server
     * @throws RuntimeFaultFaultMsg
     */
    @RequestWrapper(localName = "RegisterKmipServer", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterKmipServerRequestType")
    @WebMethod(operationName = "RegisterKmipServer", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RegisterKmipServerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterKmipServerResponse")
    public void registerKmipServer(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "server", targetNamespace = "urn:internalvim25")
        KmipServerSpec server)
        throws RuntimeFaultFaultMsg
    ;

}
