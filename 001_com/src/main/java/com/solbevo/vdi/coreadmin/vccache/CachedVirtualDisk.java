package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A disk of a VM; its cache id is "&lt;vm moid&gt;-&lt;device key&gt;".
 */
public class CachedVirtualDisk extends CachedObject {

   private volatile int key;
   private volatile String fileName;

   public CachedVirtualDisk(String vcGuid, String id) {
      super(vcGuid, id);
   }

   public static CachedVirtualDisk get(String vcGuid, String id) throws NotInCacheException {
      return get(CachedVirtualDisk.class, vcGuid, id);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedVirtualDisk.class, vcGuid);
   }

   /**
    * @return the disk's device key within its VM
    */
   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   /**
    * @return the disk's file, e.g. "[ds1] vm1/vm1.vmdk"
    */
   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }
}
