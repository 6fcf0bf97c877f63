// Stand-in for the storage policy (PBM) binding's Profile, which no public registry serves: a named
// storage policy profile with its id and its rules as name-value pairs.
package com.vmware.vdi.vcsupport.vim.binding.pbm.profile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Profile {

   private final ProfileId profileId;
   private final String name;
   private final Map<String, String> rules;

   public Profile(ProfileId profileId, String name, Map<String, String> rules) {
      this.profileId = profileId;
      this.name = name;
      this.rules = rules == null ? Collections.emptyMap() : new LinkedHashMap<>(rules);
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public String getName() {
      return name;
   }

   /** @return the profile's rules, e.g. "hostFailuresToTolerate" = "1" */
   public Map<String, String> getRules() {
      return Collections.unmodifiableMap(rules);
   }

   @Override
   public String toString() {
      return name + " (" + profileId + ")";
   }
}
