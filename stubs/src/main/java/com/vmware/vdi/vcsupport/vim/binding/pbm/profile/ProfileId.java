// Stand-in for the storage policy (PBM) binding's ProfileId, which no public registry serves:
// the unique id of a storage policy profile.
package com.vmware.vdi.vcsupport.vim.binding.pbm.profile;

public class ProfileId {

   private final String uniqueId;

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ProfileId && uniqueId.equals(((ProfileId) o).uniqueId);
   }

   @Override
   public int hashCode() {
      return uniqueId.hashCode();
   }

   @Override
   public String toString() {
      return uniqueId;
   }
}
