/*
 * An EntityId subtype with an empty body written on one line, annotated @data, named "TaskId",
 * under version1.
 */
package com.solbevo.vdi.vlsi.binding.vdi.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass(version1.class)
@wsdlName("TaskId")
@data
public interface TaskId extends EntityId { }
