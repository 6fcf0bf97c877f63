package com.solbevo.vdi.coreadmin.vccache;

/**
 * Whether the cache task of a virtual center is running: the cache of a VC whose task has stopped
 * may be stale.
 */
public final class VcCacheInformation {

   private VcCacheInformation() {
   }

   /**
    * @return true when the VC is in the cache and its task has finished a first full read
    */
   public static boolean isVcCacheTaskActive(String vcGuid) {
      try {
         Boolean done = CachedVC.get(vcGuid).isFirstRunComplete();
         return done != null && done;
      } catch (NotInCacheException e) {
         return false;
      }
   }
}
