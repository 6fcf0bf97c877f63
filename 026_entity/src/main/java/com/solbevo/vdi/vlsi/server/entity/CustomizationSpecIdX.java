/*
 * Identifies a customization spec within one virtual center. The id string carries the virtual
 * center's internal id as its single hierarchy item, ahead of the spec's own internal id.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;

import java.util.Arrays;
import java.util.List;

public class CustomizationSpecIdX extends LocalEntityIdX implements CustomizationSpecId {

   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;

   protected String getEntityType() {
      return "CustomizationSpec";
   }

   public CustomizationSpecIdX(VirtualCenterIdX virtualCenterId, String internalId) {
      super(Arrays.asList(virtualCenterId.getInternalId()), internalId);
      this.virtualCenterId = virtualCenterId;
   }

   public CustomizationSpecIdX(CustomizationSpecId id) {
      super(id);
   }

   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      // When an id is parsed, this runs while the superclass constructor runs. The field has no
      // initializer, so the value set here is not overwritten afterwards.
      virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

}
