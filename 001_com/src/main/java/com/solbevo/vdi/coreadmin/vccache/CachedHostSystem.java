/*
 * Caches an ESXi host's product version; the static lookups read only entries stored under this
 * class and throw NotInCacheException when the VC or moid is unknown.
 */
package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * An ESXi host of a virtual center.
 */
public class CachedHostSystem extends CachedObject {

   private volatile String configProductVersion;

   public CachedHostSystem(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   public static CachedHostSystem get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedHostSystem.class, vcGuid, moid);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedHostSystem.class, vcGuid);
   }

   /**
    * @return the host's product version, e.g. "7.0.3"
    */
   public String getConfigProductVersion() {
      // Null until the cache task calls the setter.
      return configProductVersion;
   }

   public void setConfigProductVersion(String configProductVersion) {
      this.configProductVersion = configProductVersion;
   }
}
