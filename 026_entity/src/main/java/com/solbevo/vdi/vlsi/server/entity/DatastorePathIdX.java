/*
 * Identifies a path on a datastore, where the datastore is named by its managed object id and
 * belongs to one virtual center. The virtual center's internal id and the moid go into the id
 * string as a two-item hierarchy, ahead of the path. Parsing an existing id restores both fields
 * from those two items.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId;

import java.util.Arrays;
import java.util.List;

/**
 * DatastorePath based identification. DatastorePath is a vmware path on the datastore
 * identified by its MOID.
 */
public class DatastorePathIdX extends LocalEntityIdX implements DatastorePathId {
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;
   private String datastoreMoid;

   protected String getEntityType() {
      return "DatastorePath";
   }

   public DatastorePathIdX(VirtualCenterIdX virtualCenterId, String datastoreMoid,
         String datastorePath) {
      super(Arrays.asList(virtualCenterId.getInternalId(), datastoreMoid), datastorePath);
      this.virtualCenterId = virtualCenterId;
      this.datastoreMoid = datastoreMoid;
   }

   public DatastorePathIdX(DatastorePathId id) {
      super(id);
   }

   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Item 0 is the virtual center and item 1 is the datastore moid, matching the order used
      // when the id is built.
      if (typeHierarchy.size() != 2) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
      datastoreMoid = typeHierarchy.get(1);
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public String getDatastorePath() {
      return getInternalId();
   }
}
