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
 * Web service port of the internal vim25 API.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory here makes the JAXB context built for this port also bind every type
    // the factory can create, including the request and response wrapper beans named below, so
    // they can be marshalled even though no method signature mentions them. The wrapper classes
    // are named by string in each className attribute, which the compiler does not check, so
    // renaming or moving one of them breaks the call only at runtime. Each localName and
    // operationName is the wire name, such as MoveVirtualDisk_Task, and it must stay as it is even
    // though the Java method is named moveVirtualDiskTask. Every operation here uses the
    // urn:internalvim25 namespace and the same action value, so a new method should copy both
    // exactly. The primitive parameters newCapacityKb and unlink always carry a value, zero or
    // false by default, while the Boolean flags such as force, eagerZero, copy and isLinkedClone
    // can also be passed as null.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Moves a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param sourceName The datastore path of the virtual disk to move, such as "[Storage1]WinNT/winNt.vmdk"
     * @param sourceDatacenter The source datacenter
     * @param destName The datastore path to move the virtual disk to, such as "[Storage2]WinNT/winNt.vmdk"
     * @param destDatacenter The target datacenter
     * @param force The force flag of the operation
     * @param profile The profiles for the virtual disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "MoveVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveVirtualDiskRequestType")
    @WebMethod(operationName = "MoveVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "MoveVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveVirtualDiskTaskResponse")
    public ManagedObjectReference moveVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sourceName", targetNamespace = "urn:internalvim25")
        String sourceName,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "destName", targetNamespace = "urn:internalvim25")
        String destName,
        @WebParam(name = "destDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destDatacenter,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force,
        @WebParam(name = "profile", targetNamespace = "urn:internalvim25")
        List<VirtualMachineProfileSpec> profile)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Copies a virtual disk into a new destination disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param sourceName The datastore path of the virtual disk to copy from, such as "[Storage1]WinNT/winNt.vmdk"
     * @param sourceDatacenter The source datacenter
     * @param destName The datastore path of the virtual disk to copy to, such as "[Storage2]WinNT/winNt.vmdk"
     * @param destDatacenter The datacenter into which the virtual disk will be copied
     * @param destSpec The destination disk spec
     * @param force The force flag of the operation
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDiskFormatFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CopyVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyVirtualDiskRequestType")
    @WebMethod(operationName = "CopyVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CopyVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CopyVirtualDiskTaskResponse")
    public ManagedObjectReference copyVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sourceName", targetNamespace = "urn:internalvim25")
        String sourceName,
        @WebParam(name = "sourceDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference sourceDatacenter,
        @WebParam(name = "destName", targetNamespace = "urn:internalvim25")
        String destName,
        @WebParam(name = "destDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference destDatacenter,
        @WebParam(name = "destSpec", targetNamespace = "urn:internalvim25")
        VirtualDiskSpec destSpec,
        @WebParam(name = "force", targetNamespace = "urn:internalvim25")
        Boolean force)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidDiskFormatFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Extends a virtual disk to a new capacity.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to extend, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @param newCapacityKb The new capacity in KB
     * @param eagerZero Whether the new space should be eager-zeroed
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExtendVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVirtualDiskRequestType")
    @WebMethod(operationName = "ExtendVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ExtendVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExtendVirtualDiskTaskResponse")
    public ManagedObjectReference extendVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "newCapacityKb", targetNamespace = "urn:internalvim25")
        long newCapacityKb,
        @WebParam(name = "eagerZero", targetNamespace = "urn:internalvim25")
        Boolean eagerZero)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries the fragmentation of a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The disk file name, for example [Storage1]WinNt/winNt.vmdk
     * @param datacenter The datacenter of the disk
     * @return The fragmentation value of the disk
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVirtualDiskFragmentation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskFragmentationRequestType")
    @WebMethod(operationName = "QueryVirtualDiskFragmentation", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryVirtualDiskFragmentationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskFragmentationResponse")
    public int queryVirtualDiskFragmentation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Defragments a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to defragment, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DefragmentVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DefragmentVirtualDiskRequestType")
    @WebMethod(operationName = "DefragmentVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "DefragmentVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DefragmentVirtualDiskTaskResponse")
    public ManagedObjectReference defragmentVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Shrinks a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to shrink, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @param copy The copy flag of the operation
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ShrinkVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShrinkVirtualDiskRequestType")
    @WebMethod(operationName = "ShrinkVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ShrinkVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ShrinkVirtualDiskTaskResponse")
    public ManagedObjectReference shrinkVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "copy", targetNamespace = "urn:internalvim25")
        Boolean copy)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Inflates a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to inflate, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InflateVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InflateVirtualDiskRequestType")
    @WebMethod(operationName = "InflateVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "InflateVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InflateVirtualDiskTaskResponse")
    public ManagedObjectReference inflateVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Eager-zeroes a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to transform, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "EagerZeroVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EagerZeroVirtualDiskRequestType")
    @WebMethod(operationName = "EagerZeroVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "EagerZeroVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EagerZeroVirtualDiskTaskResponse")
    public ManagedObjectReference eagerZeroVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Zero-fills a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to zero-fill, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ZeroFillVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ZeroFillVirtualDiskRequestType")
    @WebMethod(operationName = "ZeroFillVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ZeroFillVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ZeroFillVirtualDiskTaskResponse")
    public ManagedObjectReference zeroFillVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Optimizes an eager-zeroed virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to transform, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "OptimizeEagerZeroVirtualDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OptimizeEagerZeroVirtualDiskRequestType")
    @WebMethod(operationName = "OptimizeEagerZeroVirtualDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "OptimizeEagerZeroVirtualDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OptimizeEagerZeroVirtualDiskTaskResponse")
    public ManagedObjectReference optimizeEagerZeroVirtualDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Sets the virtual disk UUID.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @param uuid New uuid
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @RequestWrapper(localName = "SetVirtualDiskUuid", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetVirtualDiskUuidRequestType")
    @WebMethod(operationName = "SetVirtualDiskUuid", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "SetVirtualDiskUuidResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetVirtualDiskUuidResponse")
    public void setVirtualDiskUuid(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "uuid", targetNamespace = "urn:internalvim25")
        String uuid)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries the uuid of a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to query, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The disk uuid
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVirtualDiskUuid", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskUuidRequestType")
    @WebMethod(operationName = "QueryVirtualDiskUuid", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryVirtualDiskUuidResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskUuidResponse")
    public String queryVirtualDiskUuid(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Queries the geometry of a virtual disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The datastore path of the virtual disk to query, such as "[Storage1]WinNT/winNt.vmdk"
     * @param datacenter The datacenter of the disk
     * @return The disk geometry in CHS (cylinder/head/sector) format
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVirtualDiskGeometry", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskGeometryRequestType")
    @WebMethod(operationName = "QueryVirtualDiskGeometry", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "QueryVirtualDiskGeometryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVirtualDiskGeometryResponse")
    public HostDiskDimensionsChs queryVirtualDiskGeometry(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        String name,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Reparents disks.
     * 
     * @param _this The managed object the operation is invoked on
     * @param reparentSpec The reparent specs
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReparentDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReparentDisksRequestType")
    @WebMethod(operationName = "ReparentDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ReparentDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReparentDisksTaskResponse")
    public ManagedObjectReference reparentDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "reparentSpec", targetNamespace = "urn:internalvim25")
        List<VirtualDiskManagerReparentSpec> reparentSpec)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Creates a child disk of the specified parent disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param childName The name of the child disk
     * @param childDatacenter The child disk datacenter
     * @param parentName The name of the parent disk
     * @param parentDatacenter The parent disk datacenter
     * @param isLinkedClone Whether the child disk is a linked clone
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDiskFormatFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateChildDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildDiskRequestType")
    @WebMethod(operationName = "CreateChildDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "CreateChildDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateChildDiskTaskResponse")
    public ManagedObjectReference createChildDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "childName", targetNamespace = "urn:internalvim25")
        String childName,
        @WebParam(name = "childDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference childDatacenter,
        @WebParam(name = "parentName", targetNamespace = "urn:internalvim25")
        String parentName,
        @WebParam(name = "parentDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference parentDatacenter,
        @WebParam(name = "isLinkedClone", targetNamespace = "urn:internalvim25")
        Boolean isLinkedClone)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidDiskFormatFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Reverts a disk to its child disk.
     * 
     * @param _this The managed object the operation is invoked on
     * @param childName The name of the child disk
     * @param childDatacenter The child disk datacenter
     * @param parentName The name of the parent disk
     * @param parentDatacenter The parent disk datacenter
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDiskFormatFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RevertToChildDisk_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToChildDiskRequestType")
    @WebMethod(operationName = "RevertToChildDisk_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "RevertToChildDisk_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RevertToChildDiskTaskResponse")
    public ManagedObjectReference revertToChildDiskTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "childName", targetNamespace = "urn:internalvim25")
        String childName,
        @WebParam(name = "childDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference childDatacenter,
        @WebParam(name = "parentName", targetNamespace = "urn:internalvim25")
        String parentName,
        @WebParam(name = "parentDatacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference parentDatacenter)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidDiskFormatFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Consolidates disks.
     * 
     * @param _this The managed object the operation is invoked on
     * @param name The disk units to consolidate
     * @param unlink The unlink flag of the operation
     * @return The task of the operation
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDiskFormatFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileFaultFaultMsg
     */
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConsolidateDisks_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConsolidateDisksRequestType")
    @WebMethod(operationName = "ConsolidateDisks_Task", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ConsolidateDisks_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConsolidateDisksTaskResponse")
    public ManagedObjectReference consolidateDisksTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "name", targetNamespace = "urn:internalvim25")
        List<VirtualDiskManagerDiskUnit> name,
        @WebParam(name = "unlink", targetNamespace = "urn:internalvim25")
        boolean unlink)
        throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, InvalidDiskFormatFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Imports an unmanaged snapshot.
     * 
     * @param _this The managed object the operation is invoked on
     * @param vdisk The file name of a vdisk in the snapshot chain
     * @param datacenter The datacenter of the disk
     * @param vvolId The vvol id of the volume the snapshot belongs to
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws NotFoundFaultMsg
     */
    @RequestWrapper(localName = "ImportUnmanagedSnapshot", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportUnmanagedSnapshotRequestType")
    @WebMethod(operationName = "ImportUnmanagedSnapshot", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ImportUnmanagedSnapshotResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ImportUnmanagedSnapshotResponse")
    public void importUnmanagedSnapshot(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vdisk", targetNamespace = "urn:internalvim25")
        String vdisk,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter,
        @WebParam(name = "vvolId", targetNamespace = "urn:internalvim25")
        String vvolId)
        throws InvalidDatastoreFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Releases a managed snapshot.
     * 
     * @param _this The managed object the operation is invoked on
     * @param vdisk The file name of a vdisk in the snapshot chain
     * @param datacenter The datacenter of the disk
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidDatastoreFaultMsg
     * @throws FileNotFoundFaultMsg
     */
    @RequestWrapper(localName = "ReleaseManagedSnapshot", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseManagedSnapshotRequestType")
    @WebMethod(operationName = "ReleaseManagedSnapshot", action = "urn:internalvim25/7.0.2.0")
    @ResponseWrapper(localName = "ReleaseManagedSnapshotResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseManagedSnapshotResponse")
    public void releaseManagedSnapshot(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vdisk", targetNamespace = "urn:internalvim25")
        String vdisk,
        @WebParam(name = "datacenter", targetNamespace = "urn:internalvim25")
        ManagedObjectReference datacenter)
        throws FileNotFoundFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg
    ;

}
