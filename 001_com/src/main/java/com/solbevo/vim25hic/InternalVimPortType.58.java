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
 * The InternalVimPortType web service interface. These operations retrieve,
 * update, create, extend, inflate, rename, register and delete virtual storage
 * objects, and handle their policies and state.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

	/**
	 * Returns the metadata of a vStorageObject.
	 */
	@WebMethod(operationName = "HostRetrieveVStorageObjectMetadata", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "HostRetrieveVStorageObjectMetadata", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectMetadataRequestType")
	@ResponseWrapper(localName = "HostRetrieveVStorageObjectMetadataResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectMetadataResponse")
	List<KeyValue> hostRetrieveVStorageObjectMetadata(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25") ID snapshotId,
			@WebParam(name = "prefix", targetNamespace = "urn:internalvim25") String prefix)
			throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Returns a value of the metadata of a vStorageObject.
	 */
	@WebMethod(operationName = "HostRetrieveVStorageObjectMetadataValue", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "HostRetrieveVStorageObjectMetadataValue", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectMetadataValueRequestType")
	@ResponseWrapper(localName = "HostRetrieveVStorageObjectMetadataValueResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageObjectMetadataValueResponse")
	String hostRetrieveVStorageObjectMetadataValue(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "snapshotId", targetNamespace = "urn:internalvim25") ID snapshotId,
			@WebParam(name = "key", targetNamespace = "urn:internalvim25") String key)
			throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, KeyNotFoundFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg;

	/**
	 * Queries virtual storage object runtime info.
	 */
	@WebMethod(operationName = "HostQueryRuntimeInfo_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "HostQueryRuntimeInfo_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostQueryRuntimeInfoRequestType")
	@ResponseWrapper(localName = "HostQueryRuntimeInfo_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostQueryRuntimeInfoTaskResponse")
	ManagedObjectReference hostQueryRuntimeInfoTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "querySpec", targetNamespace = "urn:internalvim25") VStorageObjectRuntimeInfoQuerySpec querySpec)
			throws InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Deletes a virtual storage object.
	 */
	@WebMethod(operationName = "HostDeleteVStorageObjectEx_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "HostDeleteVStorageObjectEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteVStorageObjectExRequestType")
	@ResponseWrapper(localName = "HostDeleteVStorageObjectEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDeleteVStorageObjectExTaskResponse")
	ManagedObjectReference hostDeleteVStorageObjectExTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

	/**
	 * Updates vStorageObject metadata
	 */
	@WebMethod(operationName = "HostUpdateVStorageObjectMetadataEx_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "HostUpdateVStorageObjectMetadataEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectMetadataExRequestType")
	@ResponseWrapper(localName = "HostUpdateVStorageObjectMetadataEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectMetadataExTaskResponse")
	ManagedObjectReference hostUpdateVStorageObjectMetadataExTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "metadata", targetNamespace = "urn:internalvim25") List<KeyValue> metadata,
			@WebParam(name = "deleteKeys", targetNamespace = "urn:internalvim25") List<String> deleteKeys)
			throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Queries catalog changes described by the given change spec.
	 */
	@WebMethod(operationName = "VcenterQueryCatalogChange_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "VcenterQueryCatalogChange_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VcenterQueryCatalogChangeRequestType")
	@ResponseWrapper(localName = "VcenterQueryCatalogChange_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VcenterQueryCatalogChangeTaskResponse")
	ManagedObjectReference vcenterQueryCatalogChangeTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "catalogChangeSpec", targetNamespace = "urn:internalvim25") VslmCatalogChangeSpec catalogChangeSpec)
			throws InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Determines whether vCenter is supported by the host for the given
	 * datastore.
	 */
	@WebMethod(operationName = "VcenterSupportedByHost", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "VcenterSupportedByHost", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VcenterSupportedByHostRequestType")
	@ResponseWrapper(localName = "VcenterSupportedByHostResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.VcenterSupportedByHostResponse")
	boolean vcenterSupportedByHost(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws InaccessibleDatastoreFaultMsg, InvalidDatastoreFaultMsg, NotSupportedFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Creates a new virtual disk with given properties.
	 */
	@WebMethod(operationName = "CreateDisk_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "CreateDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiskRequestType")
	@ResponseWrapper(localName = "CreateDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiskTaskResponse")
	ManagedObjectReference createDiskTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "spec", targetNamespace = "urn:internalvim25") VslmCreateSpec spec)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Registers a virtual disk.
	 */
	@WebMethod(operationName = "RegisterDisk", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "RegisterDisk", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterDiskRequestType")
	@ResponseWrapper(localName = "RegisterDiskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterDiskResponse")
	VStorageObject registerDisk(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "path", targetNamespace = "urn:internalvim25") String path,
			@WebParam(name = "name", targetNamespace = "urn:internalvim25") String name)
			throws AlreadyExistsFaultMsg, FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Extends the size of the virtual storage object.
	 */
	@WebMethod(operationName = "ExtendDisk_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "ExtendDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendDiskRequestType")
	@ResponseWrapper(localName = "ExtendDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendDiskTaskResponse")
	ManagedObjectReference extendDiskTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "newCapacityInMB", targetNamespace = "urn:internalvim25") long newCapacityInMB)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

	/**
	 * Inflates a virtual disk.
	 */
	@WebMethod(operationName = "InflateDisk_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "InflateDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InflateDiskRequestType")
	@ResponseWrapper(localName = "InflateDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InflateDiskTaskResponse")
	ManagedObjectReference inflateDiskTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

	/**
	 * Renames a virtual storage object.
	 */
	@WebMethod(operationName = "RenameVStorageObject", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "RenameVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameVStorageObjectRequestType")
	@ResponseWrapper(localName = "RenameVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RenameVStorageObjectResponse")
	void renameVStorageObject(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "name", targetNamespace = "urn:internalvim25") String name)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Designates policies for specified profile for a virtual storage object.
	 */
	@WebMethod(operationName = "UpdateVStorageObjectPolicy_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "UpdateVStorageObjectPolicy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageObjectPolicyRequestType")
	@ResponseWrapper(localName = "UpdateVStorageObjectPolicy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageObjectPolicyTaskResponse")
	ManagedObjectReference updateVStorageObjectPolicyTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "profile", targetNamespace = "urn:internalvim25") List<VirtualMachineProfileSpec> profile)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg,
			TaskInProgressFaultMsg;

	/**
	 * Updates the policies and disk crypto settings of a virtual storage
	 * object.
	 */
	@WebMethod(operationName = "UpdateVStorageObjectCrypto_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "UpdateVStorageObjectCrypto_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageObjectCryptoRequestType")
	@ResponseWrapper(localName = "UpdateVStorageObjectCrypto_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageObjectCryptoTaskResponse")
	ManagedObjectReference updateVStorageObjectCryptoTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore,
			@WebParam(name = "profile", targetNamespace = "urn:internalvim25") List<VirtualMachineProfileSpec> profile,
			@WebParam(name = "disksCrypto", targetNamespace = "urn:internalvim25") DiskCryptoSpec disksCrypto)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg,
			TaskInProgressFaultMsg;

	/**
	 * Updates virtual storage object infrastructure policy associated with a
	 * datastore.
	 */
	@WebMethod(operationName = "UpdateVStorageInfrastructureObjectPolicy_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "UpdateVStorageInfrastructureObjectPolicy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageInfrastructureObjectPolicyRequestType")
	@ResponseWrapper(localName = "UpdateVStorageInfrastructureObjectPolicy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVStorageInfrastructureObjectPolicyTaskResponse")
	ManagedObjectReference updateVStorageInfrastructureObjectPolicyTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "spec", targetNamespace = "urn:internalvim25") VslmInfrastructureObjectPolicySpec spec)
			throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg,
			TaskInProgressFaultMsg;

	/**
	 * Retrieves virtual storage object infrastructure policy associated with a
	 * datastore.
	 */
	@WebMethod(operationName = "RetrieveVStorageInfrastructureObjectPolicy", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "RetrieveVStorageInfrastructureObjectPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageInfrastructureObjectPolicyRequestType")
	@ResponseWrapper(localName = "RetrieveVStorageInfrastructureObjectPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageInfrastructureObjectPolicyResponse")
	List<VslmInfrastructureObjectPolicy> retrieveVStorageInfrastructureObjectPolicy(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Deletes a virtual storage object.
	 */
	@WebMethod(operationName = "DeleteVStorageObject_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "DeleteVStorageObject_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVStorageObjectRequestType")
	@ResponseWrapper(localName = "DeleteVStorageObject_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVStorageObjectTaskResponse")
	ManagedObjectReference deleteVStorageObjectTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

	/**
	 * Retrieves a virtual storage object.
	 */
	@WebMethod(operationName = "RetrieveVStorageObject", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "RetrieveVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectRequestType")
	@ResponseWrapper(localName = "RetrieveVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectResponse")
	VStorageObject retrieveVStorageObject(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Retrieves the state of a virtual storage object.
	 */
	@WebMethod(operationName = "RetrieveVStorageObjectState", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "RetrieveVStorageObjectState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectStateRequestType")
	@ResponseWrapper(localName = "RetrieveVStorageObjectStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveVStorageObjectStateResponse")
	VStorageObjectStateInfo retrieveVStorageObjectState(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference thisRef,
			@WebParam(name = "id", targetNamespace = "urn:internalvim25") ID id,
			@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastore)
			throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;
}
