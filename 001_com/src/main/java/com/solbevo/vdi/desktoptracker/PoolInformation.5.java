package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.ADAMComputeProfileManager;
import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.objects.ComputeProfile;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.generic.cpcache.PoolResourceTrackerHelper;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.SVIDatastore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds a desktop pool's settings as read from its directory entry: load balancing settings,
 * current and pending images, the pending image operation and the datastores.
 */
public class PoolInformation extends InformationBase
{
   private static final Logger log = Logger.getLogger(PoolInformation.class);
   /**
    * The pool type decides whether images are handled as CPE-provisioned.
    */
   private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;
   private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();
   private String unprimedReplicaDatastore = null;
   List<SVIDatastore> unprimedDatastores = new ArrayList<>();
   private List<String> computeProfile = null;
   private List<String> pendingComputeProfile = null;
   // datastores parsed from the pool's non-replica datastore specs
   private List<SVIDatastore> sviDatastores = new ArrayList<>();
   private List<SVIDataStoreSpec> sviDatastoreSpecs = new ArrayList<>();
   private String sviReplicaDatastore = null;
   private Map<String, String> rdsLBSettings = new HashMap<>();
   private long lbSettingsLastUpdated = System.currentTimeMillis();

   /**
    * Reads the farm's load balancing name/value pairs and pushes them to the farm's agents when
    * they change.
    */
   private void setLoadBalanceSettings(Attributes poolEntry)
   {
      Map<String, String> newRdsLbSettings = Util.processNameValuePairsAttr(poolEntry, null, "pae-RDSLoadBalancingSettings", false);
      // Agents are pushed to only when the parsed map differs from the last one kept. The new map
      // is stored before the push thread runs, so if no callback client is set, this change is not
      // sent again until the settings change once more.
      if (!newRdsLbSettings.equals(rdsLBSettings)) {
         rdsLBSettings = newRdsLbSettings;
         // The push runs on its own thread so that reading the pool entry never waits on the
         // agents.
         Thread pushLBSettingsThread = new Thread("PushLBSettings") {
            @Override
            public void run() {
               LBSettingsCallback client = getDesktopTracker().getLBSettingsCallbackClient();
               if(client != null) {
                  log.trace("Farm's Load Balancing Settings have changed in Ldap, pushing the update settings: {}, to all agents in the Farm DN: {}",
                          newRdsLbSettings, getNormalizedItemDn());
                  log.debug("Sending updated load balancing settings via Federated Task to all agents in the FarmDN: {}",
                          getNormalizedItemDn());
                  client.onLBSettingsChange(getNormalizedItemDn(), 10000, newRdsLbSettings);
               }

            }
         };
         pushLBSettingsThread.start();
         // Only set when a change is detected; it starts at the time this object was created.
         lbSettingsLastUpdated = System.currentTimeMillis();
      }
   }

