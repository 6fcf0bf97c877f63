package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

/**
 * Folder entity id that exposes its ADAM folder id.
 **/
public interface FolderIdX extends EntityId {
   /**
    * Returns the ADAM folder id that this entity exposes.
    */
   String getAdamFolderId();
}
