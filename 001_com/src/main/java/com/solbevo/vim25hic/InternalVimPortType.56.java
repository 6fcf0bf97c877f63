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
 * Service interface of the internal vim25 web service.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // Listing ObjectFactory here puts every type that factory registers into the JAXB context
    // built for this port, including subtypes that no method signature names directly; without it,
    // such subtypes in a request or response could not be marshalled or unmarshalled. The
    // @WebParam names, operation names, wrapper local names and the urn:internalvim25 namespace
    // must match what the server's service description expects, so renaming any of them changes
    // the message on the wire even when the Java still compiles. Every operation takes the managed
    // object it acts on as the "_this" parameter, passed here as thisRef. Operations whose names
    // end in _Task return a ManagedObjectReference rather than the result itself.
    ObjectFactory.class})
public interface InternalVimPortType {


    /**
     * Create a new Windows Registry Key inside a Windows Guest
     * 
     * @param keyName
     *     Name of the registry key to be created
     * @param vm
     *     The virtual machine for the key creation operation.
     * @param isVolatile
     *     if set to true, create volatile registry key, if set to false non
     *     volatile
     * @param auth
     *     The specification for the user who will perform this operation.
     * @param classType
     *     classType for the new key being created
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "CreateRegistryKeyInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CreateRegistryKeyInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateRegistryKeyInGuestRequestType")
    @ResponseWrapper(localName = "CreateRegistryKeyInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateRegistryKeyInGuestResponse")
    public void createRegistryKeyInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "keyName", targetNamespace = "urn:internalvim25")
        GuestRegKeyNameSpec keyName,
        @WebParam(name = "isVolatile", targetNamespace = "urn:internalvim25")
        boolean isVolatile,
        @WebParam(name = "classType", targetNamespace = "urn:internalvim25")
        String classType)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * List the registry keys inside a Windows Guest
     * 
     * @param keyName
     *     Name of the registry key to look under
     * @param vm
     *     The virtual machine to operate on.
     * @param auth
     *     The specification for the user who will perform this operation.
     * @param recursive
     *     true implies to list subkeys under this path recursively,
     *     otherwise no
     * @param matchPattern
     *     Pattern to match in the list of subkeys, if any
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @return
     *     returns a list containing information about the keys under this key
     */
    @WebMethod(operationName = "ListRegistryKeysInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListRegistryKeysInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListRegistryKeysInGuestRequestType")
    @ResponseWrapper(localName = "ListRegistryKeysInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListRegistryKeysInGuestResponse")
    public List<GuestRegKeyRecordSpec> listRegistryKeysInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "keyName", targetNamespace = "urn:internalvim25")
        GuestRegKeyNameSpec keyName,
        @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
        boolean recursive,
        @WebParam(name = "matchPattern", targetNamespace = "urn:internalvim25")
        String matchPattern)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Delete a registry key inside a Windows Guest
     * 
     * @param keyName
     *     Name of the registry key to be deleted
     * @param vm
     *     The virtual machine on which operations will be performed.
     * @param auth
     *     The specification for the user who will perform this operation.
     * @param recursive
     *     Set to true if the key being deleted has subkeys and this delete
     *     should do a recursive delete, false otherwise
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "DeleteRegistryKeyInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteRegistryKeyInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteRegistryKeyInGuestRequestType")
    @ResponseWrapper(localName = "DeleteRegistryKeyInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteRegistryKeyInGuestResponse")
    public void deleteRegistryKeyInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "keyName", targetNamespace = "urn:internalvim25")
        GuestRegKeyNameSpec keyName,
        @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
        boolean recursive)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Set a registry value inside a Windows Guest
     * 
     * @param value
     *     The registry value to be set
     * @param vm
     *     The virtual machine on which operations will be performed.
     * @param auth
     *     The specification for the user who will perform this operation.
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "SetRegistryValueInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetRegistryValueInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetRegistryValueInGuestRequestType")
    @ResponseWrapper(localName = "SetRegistryValueInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetRegistryValueInGuestResponse")
    public void setRegistryValueInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "value", targetNamespace = "urn:internalvim25")
        GuestRegValueSpec value)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * List values for a registry key inside Windows Guest
     * 
     * @param keyName
     *     Name of the registry key which needs to be queried for values
     * @param vm
     *     The virtual machine to perform the registry key values listing
     *     operation.
     * @param auth
     *     The specification for the user who will perform this operation.
     * @param expandStrings
     *     if true expand environment substitution strings in string values
     *     if false return unexpanded strings
     * @param matchPattern
     *     Pattern to match in the list of values under this key, if any
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     * @return
     *     returns a list containing information about the values under this
     *     key
     */
    @WebMethod(operationName = "ListRegistryValuesInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListRegistryValuesInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListRegistryValuesInGuestRequestType")
    @ResponseWrapper(localName = "ListRegistryValuesInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListRegistryValuesInGuestResponse")
    public List<GuestRegValueSpec> listRegistryValuesInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "keyName", targetNamespace = "urn:internalvim25")
        GuestRegKeyNameSpec keyName,
        @WebParam(name = "expandStrings", targetNamespace = "urn:internalvim25")
        boolean expandStrings,
        @WebParam(name = "matchPattern", targetNamespace = "urn:internalvim25")
        String matchPattern)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Delete a registry value inside a Windows Guest
     * 
     * @param valueName
     *     Name of the registry value to be deleted
     * @param vm
     *     The virtual machine which runs the guest OS on which the
     *     registry value will be deleted.
     * @param auth
     *     The specification for the user who will perform this operation.
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws GuestOperationsFaultFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "DeleteRegistryValueInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteRegistryValueInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteRegistryValueInGuestRequestType")
    @ResponseWrapper(localName = "DeleteRegistryValueInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteRegistryValueInGuestResponse")
    public void deleteRegistryValueInGuest(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
        GuestAuthentication auth,
        @WebParam(name = "valueName", targetNamespace = "urn:internalvim25")
        GuestRegValueNameSpec valueName)
        throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Query the changes of the object catalog matching catalogChangeSpec.
     * 
     * @param catalogChangeSpec
     *     Specification of the catalog changes to query.
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryCatalogChange_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryCatalogChange_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCatalogChangeRequestType")
    @ResponseWrapper(localName = "QueryCatalogChange_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCatalogChangeTaskResponse")
    public ManagedObjectReference queryCatalogChangeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "catalogChangeSpec", targetNamespace = "urn:internalvim25")
        VslmCatalogChangeSpec catalogChangeSpec)
        throws InvalidArgumentFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create an independent virtual disk on a datastore
     * 
     * @param spec
     *     A VslmCreateSpec containing the input parameters of the virtual
     *     disk to be created.
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HostCreateDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostCreateDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostCreateDiskRequestType")
    @ResponseWrapper(localName = "HostCreateDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostCreateDiskTaskResponse")
    public ManagedObjectReference hostCreateDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VslmCreateSpec spec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Encrypt a virtual disk.
     * 
     * @param disksCrypto
     *     Disk crypto specification for the encryption.
     * @param datastore
     *     Datastore on which the object specified by id resides.
     * @param id
     *     Unique id of the object that needs to be encrypted
     * @param profile
     *     Profile to be associated with the object being encrypted.
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HostEncryptDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostEncryptDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostEncryptDiskRequestType")
    @ResponseWrapper(localName = "HostEncryptDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostEncryptDiskTaskResponse")
    public ManagedObjectReference hostEncryptDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "disksCrypto", targetNamespace = "urn:internalvim25")
        DiskCryptoSpec disksCrypto,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Decrypt a virtual disk.
     * 
     * @param disksCrypto
     *     Disk crypto specification for the decryption.
     * @param datastore
     *     Datastore on which the object specified by id resides.
     * @param id
     *     Unique id of the object that needs to be decrypted
     * @param profile
     *     Profile to be associated with the object being decrypted.
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HostDecryptDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostDecryptDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDecryptDiskRequestType")
    @ResponseWrapper(localName = "HostDecryptDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostDecryptDiskTaskResponse")
    public ManagedObjectReference hostDecryptDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "disksCrypto", targetNamespace = "urn:internalvim25")
        DiskCryptoSpec disksCrypto,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Re-encrypt a virtual disk.
     * 
     * @param disksCrypto
     *     New disk crypto information.
     * @param datastore
     *     Datastore where the object specified by id resides.
     * @param id
     *     Unique id of the object that needs to be re-encrypted
     * @param profile
     *     The profile to be used.
     * @throws InvalidStateFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebMethod(operationName = "HostRecryptDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRecryptDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRecryptDiskRequestType")
    @ResponseWrapper(localName = "HostRecryptDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRecryptDiskTaskResponse")
    public ManagedObjectReference hostRecryptDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "disksCrypto", targetNamespace = "urn:internalvim25")
        DiskCryptoSpec disksCrypto,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Registers an existing virtual disk on the datastore.
     * 
     * @param path
     *     File path of the virtual disk to be registered
     * @param name
     *     Name under which the virtual disk entry is registered
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws AlreadyExistsFaultMsg
     */
    @WebMethod(operationName = "HostRegisterDisk", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRegisterDisk", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRegisterDiskRequestType")
    @ResponseWrapper(localName = "HostRegisterDiskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRegisterDiskResponse")
    public VStorageObject hostRegisterDisk(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "path", targetNamespace = "urn:internalvim25")
        String path,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws AlreadyExistsFaultMsg, FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Extend the capacity of the virtual disk
     * 
     * @param id
     *     Unique id of the virtual disk
     * @param newCapacityInMB
     *     New capacity(in MB) for the virtual disk
     * @param datastore
     *     Datastore on which virtual disk resides
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "HostExtendDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostExtendDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostExtendDiskRequestType")
    @ResponseWrapper(localName = "HostExtendDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostExtendDiskTaskResponse")
    public ManagedObjectReference hostExtendDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "newCapacityInMB", targetNamespace = "urn:internalvim25")
        long newCapacityInMB)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Inflate the virtual disk
     * 
     * @param id
     *     Unique id for the virtual disk
     * @param datastore
     *     Datastore on which virtual disk resides
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws TaskInProgressFaultMsg
     */
    @WebMethod(operationName = "HostInflateDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostInflateDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostInflateDiskRequestType")
    @ResponseWrapper(localName = "HostInflateDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostInflateDiskTaskResponse")
    public ManagedObjectReference hostInflateDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

    /**
     * Rename the vStorage object
     * 
     * @param name
     *     New name for the vStorage object
     * @param id
     *     Unique id of an existing vStorage object
     * @param datastore
     *     Datastore on which the object resides
     * @throws NotFoundFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws FileFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     */
    @WebMethod(operationName = "HostRenameVStorageObject", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "HostRenameVStorageObject", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRenameVStorageObjectRequestType")
    @ResponseWrapper(localName = "HostRenameVStorageObjectResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRenameVStorageObjectResponse")
    public void hostRenameVStorageObject(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update the policy of the vStorage object
     * 
     * @param id
     *     Unique id of a vStorage object.
     * @param datastore
     *     Datastore on which the object resides.
     * @param profile
     *     New profile for the object
     * @throws NotFoundFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostUpdateVStorageObjectPolicy_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostUpdateVStorageObjectPolicy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectPolicyRequestType")
    @ResponseWrapper(localName = "HostUpdateVStorageObjectPolicy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageObjectPolicyTaskResponse")
    public ManagedObjectReference hostUpdateVStorageObjectPolicyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "id", targetNamespace = "urn:internalvim25")
        ID id,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Update the policy of the vStorage infrastructure object
     * 
     * @param spec
     *     Infrastructure object policy specification.
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostUpdateVStorageInfrastructureObjectPolicy_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostUpdateVStorageInfrastructureObjectPolicy_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageInfrastructureObjectPolicyRequestType")
    @ResponseWrapper(localName = "HostUpdateVStorageInfrastructureObjectPolicy_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostUpdateVStorageInfrastructureObjectPolicyTaskResponse")
    public ManagedObjectReference hostUpdateVStorageInfrastructureObjectPolicyTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VslmInfrastructureObjectPolicySpec spec)
        throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve the policies of the vStorage infrastructure objects.
     * 
     * 
     * @param datastore
     *     Datastore on which the objects reside
     * @return
     *     returns A list of infrastructure objects' policies on the datastore.
     * @throws InvalidDatastoreFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "HostRetrieveVStorageInfrastructureObjectPolicy", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "HostRetrieveVStorageInfrastructureObjectPolicy", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageInfrastructureObjectPolicyRequestType")
    @ResponseWrapper(localName = "HostRetrieveVStorageInfrastructureObjectPolicyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.HostRetrieveVStorageInfrastructureObjectPolicyResponse")
    public List<VslmInfrastructureObjectPolicy> hostRetrieveVStorageInfrastructureObjectPolicy(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference thisRef,
        @WebParam(name = "datastore", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datastore)
        throws InvalidDatastoreFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

}
