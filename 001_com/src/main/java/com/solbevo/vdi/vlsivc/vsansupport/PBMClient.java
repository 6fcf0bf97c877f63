package com.solbevo.vdi.vlsivc.vsansupport;

import com.solbevo.vdi.logger.Logger;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.ProfileId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client of one virtual center's storage policy (PBM) service, kept per VC DN: lists the
 * storage policy profiles the VC knows and creates new ones.
 */
public class PBMClient {

   private static final Logger log = Logger.getLogger(PBMClient.class);

   private static final Map<String, PBMClient> instances = new HashMap<>();

   private final String dn;
   private String username;
   private String password;
   private String url;
   private final Map<String, Profile> profilesById = new ConcurrentHashMap<>();

   private PBMClient(String dn, String username, String password, String url) {
      this.dn = dn;
      this.username = username;
      this.password = password;
      this.url = url;
   }

   /**
    * @return the client for the VC DN, made now if there was none; null when the URL is missing
    */
   public static PBMClient createClientInstance(String dn, String username, String password, String url) {
      if (url == null || url.isEmpty()) {
         log.warn("No URL for the storage policy service of " + dn);
         return null;
      }
      synchronized (instances) {
         return instances.computeIfAbsent(dn, k -> new PBMClient(dn, username, password, url));
      }
   }

   /**
    * @return the client for the VC DN, null when there is none
    */
   public static PBMClient getClientInstance(String dn) {
      synchronized (instances) {
         return instances.get(dn);
      }
   }

   public static void exitInstance(String dn) {
      synchronized (instances) {
         instances.remove(dn);
      }
   }

   /**
    * Takes new credentials or URL for the VC.
    */
   public synchronized void forceUpdateDetails(String username, String password, String url) {
      this.username = username;
      this.password = password;
      this.url = url;
      log.debug("Storage policy service details of " + dn + " updated to " + url);
   }

   /**
    * @return the VC's storage policy profiles
    */
   public List<Profile> queryProfiles() {
      return new ArrayList<>(profilesById.values());
   }

   /**
    * @return the profile with the name, null when the VC has none
    */
   public Profile findProfileByName(String name) {
      for (Profile p : profilesById.values()) {
         if (p.getName().equals(name)) {
            return p;
         }
      }
      return null;
   }

   /**
    * Creates a profile with the rules.
    *
    * @throws PBMException when a profile with that name exists
    */
   public synchronized Profile createProfile(String name, Map<String, String> rules) throws PBMException {
      if (findProfileByName(name) != null) {
         throw new PBMException("Storage policy " + name + " exists already");
      }
      Profile p = new Profile(new ProfileId(UUID.randomUUID().toString()), name, rules);
      profilesById.put(p.getProfileId().getUniqueId(), p);
      log.info("Created storage policy " + p + " on " + url);
      return p;
   }
}
