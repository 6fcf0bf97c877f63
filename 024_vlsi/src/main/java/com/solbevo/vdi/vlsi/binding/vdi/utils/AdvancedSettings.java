package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.map;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Provides access to advanced settings and to named operations on entities.
 */
@managed
@fullyQualifiedVmodlName(value = "vdi.utils.AdvancedSettings")
@wsdlName("AdvancedSettings")
@versionClass(version1.class) 
public interface AdvancedSettings extends ManagedObject {
  
    /**
     * Retrieve the values of the specified keys.
     * <p>Parameters: The id is optional.</p>
     */
    @wsdlName("AdvancedSettings_Get")
    @versionClass(version1.class) 
    @map
    void get(
        @versionClass(version1.class) 
        @optional
        @name("id")
        EntityId id,
        @versionClass(version1.class) 
        @map
        @name("keys")
        String[] keys,
        @map
        Future<MapEntry[]> future
        );
  
    /**
     * Sets the given keys to the given values. 
     * Parameters :	id - is optional.
     */
    @wsdlName("AdvancedSettings_Set")
    @versionClass(version1.class) 
    void set(
        @versionClass(version1.class) 
        @optional
        @name("id")
        EntityId id,
        @versionClass(version1.class) 
        @map
        @name("values")
        MapEntry[] values,
        Future<Void> future
        );
  
    /**
     * This method is used to perform a named operation with optional parameters.
     */
    @wsdlName("AdvancedSettings_Perform")
    @versionClass(version1.class) 
    void perform(
        @versionClass(version1.class) 
        @optional
        @name("id")
        EntityId id,
        @versionClass(version1.class) 
        @name("operationName")
        String operationName,
        @optional
        @versionClass(version1.class) 
        @map
        @name("parameters")
        MapEntry[] parameters,
        @optional
        Future<Object> future
        );

}
