/*
 * Identifies a datastore by its path within one virtual center. The id string is built from the
 * virtual center's internal id, as the sole hierarchy item, followed by the datastore path.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;

import java.util.Arrays;
import java.util.List;

/**
 * Datastore Path based identification.
 */
public class DatastoreIdX extends LocalEntityIdX implements DatastoreId {
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;

   protected String getEntityType() {
      return "Datastore";
   }

   public DatastoreIdX(VirtualCenterIdX virtualCenterId, String datastorePath) {
      // The virtual center is read before the field is set, so a null argument fails here with a
      // NullPointerException.
      super(Arrays.asList(virtualCenterId.getInternalId()), datastorePath);

      this.virtualCenterId = virtualCenterId;
   }

   public DatastoreIdX(DatastoreId id) {
      super(id);
   }

   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

}
