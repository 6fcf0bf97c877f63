package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A virtual center known to the cache; its moid is its guid. The cache task marks the first run
 * complete once it has read the whole inventory once.
 */
public class CachedVC extends CachedObject {

   private volatile Boolean firstRunComplete = Boolean.FALSE;

   public CachedVC(String vcGuid) {
      super(vcGuid, vcGuid);
   }

   public static CachedVC get(String vcGuid) throws NotInCacheException {
      return get(CachedVC.class, vcGuid, vcGuid);
   }

   /**
    * @return the guids of the virtual centers in the cache
    * @throws NotInCacheException when no virtual center is in the cache
    */
   public static List<String> getGuids() throws NotInCacheException {
      List<String> guids = getVcs(CachedVC.class);
      if (guids.isEmpty()) {
         throw new NotInCacheException("No VCs in cache");
      }
      return guids;
   }

   public Boolean isFirstRunComplete() {
      return firstRunComplete;
   }

   public void setFirstRunComplete(Boolean firstRunComplete) {
      this.firstRunComplete = firstRunComplete;
   }

   private volatile String instanceUuid;
   private volatile String version;

   /** @return the VC's guid, which is also its moid in the cache */
   public String getGuid() {
      return getMoid();
   }

   /** @return the VC's instance UUID, as it reports it */
   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   /** @return the VC's version, e.g. "7.0.3" */
   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }
}
