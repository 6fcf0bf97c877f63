/*
 * Declares a managed object that exposes four read-only properties, each holding a reference to
 * another managed object, for image management calls. Every getter returns void and hands its
 * result back through the Future argument, so callers read a property by passing a Future and
 * waiting on it or listening to it. All four need only the System.Anonymous privilege and belong
 * to version15, and the object is published on the wire as ImageManagementUtils.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.version.version15;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * ImageManagement managed object.
 */
@fullyQualifiedVmodlName("vdi.utils.imagemanagement.ImageManagement")
@managed
@versionClass(version15.class)
@wsdlName("ImageManagementUtils")
public interface ImageManagement extends ManagedObject {

    /**
     * Reads the property named imageManagementStream; the resulting ImageManagementStream
     * reference lands in _returnval.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version15.class)
    @name("imageManagementStream")
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream")
    void getImageManagementStream(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream") Future<ManagedObjectReference> _returnval);

    /**
     * Reads imageManagementVersion; callers get an ImageManagementVersion reference in _returnval
     * and then call that object.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version15.class)
    @name("imageManagementVersion")
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion")
    void getImageManagementVersion(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion") Future<ManagedObjectReference> _returnval);

    /**
     * Reads the property named imageManagementTag, not the method name, and reports it through
     * _returnval.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version15.class)
    @name("imageManagementTag")
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream")
    void getImageManagementTag(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream") Future<ManagedObjectReference> _returnval);

    /**
     * Reads imageManagementAsset; as with the other getters, nothing is returned directly.
     */
    @readonly
    @privilege("System.Anonymous")
    @versionClass(version15.class)
    @name("imageManagementAsset")
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream")
    void getImageManagementAsset(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream") Future<ManagedObjectReference> _returnval);

}
