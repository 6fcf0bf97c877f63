package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.version.version11;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.map;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Category folder.
 * 
 * <p> This interface provides the methods to interact with CategoryFolder.
 */
@managed
@fullyQualifiedVmodlName(value = "vdi.utils.CategoryFolder")
@wsdlName("CategoryFolder")
@versionClass(version11.class) 
public interface CategoryFolder extends ManagedObject {
  
    /**
     * Retrieves a list of all category folders.
     * 
     * <p> 
     * @param future receives the category folder names
     */
    @wsdlName("CategoryFolder_List")
    @map
    @versionClass(version11.class) 
    void list(
        @optional
        @map
        Future<String[]> future
        );

}
