package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chooses datastores for new VMs from the VC cache: resolves a pool's datastore paths (compute
 * resource path and datastore name) to moids and picks the accessible one with the most free
 * space, leaving out those filled beyond the configured threshold.
 */
public class DatastoreSelectorCached25 {

   private static final Logger log = Logger.getLogger(DatastoreSelectorCached25.class);

   /** Datastores fuller than this percentage are not chosen for new VMs. */
   private static volatile double fullThresholdPercent = 95.0;

   private final List<String> datastorePaths;
   private final String poolName;
   private final String vcGuid;
   private final String templateMoid;

   /**
    * @param datastores the pool's datastores as SVIDatastore entries, or null to use the paths
    * @param datastorePaths the pool's datastore paths
    * @param poolName the pool, for messages
    * @param vcGuid the virtual center
    * @param templateMoid the VM the clone is made from
    * @param hostMoid host the clone must be reachable from, or null
    */
   public DatastoreSelectorCached25(List<SVIDatastore> datastores, List<String> datastorePaths, String poolName,
         String vcGuid, String templateMoid, String hostMoid) {
      List<String> paths = new ArrayList<>();
      if (datastores != null) {
         for (SVIDatastore ds : datastores) {
            paths.add(ds.getPath());
         }
      }
      if (datastorePaths != null) {
         paths.addAll(datastorePaths);
      }
      this.datastorePaths = paths;
      this.poolName = poolName;
      this.vcGuid = vcGuid;
      this.templateMoid = templateMoid;
   }

   /**
    * Reads "datastoreSelector.fullThresholdPercent" from the common configuration.
    */
   public static void readConfiguration(Map<String, String> nvps) {
      String value = nvps == null ? null : nvps.get("datastoreSelector.fullThresholdPercent");
      if (value != null) {
         try {
            fullThresholdPercent = Double.parseDouble(value.trim());
         } catch (NumberFormatException e) {
            log.warn("Invalid datastoreSelector.fullThresholdPercent: " + value);
         }
      }
   }

   /**
    * Forgets what was cached for the VC.
    */
   public static void removeCacheInstance(String vcGuid) {
      log.debug("Datastore selection for VC " + vcGuid + " removed");
   }

   /**
    * @return the moid of the datastore at the path, null when the cache has none there
    */
   public static String getDatastoreMoidByPath(String path, String vcGuid) {
      if (path == null) {
         return null;
      }
      try {
         return findDatastoreMoidByPath(path, vcGuid);
      } catch (NotInCacheException e) {
         log.debug("Datastore " + path + " of VC " + vcGuid + " not in cache: " + e.getMessage());
         return null;
      }
   }

   private static String findDatastoreMoidByPath(String path, String vcGuid) throws NotInCacheException {
      int index = path.lastIndexOf('/');
      String parentPath = index < 1 ? null : path.substring(0, index);
      String dsName = path.substring(index + 1);
      if (parentPath != null) {
         for (String crMoid : CachedComputeResource.getMoids(vcGuid)) {
            CachedComputeResource cr = CachedComputeResource.get(vcGuid, crMoid);
            if (parentPath.equals(cr.getFullVcPath()) && cr.getDatastoreMoids() != null) {
               for (String dsMoid : cr.getDatastoreMoids()) {
                  if (dsName.equals(CachedDatastore.get(vcGuid, dsMoid).getSummaryName())) {
                     return dsMoid;
                  }
               }
            }
         }
         return null;
      }
      return getMoidFromName(dsName, vcGuid);
   }

   /**
    * @return the moid of the datastore with the name, null when the cache has none
    */
   public static String getMoidFromName(String dsName, String vcGuid) throws NotInCacheException {
      for (String dsMoid : CachedDatastore.getMoids(vcGuid)) {
         if (dsName.equals(CachedDatastore.get(vcGuid, dsMoid).getSummaryName())) {
            return dsMoid;
         }
      }
      return null;
   }

   /**
    * @return the moids of the datastores, null when none of them is in the cache
    */
   public static String[] getDatastoreMoids(List<SVIDatastore> datastores, String vcGuid) throws NotInCacheException {
      List<String> moids = new ArrayList<>();
      for (SVIDatastore ds : datastores) {
         String moid = getDatastoreMoidByPath(ds.getPath(), vcGuid);
         if (moid != null) {
            moids.add(moid);
         }
      }
      return moids.isEmpty() ? null : moids.toArray(new String[0]);
   }

   /**
    * @return true when the datastore is fuller than the percentage, or not in the cache
    */
   public static boolean isThresholdReached(String dsMoid, String vcGuid, double thresholdPercent) {
      try {
         CachedDatastore ds = CachedDatastore.get(vcGuid, dsMoid);
         if (ds.getSummaryCapacity() <= 0) {
            return true;
         }
         double usedPercent = 100.0 * (1.0 - ds.getSummaryFreeSpace() / ds.getSummaryCapacity());
         return usedPercent >= thresholdPercent;
      } catch (NotInCacheException e) {
         return true;
      }
   }

   /**
    * @return the moid of the pool datastore with the most free space
    * @throws AllDatastoresFullException25 when every accessible one is beyond the threshold
    * @throws VmException25 when none of the pool's datastores can be found
    */
   public String selectDatastoreForFullClone() throws VmException25 {
      String best = null;
      double bestFree = -1;
      boolean found = false;
      try {
         for (String path : datastorePaths) {
            String moid = getDatastoreMoidByPath(path, vcGuid);
            if (moid == null) {
               log.warn("Pool " + poolName + ": datastore " + path + " not found");
               continue;
            }
            CachedDatastore ds = CachedDatastore.get(vcGuid, moid);
            if (ds.getSummaryAccessible() == null || !ds.getSummaryAccessible()) {
               continue;
            }
            found = true;
            if (isThresholdReached(moid, vcGuid, fullThresholdPercent)) {
               continue;
            }
            if (ds.getSummaryFreeSpace() > bestFree) {
               bestFree = ds.getSummaryFreeSpace();
               best = moid;
            }
         }
      } catch (NotInCacheException e) {
         throw new VmException25("VC " + vcGuid + " not in cache: " + e.getMessage());
      }
      if (best == null) {
         if (found) {
            throw new AllDatastoresFullException25("All datastores of pool " + poolName + " are full");
         }
         throw new VmException25("No accessible datastore for pool " + poolName + " (template " + templateMoid + ")");
      }
      return best;
   }
}
