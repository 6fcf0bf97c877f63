/*
 * Emits one record per non-session pool read from the directory store, keyed by the hash-scrubbed
 * pool ID. Each record joins data from several sources: the vCenter cache gives the vCenter key
 * and, for automated pools, the parent VM's guest OS and hardware version. The desktop tracker
 * gives the agent version of the first live VM, and the pool's desktop object gives the
 * entitlement count and default protocol. A missing vCenter, parent VM or desktop only drops those
 * fields. A failure to list pools yields an empty list.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VACDesktopPoolCollector implements ICollector {

   private static final Logger logger = Logger.getLogger(VACDesktopPoolCollector.class);

    public static final String HZN_DESKTOP_POOL_TABLE = "hzn_desktop_pool";

    @Override
    public Frequency getFrequency() {
        return Frequency.LOW;
    }

    /**
     * Sampling collection method. Gets data from various components.
     *
     * @return recordList
     */
    @Override
    public IRecordList sample() {
        IRecordList records = RecordFactory.getInstance().getRecordList();
        // The list starts empty, so a failed directory read leaves nothing to loop over instead of
        // a null.
        List<DesktopPool> allPools = new ArrayList<>();

        // This returns other pool types too, such as session pools.
        try (VDIContext vdiContext = VDIContext.getDefaultContext()) {
            allPools = AdamPoolManager.getInstance().getAll(vdiContext);
        } catch (ADAMServerException e) {
            logger.debug("Failed to get pools for VAC desktop collector: ", e);
        }

        for (DesktopPool pool : allPools) {
            // Session pools are skipped.
            if (pool.isTsPool()) {
                continue;
            }

            // One row per pool
            IRecord poolRecord = RecordFactory.getInstance().getVacRecord(HZN_DESKTOP_POOL_TABLE,
                    (String) ScrubUtil.getHashScrubber().scrub(pool.getId()));
            Map<String, Object> poolRecordBody = poolRecord.getBody();

            // getVcForPool returns null when the vCenter is not cached or its first run is not
            // complete, which drops vc__fk and the parent VM fields.
            CachedVC cachedVC = getVcForPool(pool);

            // Optional since not all pools have a VC
            if (cachedVC != null) {
                // Join to vc table
                poolRecordBody.put("vc__fk", cachedVC.getInstanceUuid());
            }

            // Required fields
            poolRecordBody.put("pool_type", pool.getDeliveryModel().toString());
            // Persistent pools report "dedicated"; all others report "floating".
            poolRecordBody.put("assignment", pool.isPersistentPool() ? "dedicated" : "floating");
            // The size is the number of VM DNs listed on the pool, whether or not those VMs are
            // alive.
            poolRecordBody.put("current_size", pool.getVmDNs().size());

            // Manual pools skip the provisioning timing, image, agent version and clone type
            // fields.
            if (!pool.isManualPool()) {
                // Equal bounds mean every machine is built ahead of time: minimum 10 and maximum
                // 10 give "upfront", while minimum 2 and maximum 10 give "ondemand".
                String provisioningTiming = (pool.getMaximumCount() == pool.getMinimumCount()) ? "upfront" : "ondemand";
                poolRecordBody.put("provisioning_timing", provisioningTiming);

                DesktopPool.Image image = pool.getCurrentImage();
                // The parent VM lookup needs both the vCenter, for its GUID, and the current
                // image, for the parent VM MOID.
                if (cachedVC != null && image != null) {
                    CachedVirtualMachine cachedVirtualMachine = getParentVm(cachedVC, image);

                    if (cachedVirtualMachine != null) {
                        // Optional fields for pools created from VCs
                        poolRecordBody.put("guest_os_version", cachedVirtualMachine.getConfigGuestFullName());
                        poolRecordBody.put("hardware_version", cachedVirtualMachine.getConfigVersion());
                    }
                }

                // Optional field, taken from the first live VM of the pool
                for (String vmdn : pool.getVmDNs()) {
                    // The loop stops at the first VM the tracker reports alive, so the agent
                    // version reflects that single VM. If none is alive, the field is omitted.
                    VmInformation vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmdn);

                    if (vmInfo != null && vmInfo.isAlive()) {
                        poolRecordBody.put("hzn_agent_version", vmInfo.getAgentVersion("AGENTVERSION"));
                        break;
                    }
                }

                poolRecordBody.put("clone_type", pool.getDesktopSource().toString());
            }

            // The fields from here on are written for every pool type, manual or not.
            poolRecordBody.put("vsan_enabled", pool.isUseVSAN());

            // Joined desktop table fields for desktop information
            Desktop desktop = getDesktopForPool(pool);
            // When no desktop is returned, for example after a directory error, the entitlement
            // and protocol fields are omitted.
            if (desktop != null) {
                List<?> userSidDNs = desktop.getUserSidDNs();
                // A null SID list is reported as zero entitlements.
                poolRecordBody.put("num_entitled_users_or_groups", (userSidDNs == null) ? 0 : userSidDNs.size());
                poolRecordBody.put("default_protocol", desktop.getDefaultProtocol().toString());
            }

            poolRecordBody.put("3d_enabled", pool.isGRIDEnabled());
            poolRecordBody.put("html_access_enabled", pool.isHtmlAccessEnabled());

            // A null or an empty disk spec list both give false.
            boolean persistentDiskUsed = (pool.getPersistentDiskSpecs() != null &&
                    !pool.getPersistentDiskSpecs().isEmpty());
            poolRecordBody.put("persistent_disk_used", persistentDiskUsed);

            poolRecordBody.put("prod_ver", Version.getVersion());

            records.add(poolRecord);
        }
        return records;
    }

    /**
     * Opens its own default context for each pool, because the context used in sample is already
     * closed by this point. On an ADAMServerException it logs the error and returns null.
     */
    private Desktop getDesktopForPool(DesktopPool pool) {
        try (VDIContext vdiContext = VDIContext.getDefaultContext()) {
            return AdamDesktopManager.getInstance().getByPool(vdiContext, pool.getId());
        } catch (ADAMServerException e) {
            logger.error("Failed to get desktop for VAC desktop collector: " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to get desktop for VAC desktop collector: " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Looks up the image's parent VM MOID in the VM cache of the given vCenter. A cache miss is
     * logged and yields null.
     */
    private CachedVirtualMachine getParentVm(CachedVC cachedVC, DesktopPool.Image image) {
        try {
            return CachedVirtualMachine.get(cachedVC.getGuid(), image.getParentVmMOID());
        } catch (NotInCacheException e) {
            logger.error("Failed to get parent VM for VAC desktop collector: " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to get parent VM for VAC desktop collector: " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Passes the pool's vCenter DN through Utility.getCnFromDn to get the cache key. Returns the
     * vCenter only when its first run is complete, and null when the run is incomplete or the
     * vCenter is not cached.
     */
    private CachedVC getVcForPool(DesktopPool pool) {
        try {
            CachedVC cachedVC = CachedVC.get(Utility.getCnFromDn(pool.getVcDN()));
            if (Boolean.TRUE == cachedVC.isFirstRunComplete()) {
                return cachedVC;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("First run not yet complete for VC with DN " + pool.getVcDN());
            }
        } catch (NotInCacheException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to get VC with DN " + pool.getVcDN());
            }
        }

        return null;
    }
}
