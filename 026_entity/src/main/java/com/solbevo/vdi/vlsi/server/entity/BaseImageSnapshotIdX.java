/*
 * Identifies a snapshot of a base image VM by its internal id plus a four-part hierarchy: virtual
 * center internal id, VM path, VM moid and snapshot path. The constructor flattens the parent
 * BaseImageVmIdX into that list. parseEntityTypeHierarchy rebuilds the parent from the first three
 * entries, so both must keep the same order.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;

import java.util.Arrays;
import java.util.List;

public class BaseImageSnapshotIdX extends LocalEntityIdX implements BaseImageSnapshotId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "BaseImageSnapshot";
   }

   private BaseImageVmIdX baseImageVmId;

   private String snapshotPath;

   public BaseImageSnapshotIdX(BaseImageVmIdX baseImageVmId, String snapshotPath, String internalId) {
      super(
            Arrays.asList(
                  baseImageVmId.getVirtualCenterId().getInternalId(),
                  baseImageVmId.getVmPath(),
                  baseImageVmId.getVmMoid(),
                  snapshotPath
            ),
            internalId
      );
      this.baseImageVmId = baseImageVmId;
      this.snapshotPath = snapshotPath;
   }

   public BaseImageSnapshotIdX(BaseImageSnapshotId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 4) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      VirtualCenterIdX virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
      String vmPath = typeHierarchy.get(1);
      // The third entry is the VM moid, which becomes the rebuilt parent's internal id.
      String vmInternalId = typeHierarchy.get(2);
      baseImageVmId = new BaseImageVmIdX(virtualCenterId, vmPath, vmInternalId);
      snapshotPath = typeHierarchy.get(3);
   }

   /**
    * Delegates to the parent VM id rather than keeping its own copy of the virtual center.
    */
   public VirtualCenterIdX getVirtualCenterId() {
      return baseImageVmId.getVirtualCenterId();
   }

   public BaseImageVmIdX getBaseImageVmId() {
      return baseImageVmId;
   }

   public String getSnapshotPath() {
      return snapshotPath;
   }
}
