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

/**
 * This is a JAX-WS service endpoint interface. Each operation name, element name, namespace and
 * wrapper class below is matched against the messages on the wire, not against the Java names.
 * Java method and parameter names can be renamed freely. Any string inside an annotation is part
 * of the contract with the remote endpoint.
 */
@WebService(
	targetNamespace = "urn:internalvim25",
	name = "InternalVimPortType"
)
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {

	/**
	 * Creates a NAS datastore on the host.
	 * 
	 * @param managedObjectReference managed object type
	 * @param spec Specification for the NAS volume mount.
	 * @return Representation of the created datastore.
	 * 
	 * @throws DuplicateNameFaultMsg
	 * @throws AlreadyExistsFaultMsg
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "CreateNasDatastore", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateNasDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNasDatastoreRequestType")
    @ResponseWrapper(localName = "CreateNasDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateNasDatastoreResponse")
    public ManagedObjectReference createNasDatastore(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference managedObjectReference,
		@WebParam(name = "spec", targetNamespace = "urn:internalvim25") HostNasVolumeSpec spec
    ) throws DuplicateNameFaultMsg, AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    /**
     * Creates a local datastore.
     * 
	 * @param _this
	 *            managed object type
	 * @param name
	 *            name of the datastore to be created
	 * @param path
	 *            path of the local disk on which the datastore is created
	 * 
	 * @return Representation of the created datastore.
	 * @throws DuplicateNameFaultMsg
	 * @throws FileNotFoundFaultMsg
	 * @throws HostConfigFaultFaultMsg
	 * @throws InvalidNameFaultMsg
	 * @throws RuntimeFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "CreateLocalDatastore", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateLocalDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateLocalDatastoreRequestType")
    @ResponseWrapper(localName = "CreateLocalDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateLocalDatastoreResponse")
    public ManagedObjectReference createLocalDatastore(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "name", targetNamespace = "urn:internalvim25") String name,
		@WebParam(name = "path", targetNamespace = "urn:internalvim25") String path
    ) throws DuplicateNameFaultMsg, FileNotFoundFaultMsg, HostConfigFaultFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Updates a Virtual volume datastore with the given specification.
	 * 
	 * @param _this
	 *            Datastore System managed object
	 * @param spec
	 *            Virtual volume datastore specification
	 * @throws HostConfigFaultFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "UpdateVvolDatastoreInternal", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "UpdateVvolDatastoreInternal", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVvolDatastoreInternalRequestType")
	@ResponseWrapper(localName = "UpdateVvolDatastoreInternalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVvolDatastoreInternalResponse")
	public void updateVvolDatastoreInternal(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "spec", targetNamespace = "urn:internalvim25") VvolDatastoreSpec spec
	) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;
	
	/**
	 * Creates a Virtual volume datastore with the given specification.
	 * 
	 * @param vvolDatastoreManagedObj
	 *            Datastore System managed object
	 * @param vvolDatastoreSpec
	 *            Specification for creating the Virtual volume datastore.
	 * @return Representation of the created datastore.
	 * @throws DuplicateNameFaultMsg
	 * @throws FileNotFoundFaultMsg
	 * @throws HostConfigFaultFaultMsg
	 * @throws InvalidNameFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "CreateVvolDatastoreInternal", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "CreateVvolDatastoreInternal", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreInternalRequestType")
	@ResponseWrapper(localName = "CreateVvolDatastoreInternalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreInternalResponse")
	public ManagedObjectReference createVvolDatastoreInternal(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference vvolDatastoreManagedObj,
		@WebParam(name = "spec", targetNamespace = "urn:internalvim25") VvolDatastoreSpec vvolDatastoreSpec
	) throws DuplicateNameFaultMsg, FileNotFoundFaultMsg, HostConfigFaultFaultMsg, InvalidNameFaultMsg,
			RuntimeFaultFaultMsg;

	/**
	 * Creates a Virtual volume datastore. A HostDatastoreSystemVvolDatastoreSpec
	 * is expected to be passed to this API.
	 * 
	 * @param vvolDatastoreManagedObj
	 *            Datastore System managed object
	 * @param vvolDatastoreSpec
	 *            Specification for creating the Virtual volume datastore.
	 * 
	 * @return Representation of the created datastore.
	 * @throws DuplicateNameFaultMsg
	 * @throws HostConfigFaultFaultMsg
	 * @throws InvalidNameFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "CreateVvolDatastore", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "CreateVvolDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreRequestType")
	@ResponseWrapper(localName = "CreateVvolDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVvolDatastoreResponse")
	public ManagedObjectReference createVvolDatastore(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference vvolDatastoreManagedObj,
		@WebParam(name = "spec", targetNamespace = "urn:internalvim25") HostDatastoreSystemVvolDatastoreSpec vvolDatastoreSpec
	) throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, InvalidNameFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Removes a datastore from the host.
	 * 
	 * @param datastoreSystemObject
	 *            datastoreSystem managed object.
	 * @param datastoreObject
	 *            representation of the datastore to be removed.
	 * @throws HostConfigFaultFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws ResourceInUseFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "RemoveDatastore", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "RemoveDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDatastoreRequestType")
	@ResponseWrapper(localName = "RemoveDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDatastoreResponse")
	public void removeDatastore(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference datastoreSystemObject,
		@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") ManagedObjectReference datastoreObject
	) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Removes the given datastores from the host as a task.
	 * 
	 * @param _this
	 *            Datastore System managed object.
	 * @param datastore
	 *            Representations of the datastores to be removed.
	 * @return Task for the removal of the datastores.
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "RemoveDatastoreEx_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "RemoveDatastoreEx_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDatastoreExRequestType")
	@ResponseWrapper(localName = "RemoveDatastoreEx_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveDatastoreExTaskResponse")
	public ManagedObjectReference removeDatastoreExTask(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") List<ManagedObjectReference> datastore
	) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Configures the datastore principal on the host.
	 * 
	 * @param _this
	 *            Managed object type
	 * @param userName
	 *            user name of the datastore principal
	 * @param password
	 *            password for the above user
	 * @throws HostConfigFaultFaultMsg
	 * @throws InvalidStateFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebMethod(operationName = "ConfigureDatastorePrincipal", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ConfigureDatastorePrincipal", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastorePrincipalRequestType")
    @ResponseWrapper(localName = "ConfigureDatastorePrincipalResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureDatastorePrincipalResponse")
    public void configureDatastorePrincipal(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "userName", targetNamespace = "urn:internalvim25") String userName,
		@WebParam(name = "password", targetNamespace = "urn:internalvim25") String password
	) throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Returns the list of unresolved VMFS volumes.
	 * 
	 * @param _this
	 *            datastore system mo ref
	 * @return physical information for each unresolved volume.
	 * 
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "QueryUnresolvedVmfsVolumes", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryUnresolvedVmfsVolumes", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnresolvedVmfsVolumesRequestType")
    @ResponseWrapper(localName = "QueryUnresolvedVmfsVolumesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryUnresolvedVmfsVolumesResponse")
    public List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolumes(
    	@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this
    ) throws RuntimeFaultFaultMsg;

	/**
	 * Resignatures the specified unresolved VMFS volume as a task.
	 * 
	 * @param _this
	 *            datastore system mo ref
	 * @param resolutionSpec
	 *            specification of the volume to resignature
	 * @return Task for the resignature operation.
	 * 
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 * @throws VmfsAmbiguousMountFaultMsg
	 */
	@WebMethod(operationName = "ResignatureUnresolvedVmfsVolume_Task", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "ResignatureUnresolvedVmfsVolume_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResignatureUnresolvedVmfsVolumeRequestType")
	@ResponseWrapper(localName = "ResignatureUnresolvedVmfsVolume_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResignatureUnresolvedVmfsVolumeTaskResponse")
	public ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(
			@WebParam(name = "_this", targetNamespace = "urn:internalvim25")
			ManagedObjectReference _this,
			@WebParam(name = "resolutionSpec", targetNamespace = "urn:internalvim25")
			HostUnresolvedVmfsResignatureSpec resolutionSpec)
			throws HostConfigFaultFaultMsg,
				RuntimeFaultFaultMsg,
				VmfsAmbiguousMountFaultMsg;

	/**
	 * Notifies about an event on the given datastores.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DatastoreSystem.
	 * @param eventType
	 *            the eventType of the event.
	 * @param datastore
	 *            List of datastores concerned.
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "NotifyDatastore", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "NotifyDatastore", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyDatastoreRequestType")
	@ResponseWrapper(localName = "NotifyDatastoreResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.NotifyDatastoreResponse")
	public void notifyDatastore(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "eventType", targetNamespace = "urn:internalvim25") String eventType,
		@WebParam(name = "datastore", targetNamespace = "urn:internalvim25") List<ManagedObjectReference> datastore
	) throws RuntimeFaultFaultMsg;

	/**
	 * Checks the accessibility of the files of the given virtual machines.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DatastoreSystem.
	 * @param vmIds
	 *            Ids of the virtual machines.
	 * @return list of HostDatastoreSystemVmFileAccessibilityResult
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "CheckVmFileAccessibility", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "CheckVmFileAccessibility", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckVmFileAccessibilityRequestType")
	@ResponseWrapper(localName = "CheckVmFileAccessibilityResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckVmFileAccessibilityResponse")
	public List<HostDatastoreSystemVmFileAccessibilityResult> checkVmFileAccessibility(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "vmIds", targetNamespace = "urn:internalvim25") List<String> vmIds)
		throws RuntimeFaultFaultMsg;

	/**
	 * Updates the DateTime configuration on the host system.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DateTimeSystem.
	 * @param config
	 *            HostDateTimeConfig specifies time configurations on a host
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "UpdateDateTimeConfig", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "UpdateDateTimeConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDateTimeConfigRequestType")
	@ResponseWrapper(localName = "UpdateDateTimeConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDateTimeConfigResponse")
	public void updateDateTimeConfig(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "config", targetNamespace = "urn:internalvim25") HostDateTimeConfig config
	) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Retrieves the available timezones for the host.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DateTimeSystem.
	 * @return list of HostDateTimeSystemTimeZone
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "QueryAvailableTimeZones", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "QueryAvailableTimeZones", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableTimeZonesRequestType")
	@ResponseWrapper(localName = "QueryAvailableTimeZonesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailableTimeZonesResponse")
	public List<HostDateTimeSystemTimeZone> queryAvailableTimeZones(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this
	) throws RuntimeFaultFaultMsg;

	/**
	 * Retrieves DateTime from the host system.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DateTimeSystem.
	 * @return xs:dateTime
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "QueryDateTime", action = "urn:internalvim25/7.0.2.0")
	@WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
	@RequestWrapper(localName = "QueryDateTime", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDateTimeRequestType")
	@ResponseWrapper(localName = "QueryDateTimeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryDateTimeResponse")
	public XMLGregorianCalendar queryDateTime(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
		throws RuntimeFaultFaultMsg;

	/**
	 * Updates the DateTime on the host system.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DateTimeSystem.
	 * @param dateTime
	 *            the new DateTime
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "UpdateDateTime", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "UpdateDateTime", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDateTimeRequestType")
	@ResponseWrapper(localName = "UpdateDateTimeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateDateTimeResponse")
	public void updateDateTime(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "dateTime", targetNamespace = "urn:internalvim25") XMLGregorianCalendar dateTime
	) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Refreshes the DateTime system of the host.
	 * 
	 * @param _this
	 *            Managed Object Reference to the DateTimeSystem.
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "RefreshDateTimeSystem", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "RefreshDateTimeSystem", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDateTimeSystemRequestType")
	@ResponseWrapper(localName = "RefreshDateTimeSystemResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshDateTimeSystemResponse")
	public void refreshDateTimeSystem(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this)
			throws RuntimeFaultFaultMsg;

	/**
	 * Returns the list of available diagnostic partitions.
	 * 
	 * @param _this
	 *            Node Object Reference
	 * @return List of available diagnostic partitions
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "QueryAvailablePartition", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryAvailablePartition", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailablePartitionRequestType")
    @ResponseWrapper(localName = "QueryAvailablePartitionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryAvailablePartitionResponse")
    public List<HostDiagnosticPartition> queryAvailablePartition(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this
	) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Sets the given partition as the active diagnostic partition.
	 * 
	 * @param _this
	 *            Node Object Reference
	 * @param partition
	 *            The new partition
	 * @throws HostConfigFaultFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "SelectActivePartition", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "SelectActivePartition", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectActivePartitionRequestType")
	@ResponseWrapper(localName = "SelectActivePartitionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SelectActivePartitionResponse")
	public void selectActivePartition(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "partition", targetNamespace = "urn:internalvim25") HostScsiDiskPartition partition
	) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Returns the list of possible create options given the storage and
	 * diagnostic type.
	 * 
	 * @param _this
	 *            Node Object Reference
	 * @param storageType
	 *            storage type
	 * @param diagnosticType
	 *            diagnostic type
	 * @return possible options
	 * @throws HostConfigFaultFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "QueryPartitionCreateOptions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryPartitionCreateOptions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPartitionCreateOptionsRequestType")
    @ResponseWrapper(localName = "QueryPartitionCreateOptionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPartitionCreateOptionsResponse")
    public List<HostDiagnosticPartitionCreateOption> queryPartitionCreateOptions(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "storageType", targetNamespace = "urn:internalvim25") String storageType,
		@WebParam(name = "diagnosticType", targetNamespace = "urn:internalvim25") String diagnosticType
	) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Returns the description of the diagnostic partition that would be
	 * created on the given disk.
	 * 
	 * @param _this
	 *            Node Object Reference
	 * @param diskUuid
	 *            The UUID of the disk
	 * @param diagnosticType
	 *            diagnostic type
	 * @return The layout that will be created given the device
	 * @throws HostConfigFaultFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "QueryPartitionCreateDesc", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "QueryPartitionCreateDesc", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPartitionCreateDescRequestType")
    @ResponseWrapper(localName = "QueryPartitionCreateDescResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryPartitionCreateDescResponse")
    public HostDiagnosticPartitionCreateDescription queryPartitionCreateDesc(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "diskUuid", targetNamespace = "urn:internalvim25") String diskUuid,
		@WebParam(name = "diagnosticType", targetNamespace = "urn:internalvim25") String diagnosticType
	) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Creates a diagnostic partition.
	 * 
	 * @param _this
	 *            Node Object Reference
	 * @param spec
	 *            Specify the layout of the partition
	 * @throws HostConfigFaultFaultMsg
	 * @throws NotFoundFaultMsg
	 * @throws RuntimeFaultFaultMsg
	 */
	@WebMethod(operationName = "CreateDiagnosticPartition", action = "urn:internalvim25/7.0.2.0")
	@RequestWrapper(localName = "CreateDiagnosticPartition", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiagnosticPartitionRequestType")
	@ResponseWrapper(localName = "CreateDiagnosticPartitionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateDiagnosticPartitionResponse")
	public void createDiagnosticPartition(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "spec", targetNamespace = "urn:internalvim25") HostDiagnosticPartitionCreateSpec spec
	) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Acquires a lease to access the disk contents of a VM.
	 * 
	 * @param _this
	 *            DiskManager node ref
	 * @param snapshot
	 *            snapshot node ref
	 * @param diskPath
	 *            path of the disk
	 * @return HostDiskManagerLeaseInfo
	 * @throws RuntimeFaultFaultMsg
	 * @throws LeaseFaultFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "AcquireLease", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AcquireLease", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseRequestType")
    @ResponseWrapper(localName = "AcquireLeaseResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseResponse")
    public HostDiskManagerLeaseInfo acquireLease(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "snapshot", targetNamespace = "urn:internalvim25") ManagedObjectReference snapshot,
		@WebParam(name = "diskPath", targetNamespace = "urn:internalvim25") String diskPath
	) throws LeaseFaultFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * Acquires a lease to access the disk contents of a VM, optionally
	 * read-only.
	 * 
	 * @param _this
	 *            DiskManager node ref
	 * @param snapshot
	 *            snapshot node ref
	 * @param diskPath
	 *            path of the disk
	 * @param readOnly
	 *            whether the disk is accessed read-only
	 * @return HostDiskManagerLeaseInfo
	 * @throws RuntimeFaultFaultMsg
	 * @throws LeaseFaultFaultMsg
	 * @throws InvalidDiskFormatFaultMsg
	 */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @WebMethod(operationName = "AcquireLeaseExt", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AcquireLeaseExt", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseExtRequestType")
    @ResponseWrapper(localName = "AcquireLeaseExtResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireLeaseExtResponse")
    public HostDiskManagerLeaseInfo acquireLeaseExt(
		@WebParam(name = "_this", targetNamespace = "urn:internalvim25") ManagedObjectReference _this,
		@WebParam(name = "snapshot", targetNamespace = "urn:internalvim25") ManagedObjectReference snapshot,
		@WebParam(name = "diskPath", targetNamespace = "urn:internalvim25") String diskPath,
		@WebParam(name = "readOnly", targetNamespace = "urn:internalvim25") boolean readOnly
    ) throws InvalidDiskFormatFaultMsg, LeaseFaultFaultMsg, RuntimeFaultFaultMsg;
	
}
