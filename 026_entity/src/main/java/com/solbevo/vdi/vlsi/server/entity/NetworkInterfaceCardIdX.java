/*
 * Identifies a network interface card by its internal id together with the vCenter it belongs to.
 * The vCenter's internal id is stored as the only entry of the type hierarchy, and
 * parseEntityTypeHierarchy rebuilds the vCenter id from that entry.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;

import java.util.Arrays;
import java.util.List;

public class NetworkInterfaceCardIdX extends LocalEntityIdX implements NetworkInterfaceCardId {
   private static final long serialVersionUID = 1L;

   public NetworkInterfaceCardIdX(VirtualCenterIdX virtualCenterId, String internalId) {
      super(Arrays.asList(new String[] { virtualCenterId.getInternalId() }), internalId);
      this.virtualCenterId = virtualCenterId;
   }

   public NetworkInterfaceCardIdX(NetworkInterfaceCardId id) {
      super(id);
   }

   /**
    * A list of any size other than one is rejected, for example an empty list or [vc1, extra].
    */
   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   @Override
   protected String getEntityType() {
      return "NetworkInterfaceCard";
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   private VirtualCenterIdX virtualCenterId;
}
