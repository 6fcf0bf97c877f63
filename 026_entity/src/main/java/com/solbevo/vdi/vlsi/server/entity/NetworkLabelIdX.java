/*
 * Identifies a network label by its internal id and owning vCenter. The vCenter's internal id is
 * the sole type hierarchy entry, which parseEntityTypeHierarchy turns back into a
 * VirtualCenterIdX.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkLabelId;

import java.util.Arrays;
import java.util.List;

public class NetworkLabelIdX extends LocalEntityIdX implements NetworkLabelId {
   private static final long serialVersionUID = 1L;

   public NetworkLabelIdX(VirtualCenterIdX virtualCenterId, String internalId) {
      super(Arrays.asList(new String[] { virtualCenterId.getInternalId() }), internalId);
      this.virtualCenterId = virtualCenterId;
   }

   public NetworkLabelIdX(NetworkLabelId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   @Override
   protected String getEntityType() {
      return "NetworkLabel";
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   /**
    * Set by the two-argument constructor or by parseEntityTypeHierarchy; the copy constructor does
    * not set it itself.
    */
   private VirtualCenterIdX virtualCenterId;
}
