/*
 * A bodiless EntityId subtype serving as its own id type, carrying @data, the name "VmTemplateId",
 * and version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("VmTemplateId")
@data
public interface VmTemplateId extends EntityId {
}