   /**
    * Fills either the current or the pending image from the matching attributes, passing each
    * field's present value into its parse call.
    */
   private DesktopPool.Image getImageFromLdap(Attributes poolEntry, DesktopPool.Image image, boolean currentImage)
   {
      image.setParentVmInstanceUuid(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentVmInstanceUuid" : "pae-PendingParentVmInstanceUuid", null, image.getParentVmInstanceUuid()));
      image.setParentVmMOID(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentVmMOID" : "pae-PendingParentVmMOID", null, image.getParentVmMOID()));
      image.setParentVMPath(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmParentVM" : "pae-PendingParentVMPath", null, image.getParentVMPath()));

      image.setParentVMSnapshotId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentSnapshotId" : "pae-PendingParentSnapshotId", null, image.getParentVMSnapshotId()));
      image.setParentVMSnapshotMOID(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmSnapshotMOID" : "pae-PendingParentVMSnapshotMOID", null, image.getParentVMSnapshotMOID()));
      image.setParentVMSnapshotPath(parseStringAttr(poolEntry, currentImage ? "pae-SVIVmSnapshot" : "pae-PendingParentVMSnapshotPath", null, image.getParentVMSnapshotPath()));
      DesktopPool.ImageState vdiImageState = image.getParentImageState();
      String vdiImageStateString = (vdiImageState != null) ? vdiImageState.toString() : null;
      vdiImageStateString = parseStringAttr(poolEntry, currentImage ? "pae-CurrentParentImageState" : "pae-PendingParentImageState", null, vdiImageStateString);
      image.setParentImageState(AdamPoolManager.getInstance().getImageState(vdiImageStateString));

      image.setImageManagementStreamId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentImageStreamDN" : "pae-PendingImageStreamDN", null, image.getImageManagementStreamId()));
      image.setImageManagementTagId(parseStringAttr(poolEntry, currentImage ? "pae-CurrentImageTagDN" : "pae-PendingImageTagDN", null, image.getImageManagementTagId()));
      image.setVmTemplateCustomizeSpec(parseStringAttr(poolEntry, currentImage ? "pae-VmTemplateCustomizeSpec" : "pae-PendingVmTemplateCustomizeSpec", null, image.getVmTemplateCustomizeSpec()));
      image.setCustomizationStrategy(parseStringAttr(poolEntry, currentImage ? "pae-CurrentCustomizationStrategy" : "pae-PendingCustomizationStrategy", null, image.getCustomizationStrategy()));
      image.setLockId();

      // Runs after the MOIDs and paths above are read, since it fills gaps from them.
      if (poolType.isCpeProvisioned()) {
         resolveImageDisplayNames(image);
      }
      // For CPE-provisioned pools an explicit compute profile list wins; the map built from the
      // compute configuration is used only when that list is absent or empty.
      if (poolType.isCpeProvisioned()) {
         if (!setComputeProfileIfPresent(poolEntry, image, currentImage)) {
            setComputeProfileMap(poolEntry, image);
         }
      } else {
         // other pools take the compute profile straight from the pool entry
         log.debug("Set Compute profile for the {} image of the pool {}",(currentImage ? "current" : "pending"), getName());
         image.setComputeProfile(Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), currentImage ? "pae-ComputeProfile" : "pae-PendingComputeProfile", false));
         // Depends on the operation type as last read by parseNgvcOperationFromLdap. The
         // pool-level current and pending profile lists are refreshed only during a scheduled
         // image push and otherwise keep their earlier values.
         if(DesktopPool.NgvcOperationType.SchedulePushImage.equals(ngvcOperation.getOperationType()) ) {
            computeProfile = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-ComputeProfile", false);
            pendingComputeProfile = Util.processMultiStringAttr(poolEntry, getNormalizedItemDn(), "pae-PendingComputeProfile", false);
            log.debug("Compute profile for the pool {} is {} {}",getName(), computeProfile,pendingComputeProfile);
         }
      }
      return image;
   }

   private boolean setComputeProfileIfPresent(Attributes poolEntry, DesktopPool.Image image, boolean currentImage) {
      List<String> computeProfileId = Util.processMultiStringAttr(poolEntry, this.getNormalizedItemDn(), currentImage ? "pae-ComputeProfile" : "pae-PendingComputeProfile", false);
      if (computeProfileId != null && !computeProfileId.isEmpty()) {
         image.setComputeProfile(computeProfileId);
         return true;
      } else {
         return false;
      }
   }

   private void setComputeProfileMap(Attributes poolEntry, DesktopPool.Image image) {
      String computeConfigurationDN = parseStringAttr(poolEntry, "pae-ComputeConfigurationDN", null, null);
      // During a scheduled image push the pending compute profile DN replaces the pool's DN for
      // both images. If no pending DN is stored, no map is set.
      if(DesktopPool.NgvcOperationType.SchedulePushImage.equals(ngvcOperation.getOperationType()) ) {
         computeConfigurationDN = getPendingComputeProfileDN();
      }
      if(computeConfigurationDN != null) {
         image.setComputeProfileMap(populateComputeProfileMap(computeConfigurationDN));
      }
   }

   public String getPendingComputeProfileDN(){
      Map<String, String> pendingAttrs = getPendingPushImageAttributes();
      return (pendingAttrs != null) ? pendingAttrs.get("pendingComputeProfileDn") : null;
   }

   public String getPendingDomainAccountId(){
      Map<String, String> pendingAttrs = getPendingPushImageAttributes();
      return (pendingAttrs != null) ? pendingAttrs.get("pendingDomainAccountId") : null;
   }

   /**
    * Null when the pool has no capacity provider DN, the provider is not found or it cannot be
    * read.
    */
   private String getCpSource() {
      String capacityProviderDn = getCapacityProviderDN();
      if (capacityProviderDn == null || capacityProviderDn.isBlank()) {
         return null;
      }
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         CapacityProvider cp = AdamCapacityProviderManager.getInstance().getByDN(ctx, capacityProviderDn);
         return cp != null ? cp.getProviderType() : null;
      } catch (ADAMServerException e) {
         log.error("Error while reading the capacity provider from ADM for the pool {} ", getName(),
                 e.getMessage(), e);
         return null;
      }
   }

   // Fill in missing image and snapshot paths from their MOIDs
   private void resolveImageDisplayNames(DesktopPool.Image image) {
      // A path already read from the directory is kept; only a missing one is filled, and only
      // when a MOID exists.
      if (image.getParentVMPath() == null && image.getParentVmMOID() != null) {
         image.setParentVMPath(resolveDisplayName(image.getParentVmMOID(), true));
      }
      if (image.getParentVMSnapshotPath() == null && image.getParentVMSnapshotMOID() != null) {
         image.setParentVMSnapshotPath(resolveDisplayName(image.getParentVMSnapshotMOID(), false));
      }
   }

   // A MOID of key=value pairs carries either the name itself or an id to look up in the cache
   private String resolveDisplayName(String moid, boolean isImage) {
      if (moid.contains("=")) {
         Map<String, String> parsed = Utility.parseKeyValuePairs(moid);
         String name = parsed.get("name");
         if (name != null) {
            // Semicolons are stripped anywhere in the value, so "Win11;" becomes "Win11".
            return name.replace(";", "").trim();
         }
         String id = isImage ? parsed.get("image_id") : parsed.get("image_snapshot_id");
         if (id != null) {
            return resolveNameFromCache(id.replace(";", "").trim(), isImage);
         }
      }
      // Also reached when the key=value form carries neither a name nor the matching id key; the
      // whole MOID is then looked up.
      return resolveNameFromCache(moid, isImage);
   }

   /**
    * Falls back to the given id when there is no provider GUID, no cached entry or any lookup
    * error, so a non-null id always gives a non-null result.
    */
   private String resolveNameFromCache(String id, boolean isImage) {
      String providerGuid = getProviderGuid();
      if (providerGuid == null) {
         return id;
      }
      try {
         if (isImage) {
            var details = PoolResourceTrackerHelper.getInstance()
                    .getImageDetailsById(providerGuid, id);
            return details != null ? details.getName() : id;
         } else {
            var details = PoolResourceTrackerHelper.getInstance()
                    .getImageSnapshotDetailsById(providerGuid, id);
            return details != null ? details.getName() : id;
         }
      } catch (Exception e) {
         log.debug("Failed to resolve name from cache for id: {}", id, e);
         return id;
      }
   }

   /**
    * Opens a new default directory context on each call, so each name lookup reads the capacity
    * provider again.
    */
   private String getProviderGuid() {
      String capacityProviderDn = getCapacityProviderDN();
      if (capacityProviderDn == null || capacityProviderDn.isBlank()) {
         return null;
      }
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         CapacityProvider cp = AdamCapacityProviderManager.getInstance()
                 .getByDN(ctx, capacityProviderDn);
         return cp != null ? cp.getObjectGUID() : null;
      } catch (ADAMServerException e) {
         log.debug("Error resolving provider GUID for pool {}", getName(), e);
         return null;
      }
   }


