/*
 * Holds a datastore's summary in the VC cache: the cache task fills it through the setters, and
 * readers find it by VC guid and moid through the static lookups.
 */
package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A datastore of a virtual center, with its summary: name, type ("VMFS", "NFS", "vsan", ...),
 * capacity and free space in bytes, and whether it is accessible.
 */
public class CachedDatastore extends CachedObject {

   private volatile String summaryName;
   private volatile String summaryType;
   private volatile double summaryCapacity;
   private volatile double summaryFreeSpace;
   /**
    * Boxed, so it stays null until set, whereas the doubles read 0.0.
    */
   private volatile Boolean summaryAccessible;

   public CachedDatastore(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   /**
    * Throws NotInCacheException when the VC was never added for datastores or the moid is absent.
    */
   public static CachedDatastore get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedDatastore.class, vcGuid, moid);
   }

   /**
    * Returns a copy of the moids, so later puts or removes leave the list unchanged.
    */
   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedDatastore.class, vcGuid);
   }

   public String getSummaryName() {
      return summaryName;
   }

   public void setSummaryName(String summaryName) {
      this.summaryName = summaryName;
      // Keeps the base name in step, so getName returns the same value.
      setName(summaryName);
   }

   public String getSummaryType() {
      return summaryType;
   }

   public void setSummaryType(String summaryType) {
      this.summaryType = summaryType;
   }

   public double getSummaryCapacity() {
      return summaryCapacity;
   }

   public void setSummaryCapacity(double summaryCapacity) {
      this.summaryCapacity = summaryCapacity;
   }

   public double getSummaryFreeSpace() {
      return summaryFreeSpace;
   }

   public void setSummaryFreeSpace(double summaryFreeSpace) {
      this.summaryFreeSpace = summaryFreeSpace;
   }

   public Boolean getSummaryAccessible() {
      return summaryAccessible;
   }

   public void setSummaryAccessible(Boolean summaryAccessible) {
      this.summaryAccessible = summaryAccessible;
   }
}
