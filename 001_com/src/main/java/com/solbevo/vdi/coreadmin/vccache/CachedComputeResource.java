package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A compute resource (a cluster or a stand-alone host) of a virtual center, with its hosts,
 * datastores and root resource pool.
 */
public class CachedComputeResource extends CachedObject {

   private volatile List<String> hostMoids;
   private volatile List<String> datastoreMoids;
   private volatile String resourcePoolMoid;

   public CachedComputeResource(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   public static CachedComputeResource get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedComputeResource.class, vcGuid, moid);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedComputeResource.class, vcGuid);
   }

   public List<String> getHostMoids() {
      return hostMoids;
   }

   public void setHostMoids(List<String> hostMoids) {
      this.hostMoids = hostMoids;
   }

   public List<String> getDatastoreMoids() {
      return datastoreMoids;
   }

   public void setDatastoreMoids(List<String> datastoreMoids) {
      this.datastoreMoids = datastoreMoids;
   }

   public String getResourcePoolMoid() {
      return resourcePoolMoid;
   }

   public void setResourcePoolMoid(String resourcePoolMoid) {
      this.resourcePoolMoid = resourcePoolMoid;
   }

   private volatile boolean cluster;

   /** @return true for a cluster, false for a stand-alone host */
   public boolean isCluster() {
      return cluster;
   }

   public void setCluster(boolean cluster) {
      this.cluster = cluster;
   }
}
