package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A resource pool of a virtual center; its owner is the compute resource (cluster or host) it
 * belongs to.
 */
public class CachedResourcePool extends CachedObject {

   private volatile String ownerMoid;

   public CachedResourcePool(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   public static CachedResourcePool get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedResourcePool.class, vcGuid, moid);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedResourcePool.class, vcGuid);
   }

   public String getOwnerMoid() {
      return ownerMoid;
   }

   public void setOwnerMoid(String ownerMoid) {
      this.ownerMoid = ownerMoid;
   }
}
