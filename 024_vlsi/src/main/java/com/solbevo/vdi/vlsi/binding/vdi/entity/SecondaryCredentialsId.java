/*
 * Adds nothing to EntityId except a separate type identity, annotated @data with wire name
 * "SecondaryCredentialsId" and version class version12.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version12.class)
@wsdlName("SecondaryCredentialsId")
@data
public interface SecondaryCredentialsId extends EntityId {
}
