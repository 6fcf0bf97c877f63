package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

/**
 * Id of a virtual center registered on this cluster; the vCenter-side ids (datacenters,
 * datastores, machines, ...) carry its internal id first in their hierarchy.
 */
public class VirtualCenterIdX extends LocalEntityIdX implements VirtualCenterId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "VirtualCenter";
   }

   public VirtualCenterIdX(String internalId) {
      super(internalId);
   }

   public VirtualCenterIdX(VirtualCenterId id) {
      super(id);
   }
}
