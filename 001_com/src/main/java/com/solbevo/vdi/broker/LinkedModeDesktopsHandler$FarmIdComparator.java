package com.solbevo.vdi.broker;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders desktop maps by their "serverGroupHash" text. Entries with no hash sort first, and two
 * missing hashes compare equal.
 */
public class LinkedModeDesktopsHandler$FarmIdComparator implements Comparator {
   @Override
   public int compare(Object desktop1, Object desktop2) {
      String farmId1 = (String) ((Map) desktop1).get("serverGroupHash");
      String farmId2 = (String) ((Map) desktop2).get("serverGroupHash");
      if (farmId1 == null && farmId2 == null) {
         return 0;
      } else if (farmId1 == null) {
         return -1;
      } else if (farmId2 == null) {
         return 1;
      } else {
         return farmId1.compareTo(farmId2);
      }
   }
}