   public Map<String, String> populateComputeProfileMap(String computeConfigurationDN) {
      Map<String, String> computeProfileMap = new HashMap<>();
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         ADAMComputeProfileManager adamComputeProfileManager = ADAMComputeProfileManager.getInstance();
         if(computeConfigurationDN != null) {
            ComputeProfile computeProfile = adamComputeProfileManager.getByDN(ctx, computeConfigurationDN);
            computeProfileMap = new HashMap<>();
            computeProfileMap.put("numCPU", String.valueOf(computeProfile.getNumberOfCpus()));
            computeProfileMap.put("coresPerSocket", String.valueOf(computeProfile.getNumCoresPerSocket()));
            // RAM is given in GB and intValue drops any fraction before scaling, so 4 GB gives
            // "4096" and 1.5 GB gives "1024".
            computeProfileMap.put("memoryInMB", String.valueOf(computeProfile.getRamInGb().intValue() * 1024));
            computeProfileMap.put("addVtpm", String.valueOf(computeProfile.getAddVtpm()));
            // If the profile returns null, String.valueOf stores the text "null".
            computeProfileMap.put("gpuProfile", String.valueOf(computeProfile.getGpuProfile()));
         }
      } catch (ADAMServerException e) {
         log.error("Error while reading the Compute Profile from ADM for the pool {} ", getName(),
                 e.getMessage(), e);
      }
      // On a directory read error this is an empty map, never null.
      return computeProfileMap;
   }

   /**
    * Reads the pending image operation, passing each field's present value into its parse call.
    */
   private void parseNgvcOperationFromLdap(Attributes poolEntry)
   {
      DesktopPool.NgvcOperationType ngvcOperationType = ngvcOperation.getOperationType();
      String ngvcOperationTypeString = (ngvcOperationType != null) ? ngvcOperationType.toString() : null;
      ngvcOperationTypeString = parseStringAttr(poolEntry, "pae-NgvcPoolPendingOperation", null, ngvcOperationTypeString);
      ngvcOperation.setOperationType(AdamPoolManager.getInstance().getNgvcPoolOperation(ngvcOperationTypeString));

      SVIConstants.SviOperationPolicy ngvcOperationPolicy = ngvcOperation.getOperationPolicy();
      String ngvcOperationPolicyString = (ngvcOperationPolicy != null) ? ngvcOperationPolicy.toString() : null;
      ngvcOperationPolicyString = parseStringAttr(poolEntry, "pae-SVIVmPendingOperationPolicy", null, ngvcOperationPolicyString);
      ngvcOperation.setOperationPolicy(AdamPoolManager.getInstance().getNgvcPoolOperationPolicy(ngvcOperationPolicyString));

      boolean pendingParentImageHeld = ngvcOperation.isPendingParentImageHeld();
      pendingParentImageHeld = parseBooleanAttr(poolEntry, "pae-PendingParentImageHeld", false, pendingParentImageHeld);
      ngvcOperation.setPendingParentImageHeld(pendingParentImageHeld);

      Date ngvcOperationScheduleDate = ngvcOperation.getOperationSchedule();
      String ngvcOperationScheduleString = (ngvcOperationScheduleDate != null) ? ngvcOperationScheduleDate.toString() : null;
      ngvcOperationScheduleString = parseStringAttr(poolEntry, "pae-SVIVmOperationSchedule", null, ngvcOperationScheduleString);
      // The schedule is parsed again only when the stored text differs from the current date's
      // toString form.
      if (!StringUtils.equals((ngvcOperationScheduleDate != null) ? ngvcOperationScheduleDate.toString() : null, ngvcOperationScheduleString)) {
         ngvcOperation.setOperationSchedule(parseLdapDate(ngvcOperationScheduleString));
      }

      SVIOperationFlags flags = ngvcOperation.getOperationFlags();
      String flagsString = (flags != null) ? flags.getADAMStringRepresentation() : null;
      flagsString = parseStringAttr(poolEntry, "pae-SVIVmOperationFlags", null, flagsString);
      // The flags object is rebuilt only when the stored text differs from the current flags'
      // directory form.
      if (!StringUtils.equals((flags != null) ? flags.getADAMStringRepresentation() : null, flagsString)) {
         ngvcOperation.setOperationFlags(new SVIOperationFlags(flagsString));
      }

      ngvcOperation.setNgvcRecurringMaintenanceStartTime(parseStringAttr(poolEntry, "pae-RecurringMaintenanceStartTime", null, ngvcOperation.getNgvcRecurringMaintenanceStartTime()));
      DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod currentRecurringPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
      String recurringPeriodString = (currentRecurringPeriod != null) ? currentRecurringPeriod.toString() : null;
      recurringPeriodString = parseStringAttr(poolEntry, "pae-RecurringMaintenancePeriod", null, recurringPeriodString);
      try {
         // An absent period clears it; a name that is not a known period is logged and also
         // cleared instead of failing the whole parse.
         if (recurringPeriodString == null) {
            ngvcOperation.setNgvcRecurringMaintenancePeriod(null);
         } else {
            ngvcOperation.setNgvcRecurringMaintenancePeriod(DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.valueOf(recurringPeriodString));
         }
      } catch (IllegalArgumentException e) {
         ngvcOperation.setNgvcRecurringMaintenancePeriod(null);
         log.error("Invalid value for pae-RecurringMaintenancePeriod: " + recurringPeriodString);
      }
      ngvcOperation.setNgvcRecurringMaintenanceStartInt(parseStringAttr(poolEntry, "pae-RecurringMaintenanceStartInt", null, ngvcOperation.getNgvcRecurringMaintenanceStartInt()));
      ngvcOperation.setNgvcRecurringMaintenanceEveryInt(parseStringAttr(poolEntry, "pae-RecurringMaintenanceEveryInt", null, ngvcOperation.getNgvcRecurringMaintenanceEveryInt()));
   }

   public static Date parseLdapDate(String timeString)
   {
      Date date = null;
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe and this
      // method is static. The pattern expects 14 digits, a dot, a fraction and a trailing Z; the Z
      // is matched as literal text, so the formatter's default time zone applies.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
      try {
         // Null or blank text and unparseable text all yield null; a parse failure is only logged
         // at debug level.
         if (timeString != null && timeString.trim().length() != 0) {
            date = dateFormat.parse(timeString.trim());
         }
      } catch (ParseException pe) {
         if (log.isDebugEnabled()) {
            log.debug("Parsing generalized time failed: " + timeString, pe);
         }
      }
      return date;
   }

   private void parseSviDatastores(Attributes poolEntry)
   {
      parseDatastores(poolEntry, false);
   }
   
   private void parseUnprimedDatastores(Attributes poolEntry)
   {
      parseDatastores(poolEntry, true);
   }
   
   /**
    * Reads the pool's datastore specs: a replica spec sets the replica datastore,
    * every other spec becomes an entry of the datastore list.
    */
   private void parseDatastores(Attributes poolEntry, boolean unprimedDatastore)
   {
      // With the attribute absent, the existing lists and replica datastore are left untouched.
      Attribute vmsDatastoreAttr = unprimedDatastore ? poolEntry.get("pae-UnprimedDatastores") : poolEntry.get("pae-SVIVmDatastore");
      if (vmsDatastoreAttr == null) {
         return;
      }
      String existingReplicaDatastore = unprimedDatastore ? unprimedReplicaDatastore : sviReplicaDatastore ;
      List<SVIDatastore> existingSviDatastore = unprimedDatastore ? unprimedDatastores : sviDatastores;
      // build new lists first so the existing ones stay intact if parsing fails
      try {
         List<SVIDatastore> newSviDatastores = new ArrayList<>();
         List<SVIDataStoreSpec> newSviDatastoreSpecs = new ArrayList<>();
         boolean foundReplicaDatastore = false;
         for (int i = 0; i < vmsDatastoreAttr.size(); i++) {
            Object vmsDatastore = vmsDatastoreAttr.get(i);
            // Null values are skipped and count neither as a replica nor as a list entry.
            if (vmsDatastore != null) {
                SVIDataStoreSpec svids = new SVIDataStoreSpec(vmsDatastore.toString());
                
                if (svids.isReplicaDisk()) {
                    // Replica DS is tracked separately from the list
                    String newSviReplicaDatastore = svids.getDatastorePath().trim();
                    foundReplicaDatastore = true;
                    
                    // A replica spec with an empty path clears the replica datastore instead of
                    // keeping the old one.
                    if (StringUtils.isEmpty(newSviReplicaDatastore)) {
                        if (existingReplicaDatastore != null) {
                            if(log.isDebugEnabled()) {
                                log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") + "sviReplicaDatastore was " + existingReplicaDatastore + "; is now <unset - no path in replica datastore spec>");
                            }
                            if (unprimedDatastore) {
                               unprimedReplicaDatastore = null;
                            } else {
                               sviReplicaDatastore = null;
                            }
                        }
                        
                    } else if (!newSviReplicaDatastore.equals(existingReplicaDatastore)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") +"sviReplicaDatastore was " + existingReplicaDatastore + "; is now " + newSviReplicaDatastore);
                        }
                        
                        if (unprimedDatastore) {
                           unprimedReplicaDatastore = newSviReplicaDatastore;
                        } else {
                           sviReplicaDatastore = newSviReplicaDatastore;
                        }
                    }
                } else {
                   // All other DS types are tracked as entries in a list
                   SVIDatastore newDS = new SVIDatastore(svids);
                   newSviDatastores.add(newDS);
                   newSviDatastoreSpecs.add(svids);
                   log.trace("Datastore is:" + vmsDatastore.toString());
                }
            }
         }
         // Only the count change is logged; the list is replaced on every successful parse.
         if (newSviDatastores.size() != existingSviDatastore.size()) {
            log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") +"vmSviDatastore list has now " + newSviDatastores.size() + " datastores");
         }
         // Specs are kept only for the regular datastores; the unprimed side keeps just the
         // datastore list.
         if (unprimedDatastore) {
            unprimedDatastores = newSviDatastores;
         } else {
            sviDatastores = newSviDatastores;
            sviDatastoreSpecs = newSviDatastoreSpecs;
         }
         // No replica spec among the values also clears the replica datastore.
         if (!foundReplicaDatastore) {
             if (existingReplicaDatastore != null) {
                 if(log.isDebugEnabled()) {
                     log.debug("Pool::" + getItemDn() + "::" + (unprimedDatastore ? "Unprimed " : "") + "sviReplicaDatastore was " + existingReplicaDatastore + "; is now <unset - no replica datastore spec>");
                 }
                 if (unprimedDatastore) {
                    unprimedReplicaDatastore = null;
                 } else {
                    sviReplicaDatastore = null;
                 }
             }
         }
      } catch (NamingException e) {
         if (log.isDebugEnabled()) {
            log.debug("Error parsing svi datastores. " + e.getMessage());
         }
      }
   }
   
}
