package com.solbevo.vdi.adamwrapper.utilities;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SIDCompressionUtil {

   private SIDCompressionUtil(){}

   private static Logger LOGGER = Logger.getLogger(SIDCompressionUtil.class);
   /**
    * Compresses a set of SIDs by grouping them by their domain and storing only RIDs.
    *
    * @param sids A set of SIDs to compress.
    * @return A map where the key is the domain and the value is the list of RIDs.
    */
   public static Map<String, List<String>> compressSids(Set<String> sids) {
      Map<String, List<String>> domainRidMap = new HashMap<>();

      // If the input set is null or empty, return an empty map
      if (sids == null || sids.isEmpty()) {

         return domainRidMap;
      }
      // SIDs that fail isNtDomainSid are dropped silently, so decompressing the result can return
      // fewer SIDs than were given.
      for (String sid : sids) {
         // Use Utility.isNtDomainSid to check if the SID belongs to an NT domain
         if (Utility.isNtDomainSid(sid)) {
            // Find the last '-' to split the domain and RID
            int lastDash = sid.lastIndexOf('-');

            // Ensure the format is valid before splitting
            if (lastDash > 0 && lastDash != sid.length() - 1) {
               String domainSid = sid.substring(0, lastDash);
               String rid = sid.substring(lastDash + 1);

               // Group RIDs by domain
               domainRidMap.computeIfAbsent(domainSid, k -> new ArrayList<>()).add(rid);
            } else {
               LOGGER.trace("Invalid format for SID : {}", sid);
            }
         }
      }
      return domainRidMap;
   }

   /**
    * Decompresses a set of compressed SIDs by reconstructing them from domain and RIDs.
    *
    * @param domainRidMap A map where the key is the domain and the value is a list of RIDs.
    * @return A set of reconstructed SIDs.
    */
   public static Set<String> decompressSIDs(Map<String, List<String>> domainRidMap) {
      Set<String> decompressSIDs = new HashSet<>();

      // If the input map is null or empty, return an empty set
      if (domainRidMap == null || domainRidMap.isEmpty()) {
       return decompressSIDs;
      }

      for (Map.Entry<String, List<String>> entry : domainRidMap.entrySet()) {
         String domainSID = entry.getKey();

         for (String rid : entry.getValue()) {
            // Reconstruct the SID by combining the domain with RID
            decompressSIDs.add(domainSID + "-" + rid);
         }
      }
      return decompressSIDs;
   }

}
