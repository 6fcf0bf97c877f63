/*
 * An EntityId subtype with no members of its own, carrying @data, the @wsdlName "ResourcePoolId",
 * and the @versionClass version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("ResourcePoolId")
@data
public interface ResourcePoolId extends EntityId {
}
