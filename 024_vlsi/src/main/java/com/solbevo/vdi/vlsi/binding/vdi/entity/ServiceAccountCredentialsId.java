/*
 * A distinct EntityId type with no members, annotated @data, given the @wsdlName
 * "ServiceAccountCredentialsId", and bound through @versionClass to version20.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version20;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version20.class)
@wsdlName("ServiceAccountCredentialsId")
@data
public interface ServiceAccountCredentialsId extends EntityId {
}
