package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.objects.VsanPolicySpec;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsivc.vsansupport.PBMClient;
import com.solbevo.vdi.vlsivc.vsansupport.PBMException;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The storage policy profiles the broker places vSAN VM files with. Each kind of file has its own
 * profile, named after the kind and the broker cluster ("VM_HOME-&lt;cluster guid&gt;").
 */
public final class SPBMUtils {

   private static final Logger log = Logger.getLogger(SPBMUtils.class);

   private SPBMUtils() {
   }

   static String profileName(VsanPolicyUtil.ViewPolicyTypes type, String clusterGuid) {
      return type.toString() + "-" + clusterGuid;
   }

   /**
    * @return the profile of each kind, created from the predefined vSAN policy where the VC lacks
    *         it; null when the VC has no storage policy client
    */
   public static Map<VsanPolicyUtil.ViewPolicyTypes, Profile> enumerateAndCreateProfiles(VirtualCenterDriver vcd,
         List<VsanPolicyUtil.ViewPolicyTypes> types, String clusterGuid) throws PBMException {
      PBMClient client = vcd.pbmClient;
      if (client == null) {
         return null;
      }
      Map<VsanPolicyUtil.ViewPolicyTypes, Profile> result = new EnumMap<>(VsanPolicyUtil.ViewPolicyTypes.class);
      for (VsanPolicyUtil.ViewPolicyTypes type : types) {
         String name = profileName(type, clusterGuid);
         Profile profile = client.findProfileByName(name);
         if (profile == null) {
            VsanPolicySpec spec = VsanPolicyUtil.getInstance().getPredefinedVsanPolicy(type.toString());
            if (spec == null) {
               throw new PBMException("No vSAN policy defined for " + type);
            }
            profile = client.createProfile(name, spec.toRules());
            log.debug("Created storage policy " + name);
         }
         result.put(type, profile);
      }
      return result;
   }

   /**
    * @return the existing profile of each kind; a kind without one gets the default policy; null
    *         when neither exists or the VC has no storage policy client
    */
   public static Map<VsanPolicyUtil.ViewPolicyTypes, Profile> enumerateProfiles(VirtualCenterDriver vcd,
         List<VsanPolicyUtil.ViewPolicyTypes> types, String defaultPolicy) {
      PBMClient client = vcd.pbmClient;
      if (client == null) {
         return null;
      }
      Profile fallback = defaultPolicy == null ? null : client.findProfileByName(defaultPolicy);
      Map<VsanPolicyUtil.ViewPolicyTypes, Profile> result = new EnumMap<>(VsanPolicyUtil.ViewPolicyTypes.class);
      for (VsanPolicyUtil.ViewPolicyTypes type : types) {
         Profile profile = null;
         for (Profile p : client.queryProfiles()) {
            if (p.getName().startsWith(type.toString() + "-")) {
               profile = p;
               break;
            }
         }
         if (profile == null) {
            profile = fallback;
         }
         if (profile == null) {
            log.warn("No storage policy for " + type + " and no default policy " + defaultPolicy);
            return null;
         }
         result.put(type, profile);
      }
      return result;
   }
}
