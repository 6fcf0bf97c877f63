package com.solbevo.vdi.coreadmin.vccache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the VC cache's entries: one object of a virtual center, named by the VC's guid and the
 * object's managed object id. The cache keeps, per kind of object, per VC, the entries by moid; the
 * VC cache task fills it from the virtual center and the desktop controller reads it instead of
 * asking the VC.
 */
public abstract class CachedObject {

   private static final Map<Class<?>, Map<String, Map<String, CachedObject>>> store = new ConcurrentHashMap<>();

   private final String vcGuid;
   private final String moid;
   private volatile String name;
   private volatile String fullVcPath;

   protected CachedObject(String vcGuid, String moid) {
      this.vcGuid = vcGuid;
      this.moid = moid;
   }

   public String getVcGuid() {
      return vcGuid;
   }

   public String getMoid() {
      return moid;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * @return the object's inventory path, e.g. "/dc1/vm/pool1/vm-1"
    */
   public String getFullVcPath() {
      return fullVcPath;
   }

   public void setFullVcPath(String fullVcPath) {
      this.fullVcPath = fullVcPath;
   }

   private static Map<String, Map<String, CachedObject>> byVc(Class<?> kind) {
      return store.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
   }

   /**
    * Makes the VC known to the cache for this kind of object, with no entries yet.
    */
   public static void addVc(Class<? extends CachedObject> kind, String vcGuid) {
      byVc(kind).computeIfAbsent(vcGuid, k -> new ConcurrentHashMap<>());
   }

   /**
    * Adds or replaces the entry.
    */
   public static void put(CachedObject entry) {
      byVc(entry.getClass()).computeIfAbsent(entry.vcGuid, k -> new ConcurrentHashMap<>()).put(entry.moid, entry);
   }

   /**
    * Removes the entry of that kind, if present.
    */
   public static void remove(Class<? extends CachedObject> kind, String vcGuid, String moid) {
      Map<String, CachedObject> entries = byVc(kind).get(vcGuid);
      if (entries != null) {
         entries.remove(moid);
      }
   }

   /**
    * Forgets everything cached for the VC.
    */
   public static void removeVc(String vcGuid) {
      for (Map<String, Map<String, CachedObject>> byVc : store.values()) {
         byVc.remove(vcGuid);
      }
   }

   static <T extends CachedObject> T get(Class<T> kind, String vcGuid, String moid) throws NotInCacheException {
      Map<String, CachedObject> entries = vcGuid == null ? null : byVc(kind).get(vcGuid);
      if (entries == null) {
         throw new NotInCacheException("VC " + vcGuid + " not in cache");
      }
      CachedObject entry = moid == null ? null : entries.get(moid);
      if (entry == null) {
         throw new NotInCacheException(kind.getSimpleName() + " " + moid + " of VC " + vcGuid + " not in cache");
      }
      return kind.cast(entry);
   }

   static List<String> getMoids(Class<? extends CachedObject> kind, String vcGuid) throws NotInCacheException {
      Map<String, CachedObject> entries = byVc(kind).get(vcGuid);
      if (entries == null) {
         throw new NotInCacheException("VC " + vcGuid + " not in cache");
      }
      return new ArrayList<>(entries.keySet());
   }

   static List<String> getVcs(Class<? extends CachedObject> kind) {
      return new ArrayList<>(byVc(kind).keySet());
   }
}
