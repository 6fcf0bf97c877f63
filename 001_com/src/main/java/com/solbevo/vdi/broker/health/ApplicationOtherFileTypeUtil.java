package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.commonobjects.OtherFileType;
import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ApplicationOtherFileTypeUtil {

   private static Logger logger = Logger.getLogger(ApplicationOtherFileTypeUtil.class);


   /** Merge a set of other file types into the set stored under the given name.<br>
    * The first set is stored as is; later sets are intersected with the stored one.
    */
   public static void mergeFileTypeSet(String name, Set candidate, Map masterSet) {

      // The candidate set is copied so the caller's set is never stored or changed. Intersection
      // relies on OtherFileType equality.
      HashSet set = new HashSet();
      set.addAll(candidate);

      Set result = (Set) masterSet.get(name);

      if (result == null) {
         masterSet.put(name, set);
      } else {
         // We need to intersect
         result.retainAll(set);
      }
   }




   /** Merge the friendly names of other file types into the map stored under the given name.
    */
   public static void mergeFriendlyNames(String name, Set otherFileTypes, Map friendlyPerFileType, Map osDataOtherFileTypeNames) {
      // The first call records each type's own friendly name. Later calls add new types, and
      // overwrite an existing name only when it matches the known name in
      // osDataOtherFileTypeNames, ignoring case.
      Map result = (Map) friendlyPerFileType.get(name);

      if (result == null) {
         // First entry
         result = new HashMap();
         for (OtherFileType ft : (Set<OtherFileType>) otherFileTypes) {
            result.put(ft, ft.getFriendlyName());
         }
         friendlyPerFileType.put(name, result);
      } else {
         // We need to merge in the second values
         for (OtherFileType ft : (Set<OtherFileType>) otherFileTypes) {
            if (!result.containsKey(ft)) {
               result.put(ft, ft.getFriendlyName());
            } else if (osDataOtherFileTypeNames != null && osDataOtherFileTypeNames.get(ft) != null) {
               // Update the friendly name only if it matches the known one
               String check = (String) osDataOtherFileTypeNames.get(ft);
               if (StringUtils.equalsIgnoreCase(check, ft.getFriendlyName())) {
                  result.put(ft, ft.getFriendlyName());
               }
            }
         }
      }
   }




   /** Collect the other file type friendly names per application DN.
    */
   public static Map collectFriendlyNamesByApp(Map otherFileTypePerFarm) {
      // Keyed by application DN ignoring case, so DNs that differ only in case share one entry and
      // the last one read wins.
      Map all = new TreeMap(String.CASE_INSENSITIVE_ORDER);

      for (Set<RemoteApplication> applications : (Collection<Set<RemoteApplication>>) otherFileTypePerFarm.values()) {
         if (applications != null) {
            for (RemoteApplication remoteApplication : applications) {
               List<OtherFileType> otherFileTypes = remoteApplication.getOtherFileTypes();
               Map ofts = new HashMap();
               for (OtherFileType otherFileType : otherFileTypes) {
                  ofts.put(otherFileType, otherFileType.getFriendlyName());
               }
               all.put(remoteApplication.getAppDN(), ofts);               
            }

         }
      }
      return all;
   }


   /** Apply the friendly names to the other file types
    * 
    * @param fileTypesToApply
    * @param friendlyPerFileType
    */
   public static List applyFriendlyNames(Set fileTypesToApply, Map friendlyPerFileType) {

      List ofts = new ArrayList();
      // Changes the friendly name on the passed objects themselves. Types without an entry keep
      // their current name, and the list follows the set's iteration order.
      for (OtherFileType otherFileType : (Set<OtherFileType>) fileTypesToApply) {
         if (friendlyPerFileType.containsKey(otherFileType)) {
            otherFileType.setFriendlyName((String) friendlyPerFileType.get(otherFileType));
         } 
         ofts.add(otherFileType);
      }
      return ofts;
   }


   /** Compare the friendly name collection - but only if the same file types.
    * 
    * @param currentData
    * @param friendlyNames
    */
   public static boolean hasFriendlyNameChanges(List currentData, Map friendlyNames) {
      // Check if the same file types are specified
      TreeSet second = new TreeSet(friendlyNames.keySet());
      TreeSet first = new TreeSet(currentData);

      if (!first.equals(second)) {
         return true;
      }

      // Check based on the same file type matching if there is a difference in friendly name
      for (Iterator<OtherFileType> i = first.iterator(); i.hasNext();) {
         OtherFileType otherFileType = i.next();
         String friendlyName = (String) friendlyNames.get(otherFileType);
         // Names are compared ignoring case, and two null names count as equal.
         if(!StringUtils.equalsIgnoreCase(otherFileType.getFriendlyName(), friendlyName)) {
            return true;
         }
      }

      return false;
   }


}
