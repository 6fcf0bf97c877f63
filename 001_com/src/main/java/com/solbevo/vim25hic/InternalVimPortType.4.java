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
@XmlSeeAlso({ com.solbevo.vim25hic.ObjectFactory.class })
public interface InternalVimPortType {
  // exactMatch is a boxed Boolean, so callers may pass null. The primitive boolean and int
  // parameters elsewhere always carry a value, so false or 0 is sent rather than omitted.
  @ResponseWrapper(localName = "GetEntitiesWithCustomFieldAndValueResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetEntitiesWithCustomFieldAndValueResponse")
  @RequestWrapper(localName = "GetEntitiesWithCustomFieldAndValue", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetEntitiesWithCustomFieldAndValueRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "GetEntitiesWithCustomFieldAndValue", action = "urn:internalvim25/7.0.2.0")
  List<ManagedObjectReference> getEntitiesWithCustomFieldAndValue(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name, @WebParam(targetNamespace = "urn:internalvim25", name = "value") String value, @WebParam(targetNamespace = "urn:internalvim25", name = "exactMatch") Boolean exactMatch) throws RuntimeFaultFaultMsg;

  // names is a list, and the result type is a list of CustomFieldDef rather than a single
  // definition.
  @ResponseWrapper(localName = "RetrieveCustomFieldsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveCustomFieldsResponse")
  @RequestWrapper(localName = "RetrieveCustomFields", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveCustomFieldsRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "RetrieveCustomFields", action = "urn:internalvim25/7.0.2.0")
  List<CustomFieldDef> retrieveCustomFields(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "names") List<String> names) throws RuntimeFaultFaultMsg;

  // This returns a primitive boolean, so there is no null result and no NotFound fault.
  @ResponseWrapper(localName = "DoesCustomizationSpecExistResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DoesCustomizationSpecExistResponse")
  @RequestWrapper(localName = "DoesCustomizationSpecExist", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DoesCustomizationSpecExistRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "DoesCustomizationSpecExist", action = "urn:internalvim25/7.0.2.0")
  boolean doesCustomizationSpecExist(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name) throws RuntimeFaultFaultMsg;

  // This throws NotFound for a missing name. The boolean existence check beside it declares no
  // such fault and can be used to test first.
  @ResponseWrapper(localName = "GetCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetCustomizationSpecResponse")
  @RequestWrapper(localName = "GetCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetCustomizationSpecRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "GetCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  CustomizationSpecItem getCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

  // Create declares AlreadyExists but not NotFound, while overwrite declares the reverse. Pick by
  // whether the name must already exist.
  @ResponseWrapper(localName = "CreateCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCustomizationSpecResponse")
  @RequestWrapper(localName = "CreateCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCustomizationSpecRequestType")
  @WebMethod(operationName = "CreateCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  void createCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "item") CustomizationSpecItem item) throws AlreadyExistsFaultMsg, CustomizationFaultFaultMsg, RuntimeFaultFaultMsg;

  // Only this mutating spec call declares ConcurrentAccess, so callers writing over an existing
  // item must handle it in addition to NotFound.
  @ResponseWrapper(localName = "OverwriteCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OverwriteCustomizationSpecResponse")
  @RequestWrapper(localName = "OverwriteCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OverwriteCustomizationSpecRequestType")
  @WebMethod(operationName = "OverwriteCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  void overwriteCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "item") CustomizationSpecItem item) throws ConcurrentAccessFaultMsg, CustomizationFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

  // This is void. NotFound is thrown when no spec has the given name.
  @ResponseWrapper(localName = "DeleteCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteCustomizationSpecResponse")
  @RequestWrapper(localName = "DeleteCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteCustomizationSpecRequestType")
  @WebMethod(operationName = "DeleteCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  void deleteCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name) throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

  // name and newName are both Strings, so swapping them still compiles. The first is the existing
  // spec and the second is the copy. AlreadyExists and NotFound can come from either side of the
  // pair.
  @ResponseWrapper(localName = "DuplicateCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DuplicateCustomizationSpecResponse")
  @RequestWrapper(localName = "DuplicateCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DuplicateCustomizationSpecRequestType")
  @WebMethod(operationName = "DuplicateCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  void duplicateCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name, @WebParam(targetNamespace = "urn:internalvim25", name = "newName") String newName) throws AlreadyExistsFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

  // This has the same argument order and faults as the duplicate call, and the two Strings can be
  // swapped without any compiler error.
  @ResponseWrapper(localName = "RenameCustomizationSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameCustomizationSpecResponse")
  @RequestWrapper(localName = "RenameCustomizationSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameCustomizationSpecRequestType")
  @WebMethod(operationName = "RenameCustomizationSpec", action = "urn:internalvim25/7.0.2.0")
  void renameCustomizationSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "name") String name, @WebParam(targetNamespace = "urn:internalvim25", name = "newName") String newName) throws AlreadyExistsFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

  // This declares RuntimeFault only and returns the serialized form as a plain String.
  @ResponseWrapper(localName = "CustomizationSpecItemToXmlResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CustomizationSpecItemToXmlResponse")
  @RequestWrapper(localName = "CustomizationSpecItemToXml", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CustomizationSpecItemToXmlRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "CustomizationSpecItemToXml", action = "urn:internalvim25/7.0.2.0")
  String customizationSpecItemToXml(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "item") CustomizationSpecItem item) throws RuntimeFaultFaultMsg;

  // Only the parsing direction declares CustomizationFault. The reverse conversion declares
  // RuntimeFault only.
  @ResponseWrapper(localName = "XmlToCustomizationSpecItemResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.XmlToCustomizationSpecItemResponse")
  @RequestWrapper(localName = "XmlToCustomizationSpecItem", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.XmlToCustomizationSpecItemRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "XmlToCustomizationSpecItem", action = "urn:internalvim25/7.0.2.0")
  CustomizationSpecItem xmlToCustomizationSpecItem(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "specItemXml") String specItemXml) throws CustomizationFaultFaultMsg, RuntimeFaultFaultMsg;

  // This is void, so the outcome is known only from whether CustomizationFault is thrown for the
  // given guestOs.
  @ResponseWrapper(localName = "CheckCustomizationResourcesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCustomizationResourcesResponse")
  @RequestWrapper(localName = "CheckCustomizationResources", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckCustomizationResourcesRequestType")
  @WebMethod(operationName = "CheckCustomizationResources", action = "urn:internalvim25/7.0.2.0")
  void checkCustomizationResources(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "guestOs") String guestOs) throws CustomizationFaultFaultMsg, RuntimeFaultFaultMsg;

  // Only RuntimeFault is declared, unlike the single-host queries. There is no checked exception
  // per host, so a caller handling one host's login or connect failure cannot rely on catching it
  // here.
  @ResponseWrapper(localName = "BatchQueryConnectInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchQueryConnectInfoResponse")
  @RequestWrapper(localName = "BatchQueryConnectInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.BatchQueryConnectInfoRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "BatchQueryConnectInfo", action = "urn:internalvim25/7.0.2.0")
  List<DatacenterBasicConnectInfo> batchQueryConnectInfo(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "hostSpecs") List<HostConnectSpec> hostSpecs) throws RuntimeFaultFaultMsg;

  // port is a primitive int and is always sent, including 0. Credentials and the thumbprint go as
  // separate String parameters in the request wrapper. InvalidLogin is a distinct checked fault
  // from HostConnectFault, so callers can catch them separately.
  @ResponseWrapper(localName = "QueryConnectionInfoResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionInfoResponse")
  @RequestWrapper(localName = "QueryConnectionInfo", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionInfoRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "QueryConnectionInfo", action = "urn:internalvim25/7.0.2.0")
  HostConnectInfo queryConnectionInfo(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "hostname") String hostname, @WebParam(targetNamespace = "urn:internalvim25", name = "port") int port, @WebParam(targetNamespace = "urn:internalvim25", name = "username") String username, @WebParam(targetNamespace = "urn:internalvim25", name = "password") String password, @WebParam(targetNamespace = "urn:internalvim25", name = "sslThumbprint") String sslThumbprint) throws HostConnectFaultFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

  // This declares the same faults as the separate-argument form but takes everything in one
  // HostConnectSpec.
  @ResponseWrapper(localName = "QueryConnectionInfoViaSpecResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionInfoViaSpecResponse")
  @RequestWrapper(localName = "QueryConnectionInfoViaSpec", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryConnectionInfoViaSpecRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @WebMethod(operationName = "QueryConnectionInfoViaSpec", action = "urn:internalvim25/7.0.2.0")
  HostConnectInfo queryConnectionInfoViaSpec(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "spec") HostConnectSpec spec) throws HostConnectFaultFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

  // The Java name drops the underscore that the operationName keeps. The method can be renamed
  // freely, but the wire name is fixed by operationName and the wrapper localNames. Only a
  // ManagedObjectReference comes back and no result type is declared, so any outcome has to be
  // read through that reference.
  @WebMethod(operationName = "PowerOnMultiVM_Task", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "PowerOnMultiVM_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnMultiVMRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "PowerOnMultiVM_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PowerOnMultiVMTaskResponse")
  ManagedObjectReference powerOnMultiVMTask(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "vm") List<ManagedObjectReference> vm, @WebParam(targetNamespace = "urn:internalvim25", name = "option") List<OptionValue> option) throws RuntimeFaultFaultMsg;

  // This method sets no operationName, so JAX-WS uses the Java method name as the wire operation
  // name. Renaming the method therefore changes the SOAP operation, and the wrapper localNames
  // here follow the same lower-case spelling.
  @WebMethod(action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "queryDatacenterConfigOptionDescriptor", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDatacenterConfigOptionDescriptorRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "queryDatacenterConfigOptionDescriptorResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDatacenterConfigOptionDescriptorResponse")
  List<VirtualMachineConfigOptionDescriptor> queryDatacenterConfigOptionDescriptor(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

  // modify is a primitive boolean, so false is always sent explicitly. The result is a
  // ManagedObjectReference rather than the applied configuration.
  @WebMethod(operationName = "ReconfigureDatacenter_Task", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "ReconfigureDatacenter_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDatacenterRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "ReconfigureDatacenter_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureDatacenterTaskResponse")
  ManagedObjectReference reconfigureDatacenterTask(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "spec") DatacenterConfigSpec spec, @WebParam(targetNamespace = "urn:internalvim25", name = "modify") boolean modify) throws RuntimeFaultFaultMsg;

  // InvalidArgument and InvalidState are separate checked faults here, and the result is one
  // PlaceMultiVmsResult for the whole spec.
  @WebMethod(operationName = "PlaceMultiVms", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "PlaceMultiVms", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PlaceMultiVmsRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "PlaceMultiVmsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PlaceMultiVmsResponse")
  PlaceMultiVmsResult placeMultiVms(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "placementSpec") PlaceMultiVmsSpec placementSpec) throws InvalidArgumentFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

  // This is void, so success is the absence of InvalidArgument or RuntimeFault.
  @ResponseWrapper(localName = "ConfigureFederationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureFederationResponse")
  @RequestWrapper(localName = "ConfigureFederation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureFederationRequestType")
  @WebMethod(operationName = "ConfigureFederation", action = "urn:internalvim25/7.0.2.0")
  void configureFederation(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "config") DatacenterFederationConfig config) throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg;

  // autoRun is always sent because it is a primitive. This declares InvalidArgument, unlike the
  // stop call.
  @WebMethod(operationName = "DatacenterRunXlb_Task", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "DatacenterRunXlb_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterRunXlbRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "DatacenterRunXlb_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterRunXlbTaskResponse")
  ManagedObjectReference datacenterRunXlbTask(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this, @WebParam(targetNamespace = "urn:internalvim25", name = "clusters") List<ManagedObjectReference> clusters, @WebParam(targetNamespace = "urn:internalvim25", name = "autoRun") boolean autoRun) throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg;

  // Of the three Xlb operations, this is the only one that declares InvalidState. It takes no
  // arguments beyond _this.
  @WebMethod(operationName = "DatacenterExecuteXlbRecommendations_Task", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "DatacenterExecuteXlbRecommendations_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterExecuteXlbRecommendationsRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "DatacenterExecuteXlbRecommendations_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterExecuteXlbRecommendationsTaskResponse")
  ManagedObjectReference datacenterExecuteXlbRecommendationsTask(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

  // Only RuntimeFault is declared, and the call takes nothing but _this.
  @WebMethod(operationName = "DatacenterStopXlb_Task", action = "urn:internalvim25/7.0.2.0")
  @RequestWrapper(localName = "DatacenterStopXlb_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterStopXlbRequestType")
  @WebResult(targetNamespace = "urn:internalvim25", name = "returnval")
  @ResponseWrapper(localName = "DatacenterStopXlb_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DatacenterStopXlbTaskResponse")
  ManagedObjectReference datacenterStopXlbTask(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

  // This is a void operation with no @WebResult, so the response wrapper carries nothing back.
  // Failures surface only as the declared faults.
  @ResponseWrapper(localName = "RefreshDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDatastoreResponse")
  @RequestWrapper(localName = "RefreshDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDatastoreRequestType")
  @WebMethod(operationName = "RefreshDatastore", action = "urn:internalvim25/7.0.2.0")
  void refreshDatastore(@WebParam(targetNamespace = "urn:internalvim25", name = "_this") ManagedObjectReference _this) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;
}
