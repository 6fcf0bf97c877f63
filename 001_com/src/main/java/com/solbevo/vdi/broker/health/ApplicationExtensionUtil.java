package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ApplicationExtensionUtil {

   private static Logger logger = Logger.getLogger(ApplicationExtensionUtil.class);

   /** Merge a set of names into the set stored under the given name.<br>
    * The first set is stored as a case-insensitive TreeSet; later sets are
    * intersected with the stored one.
    * 
    * @param name
    * @param first
    * @param newSets
    */
   public static void mergeIgnoreCaseKeySet(String name, Set first, Map newSets) {

      // Create TreeSet with case-insensitive order
      TreeSet second = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      // The caller's set is copied into a case-insensitive set, so "Foo" and "foo" count as one
      // name and the caller's set is never changed.
      second.addAll(first);

      // After the first call, the stored set is changed in place. retainAll checks membership in
      // the case-insensitive copy, so stored ".TXT" survives a later ".txt".
      Set result = (Set) newSets.get(name);
      if (result == null) {
         // First entry
         newSets.put(name, second);
      }
      else {
         // We need to intersect
         result.retainAll(second);
      }
   }




   /**
    * Merge a map of entries into the map stored under the given name.
    * Missing keys are added; existing keys are overwritten only when perOsProp
    * holds the same value (ignoring case).
    * 
    * @param name
    * @param first
    * @param newMaps
    * @param perOsProp
    */
   public static void mergeMapEntries(String name, Map first, Map newMaps, Map perOsProp) {
      // The first map is copied so the caller's map is not stored. Later calls change the stored
      // map in place.
      Map result = (Map) newMaps.get(name);

      if (result == null) {
         // First entry
         newMaps.put(name, new HashMap(first));
      } else {
         // We need to intersect
         for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) first.entrySet())) {
            String key = entry.getKey();
            String val = entry.getValue();

            // Add to the result if not already present
            if (!result.containsKey(key)) {
               // Keys are only ever added or overwritten, never removed, so the stored keys grow
               // to the union of all merged maps.
               result.put(key, val);
            } else if (perOsProp != null) {
               // Need to double check that the values are the same
               if (perOsProp.containsKey(key) && StringUtils.equalsIgnoreCase((String) perOsProp.get(key), val)) {
                  // An existing key takes the new value only when perOsProp holds that value,
                  // ignoring case. Example: stored a=x, new a=y, perOsProp a=Y gives a=y. With a
                  // null perOsProp the first value stays.
                  result.put(key, val);
               }
            }
         }
         // Update the result
         newMaps.put(name, result);
      }
   }




   /** Returns a map of the given keys to their values in map (null when map is null).
    */
   public static Map mapValuesForKeys(Set keys, Map map) {
      // Null keys give an empty map. A null map gives every key a null value.
      Map overwritePairs = new HashMap();
      if (keys == null) {
         return overwritePairs;
      }

      // Iterate over keys
      for (String key : (Set<String>) keys) {
         // Add to the list
         overwritePairs.put(key, ((map == null) ? null : (String) map.get(key)));
      }

      return overwritePairs;
   }


   /** Compare two <strong>Map</strong> types, ignoring case of keys and values.
    * 
    * @param first
    * @param second
    * @return true if second is null or the maps differ
    */
   public static boolean valuesDiffer(Map first, Map second) {
      if (second == null) {
         return true;
      }

      // Validate that the key sets are the same
      // Create a new TreeSet with case-insensitive order
      TreeSet firstSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      firstSet.addAll(second.keySet());

      TreeSet secondSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      secondSet.addAll(first.keySet());

      if (!firstSet.equals(secondSet)) {
         return true;
      }

      // Values are looked up in a case-insensitive copy of first, matching the key-set check above.
      TreeMap firstMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
      firstMap.putAll(first);
      for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) second.entrySet())) {
         String key = entry.getKey();
         String val = entry.getValue();

         // The values also need to match
         if (!StringUtils.equalsIgnoreCase(val, (String) firstMap.get(key))) {
            return true;
         }
      }

      return false;
   }



}
