/*
 * Adds no methods to EntityId; the type is tagged @data with wire name "URLRedirectionId" and tied
 * to version4 through @versionClass.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version4;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version4.class)
@wsdlName("URLRedirectionId")
@data
public interface URLRedirectionId extends EntityId {
}
