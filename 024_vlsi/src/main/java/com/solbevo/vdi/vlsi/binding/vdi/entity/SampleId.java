/*
 * A member-less EntityId subtype tied to version21 and named "SampleId"; unlike most siblings here
 * it also carries @internal alongside @data.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version21;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version21.class)
@wsdlName("SampleId")
@internal
@data
public interface SampleId extends EntityId {
}
