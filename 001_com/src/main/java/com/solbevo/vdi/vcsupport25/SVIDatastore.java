package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.adamwrapper.objects.SVIDataStoreSpec;

/**
 * A datastore a pool of linked or instant clones places its disks on, by its path (the compute
 * resource's inventory path and the datastore's name, e.g. "/dc1/host/cluster1/ds1").
 */
public class SVIDatastore {

   /** Which disks of the clones go on the datastore. */
   public enum DiskType {
      OS, Data, Both
   }

   private final String path;
   private final DiskType diskType;

   /**
    * A datastore from its pool attribute; the attribute names no disk type, so it holds both kinds.
    */
   public SVIDatastore(SVIDataStoreSpec spec) {
      this(spec.getDatastorePath().trim(), DiskType.Both);
   }

   public SVIDatastore(String path, DiskType diskType) {
      this.path = path;
      this.diskType = diskType;
   }

   public String getPath() {
      return path;
   }

   public DiskType getDiskType() {
      return diskType;
   }

   @Override
   public String toString() {
      return path + " (" + diskType + ")";
   }
}
