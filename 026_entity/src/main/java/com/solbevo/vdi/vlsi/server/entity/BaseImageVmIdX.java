/*
 * Identifies a base image VM by its moid, used as the internal id, under a two-part hierarchy of
 * virtual center internal id and VM path. parseEntityTypeHierarchy reads the same two entries back
 * in that order.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;

import java.util.Arrays;
import java.util.List;

public class BaseImageVmIdX extends LocalEntityIdX implements BaseImageVmId {
 private static final long serialVersionUID = 1L;

 @Override
 protected String getEntityType() {
    return "BaseImageVm";
 }

 private VirtualCenterIdX virtualCenterId;

 private String vmPath;

 public BaseImageVmIdX(VirtualCenterIdX virtualCenterId, String vmPath, String vmMoid) {
    super(Arrays.asList(virtualCenterId.getInternalId(), vmPath), vmMoid);
    this.virtualCenterId = virtualCenterId;
    this.vmPath = vmPath;
 }

 public BaseImageVmIdX(BaseImageVmId id) {
    super(id);
 }

 @Override
 protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
    if (typeHierarchy.size() != 2) {
 	   throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
    }
    virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
    vmPath = typeHierarchy.get(1);
 }

 public VirtualCenterIdX getVirtualCenterId() {
    return virtualCenterId;
 }

 /**
  * The moid has no field of its own; it is the internal id passed to the superclass.
  */
 public String getVmMoid() {
    return getInternalId();
 }

 public String getVmPath() {
    return vmPath;
 }
}
