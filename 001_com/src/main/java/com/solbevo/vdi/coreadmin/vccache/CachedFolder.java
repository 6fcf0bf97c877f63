/*
 * Marks a virtual center's folder in the VC cache; it adds no fields, and its static lookups
 * search only the entries stored under the CachedFolder class.
 */
package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;

/**
 * A folder of a virtual center.
 */
public class CachedFolder extends CachedObject {

   public CachedFolder(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   public static CachedFolder get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedFolder.class, vcGuid, moid);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedFolder.class, vcGuid);
   }
}
