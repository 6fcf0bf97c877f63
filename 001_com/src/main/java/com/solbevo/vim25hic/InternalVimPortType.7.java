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
   // Listing ObjectFactory pulls every type it can build into the JAXB context. Without it, a
   // subtype that reaches a call only at run time, marked by xsi:type, can fail to marshal or
   // unmarshal, because no method signature names it.
   ObjectFactory.class
})
public interface InternalVimPortType {


    // Every operation in this interface sends the same SOAP action string. The action therefore
    // cannot tell calls apart, and the server has to select the operation by the request wrapper's
    // local name. Editing the action on one method changes only the header sent for that call.
    @WebMethod(operationName = "DrsQueryWorkloadCharacterization", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DrsQueryWorkloadCharacterization", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsQueryWorkloadCharacterizationRequestType")
    @ResponseWrapper(localName = "DrsQueryWorkloadCharacterizationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsQueryWorkloadCharacterizationResponse")
    public List<DrsWorkloadCharacterization> drsQueryWorkloadCharacterization(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Void operations have no @WebResult, but they still name a response wrapper class, which must
    // exist for the call to complete. Returning a value would need a @WebResult and a matching
    // returnval property on that wrapper.
    @WebMethod(operationName = "DrsConfigureCorrelationDetector", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DrsConfigureCorrelationDetector", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsConfigureCorrelationDetectorRequestType")
    @ResponseWrapper(localName = "DrsConfigureCorrelationDetectorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsConfigureCorrelationDetectorResponse")
    public void drsConfigureCorrelationDetector(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pair", targetNamespace = "urn:internalvim25")
        List<DrsCorrelationPair> pair)
        throws RuntimeFaultFaultMsg
    ;

    // "_this" is the wire name of the managed object the call is made on. Every operation takes it
    // first. Its @WebParam name must not be renamed even if the Java parameter is.
    @WebMethod(operationName = "DrsQueryCorrelationResult", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DrsQueryCorrelationResult", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsQueryCorrelationResultRequestType")
    @ResponseWrapper(localName = "DrsQueryCorrelationResultResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DrsQueryCorrelationResultResponse")
    public List<ManagedObjectReference> drsQueryCorrelationResult(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws RuntimeFaultFaultMsg
    ;

    // Takes only _this and returns a list of descriptors.
    @WebMethod(operationName = "QueryConfigOptionDescriptor", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfigOptionDescriptor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionDescriptorRequestType")
    @ResponseWrapper(localName = "QueryConfigOptionDescriptorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionDescriptorResponse")
    public List<VirtualMachineConfigOptionDescriptor> queryConfigOptionDescriptor(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // The key and host are separate parameters. The element names "key" and "host" are fixed by
    // the annotations.
    @WebMethod(operationName = "QueryConfigOption", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfigOption", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionRequestType")
    @ResponseWrapper(localName = "QueryConfigOptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionResponse")
    public VirtualMachineConfigOption queryConfigOption(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Takes one spec object in place of the separate key and host that queryConfigOption takes.
    // Both return the same VirtualMachineConfigOption type.
    @WebMethod(operationName = "QueryConfigOptionEx", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfigOptionEx", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionExRequestType")
    @ResponseWrapper(localName = "QueryConfigOptionExResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigOptionExResponse")
    public VirtualMachineConfigOption queryConfigOptionEx(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        EnvironmentBrowserConfigOptionQuerySpec spec)
        throws RuntimeFaultFaultMsg
    ;

    // Takes the host as a second managed object reference after _this.
    @WebMethod(operationName = "QueryConfigTarget", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfigTarget", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigTargetRequestType")
    @ResponseWrapper(localName = "QueryConfigTargetResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigTargetResponse")
    public ConfigTarget queryConfigTarget(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Same host parameter shape as queryConfigTarget, but returns HostCapability.
    @WebMethod(operationName = "QueryTargetCapabilities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryTargetCapabilities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryTargetCapabilitiesRequestType")
    @ResponseWrapper(localName = "QueryTargetCapabilitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryTargetCapabilitiesResponse")
    public HostCapability queryTargetCapabilities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Same host parameter shape, returning the provisioning policy.
    @WebMethod(operationName = "QueryProvisioningPolicy", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryProvisioningPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProvisioningPolicyRequestType")
    @ResponseWrapper(localName = "QueryProvisioningPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryProvisioningPolicyResponse")
    public VirtualMachineProvisioningPolicy queryProvisioningPolicy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host)
        throws RuntimeFaultFaultMsg
    ;

    // Combines the host argument of queryConfigTarget with a query spec and returns the same
    // ConfigTarget type.
    @WebMethod(operationName = "QueryConfigTargetSpec", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryConfigTargetSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigTargetSpecRequestType")
    @ResponseWrapper(localName = "QueryConfigTargetSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConfigTargetSpecResponse")
    public ConfigTarget queryConfigTargetSpec(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "host", targetNamespace = "urn:internalvim25")
        ManagedObjectReference host,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        EnvironmentBrowserConfigTargetQuerySpec spec)
        throws RuntimeFaultFaultMsg
    ;


    // Sends the whole list in one call as repeated agentVmInfo elements.
    @WebMethod(operationName = "UpdateAgentVmInfo", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateAgentVmInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAgentVmInfoRequestType")
    @ResponseWrapper(localName = "UpdateAgentVmInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateAgentVmInfoResponse")
    public void updateAgentVmInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "agentVmInfo", targetNamespace = "urn:internalvim25")
        List<EsxAgentConfigManagerAgentVmInfo> agentVmInfo)
        throws RuntimeFaultFaultMsg
    ;

    // Takes a list of agent VM references and returns a list of info entries. The parameter name
    // "agentVm" is singular because each list element becomes one repeated element.
    @WebMethod(operationName = "QueryAgentVmInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryAgentVmInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAgentVmInfoRequestType")
    @ResponseWrapper(localName = "QueryAgentVmInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAgentVmInfoResponse")
    public List<EsxAgentConfigManagerAgentVmInfo> queryAgentVmInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "agentVm", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> agentVm)
        throws RuntimeFaultFaultMsg
    ;

    // Sends the whole list in one call as repeated computeResourceAgentInfo elements.
    @WebMethod(operationName = "UpdateComputeResourceAgentInfo", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateComputeResourceAgentInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateComputeResourceAgentInfoRequestType")
    @ResponseWrapper(localName = "UpdateComputeResourceAgentInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateComputeResourceAgentInfoResponse")
    public void updateComputeResourceAgentInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "computeResourceAgentInfo", targetNamespace = "urn:internalvim25")
        List<EsxAgentConfigManagerComputeResourceAgentInfo> computeResourceAgentInfo)
        throws RuntimeFaultFaultMsg
    ;

    // Takes a list of compute resource references. Each list element is sent as one repeated
    // "computeResource" element.
    @WebMethod(operationName = "QueryComputeResourceAgentInfo", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryComputeResourceAgentInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryComputeResourceAgentInfoRequestType")
    @ResponseWrapper(localName = "QueryComputeResourceAgentInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryComputeResourceAgentInfoResponse")
    public List<EsxAgentConfigManagerComputeResourceAgentInfo> queryComputeResourceAgentInfo(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "computeResource", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> computeResource)
        throws RuntimeFaultFaultMsg
    ;

    // The operation and wrapper local names here start lower case, unlike every other operation.
    // XML element names are case-sensitive, so "setCustomValue" must stay as written even though
    // the wrapper class is SetCustomValueRequestType.
    @WebMethod(operationName = "setCustomValue", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "setCustomValue", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCustomValueRequestType")
    @ResponseWrapper(localName = "setCustomValueResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetCustomValueResponse")
    public void setCustomValue(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "key", targetNamespace = "urn:internalvim25")
        String key,
        @WebParam(name = "value", targetNamespace = "urn:internalvim25")
        String value)
        throws RuntimeFaultFaultMsg
    ;

    // NotFoundFaultMsg is declared apart from RuntimeFaultFaultMsg, so callers can tell an unknown
    // extension key from other failures.
    @WebMethod(operationName = "UnregisterExtension", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterExtension", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterExtensionRequestType")
    @ResponseWrapper(localName = "UnregisterExtensionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterExtensionResponse")
    public void unregisterExtension(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey)
        throws NotFoundFaultMsg,
        RuntimeFaultFaultMsg
    ;

    // Unlike unregisterExtension and updateExtension, this lookup declares no NotFoundFaultMsg. A
    // missing key is therefore not reported through that fault.
    @WebMethod(operationName = "FindExtension", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "FindExtension", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindExtensionRequestType")
    @ResponseWrapper(localName = "FindExtensionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.FindExtensionResponse")
    public Extension findExtension(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey)
        throws RuntimeFaultFaultMsg
    ;

    // Registration takes the full Extension object and declares only the runtime fault.
    @WebMethod(operationName = "RegisterExtension", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterExtension", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterExtensionRequestType")
    @ResponseWrapper(localName = "RegisterExtensionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterExtensionResponse")
    public void registerExtension(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extension", targetNamespace = "urn:internalvim25")
        Extension extension)
        throws RuntimeFaultFaultMsg
    ;

    // Takes a whole Extension rather than a key, and like unregisterExtension declares
    // NotFoundFaultMsg.
    @WebMethod(operationName = "UpdateExtension", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateExtension", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateExtensionRequestType")
    @ResponseWrapper(localName = "UpdateExtensionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateExtensionResponse")
    public void updateExtension(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extension", targetNamespace = "urn:internalvim25")
        Extension extension)
        throws NotFoundFaultMsg,
        RuntimeFaultFaultMsg
    ;

    // Takes only _this and returns the key as a String.
    @WebMethod(operationName = "GetPublicKey", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetPublicKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetPublicKeyRequestType")
    @ResponseWrapper(localName = "GetPublicKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetPublicKeyResponse")
    public String getPublicKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Unlike setExtensionCertificate, this declares only RuntimeFaultFaultMsg, although it also
    // takes an extension key.
    @WebMethod(operationName = "SetPublicKey", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetPublicKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetPublicKeyRequestType")
    @ResponseWrapper(localName = "SetPublicKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetPublicKeyResponse")
    public void setPublicKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey,
        @WebParam(name = "publicKey", targetNamespace = "urn:internalvim25")
        String publicKey)
        throws RuntimeFaultFaultMsg
    ;

    // This is the only operation here that declares NoClientCertificateFaultMsg, and it also
    // declares NotFoundFaultMsg. Callers need a separate catch for each besides the runtime fault.
    @WebMethod(operationName = "SetExtensionCertificate", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetExtensionCertificate", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetExtensionCertificateRequestType")
    @ResponseWrapper(localName = "SetExtensionCertificateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetExtensionCertificateResponse")
    public void setExtensionCertificate(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "extensionKey", targetNamespace = "urn:internalvim25")
        String extensionKey,
        @WebParam(name = "certificatePem", targetNamespace = "urn:internalvim25")
        String certificatePem)
        throws NoClientCertificateFaultMsg,
        NotFoundFaultMsg,
        RuntimeFaultFaultMsg
    ;

    // Data is sent as a list of KeyValue entries, one repeated "data" element each.
    @WebMethod(operationName = "UpdateExtensionData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateExtensionData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateExtensionDataRequestType")
    @ResponseWrapper(localName = "UpdateExtensionDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateExtensionDataResponse")
    public void updateExtensionData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "data", targetNamespace = "urn:internalvim25")
        List<KeyValue> data)
        throws RuntimeFaultFaultMsg
    ;

    // Keys are sent as repeated "keys" elements. The result comes back as KeyValue entries.
    @WebMethod(operationName = "QueryExtensionData", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryExtensionData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataRequestType")
    @ResponseWrapper(localName = "QueryExtensionDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataResponse")
    public List<KeyValue> queryExtensionData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<String> keys)
        throws RuntimeFaultFaultMsg
    ;

    // Takes only _this and returns the keys as a list of strings.
    @WebMethod(operationName = "QueryExtensionDataKeys", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryExtensionDataKeys", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataKeysRequestType")
    @ResponseWrapper(localName = "QueryExtensionDataKeysResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryExtensionDataKeysResponse")
    public List<String> queryExtensionDataKeys(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    // Uses the same repeated "keys" element shape as queryExtensionData.
    @WebMethod(operationName = "ClearExtensionData", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearExtensionData", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearExtensionDataRequestType")
    @ResponseWrapper(localName = "ClearExtensionDataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearExtensionDataResponse")
    public void clearExtensionData(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keys", targetNamespace = "urn:internalvim25")
        List<String> keys)
        throws RuntimeFaultFaultMsg
    ;

}
