/*
 * Identifies a datacenter by its path inside one virtual center. The virtual center's internal id
 * is the only hierarchy item, and the path is the internal id.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;

import java.util.Arrays;
import java.util.List;

/**
 * Datacenter Path based identification.
 */
public class DatacenterIdX extends LocalEntityIdX implements DatacenterId {

   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;


   protected String getEntityType() {
      return "Datacenter";
   }

   public DatacenterIdX(VirtualCenterIdX virtualCenterId, String datacenterPath) {
         super(Arrays.asList(virtualCenterId.getInternalId()), datacenterPath);
         this.virtualCenterId = virtualCenterId;
   }

   public DatacenterIdX(DatacenterId id) {
      super(id);
   }

   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Exactly one item must sit between the type and the path. Any other count is rejected as
      // malformed, and a parsed id's virtual center is rebuilt from that item.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }
}
