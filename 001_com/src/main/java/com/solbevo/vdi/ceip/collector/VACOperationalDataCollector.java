/*
 * Builds one operational telemetry record per sample. It loads pools, vCenters, capacity
 * providers, the common configuration, UEM servers and external deployments through a single
 * default directory context. Helper methods then fill the record's body map with counts, flags and
 * version lists. If any of those directory reads throws ADAMServerException, an empty record list
 * is returned and no helper runs. Every helper writes its own keys into the shared props map: the
 * pool, VC and capacity-provider helpers use the lists loaded earlier, while the rest query the
 * desktop tracker, the VC cache, licensing and linked-mode utilities directly.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.adam.AdamExternalServerManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUEMServerManager;
import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.util.CollectorUtil;
import com.solbevo.vdi.common.winauth.license.SubscriptionLicenseUtils;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionCounters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VACOperationalDataCollector implements ICollector {
    private static final Logger logger = Logger.getLogger(VACOperationalDataCollector.class);
    public static final String HZN_OPERATIONAL_DATA = "hzn_operational_data";
    /**
     * Overwritten on every collect by addLicenseProps; it holds "none" only until the first run.
     */
    private static String licenseKey = "none";
    /**
     * Updated only when the current license is a subscription license, so it keeps its last value
     * across runs with other licenses.
     */
    private static String customerId = "none";

    @Override
    public ICollector.Frequency getFrequency() {
        return ICollector.Frequency.LOW;
    }

    @Override
    public IRecordList sample() {
        // Delegates to the static collect, so both paths produce the same record.
        return collect();
    }
    
    public static IRecordList collect() {
        IRecordList returnList = RecordFactory.getInstance().getRecordList();
        // The record is tagged with the scrubbed node ID and a single record is built per call;
        // every helper below adds its keys to this record's body map.
        IRecord np = RecordFactory.getInstance().getVacOperationalRecord(HZN_OPERATIONAL_DATA, CEIP.getScrubbedNodeID());
        Map<String, Object> props = np.getBody();
        
        // After a successful try, pools, vcs and capacityProviders are all replaced by the getAll
        // results; on failure the method returns before any of them is read.
        List<DesktopPool> pools = new ArrayList<DesktopPool>();
        List<VC> vcs = null;
        List<CapacityProvider> capacityProviders = null;
        List<?> uemServers = null;
        List<?> externalServers = null;
        // try-with-resources closes the context once the last directory read completes, even when
        // a read throws.
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
			pools = AdamPoolManager.getInstance().getAll(ctx);
			vcs = AdamVCManager.getInstance().getAll(ctx);
			capacityProviders = AdamCapacityProviderManager.getInstance().getAll(ctx);
			CommonConfiguration cc = ADAMCommonConfigManager.Factory.getInstance().getById(ctx, "COMMON");
			// deployment_type is written inside the try, so it lands in props before any helper
			// runs.
			props.put("deployment_type", cc.getDeploymentType());
			uemServers = AdamUEMServerManager.getInstance().getAll(ctx);
			externalServers = AdamExternalServerManager.getInstance().getExternalDeployments(ctx);
         } catch (ADAMServerException e) {
            logger.debug("Failed to get pools for VAC desktop collector: ", e);
            // Any data already loaded is discarded; the caller gets a list without np rather than
            // a partial record.
            return returnList;
         }
        
        addPoolCounts(pools, props);
        addLicenseProps(props);
        addVcDeploymentTypes(vcs, props);
        addFederationId(props);
        addSessionCounters(props);
        addSessionProtocolCounts(props);
        addCapacityProviderProps(capacityProviders, props);
        addPrismPoolCount(props);
		addVcenterVersions(props);
		addOpenShiftPoolCounts(props);
        // These two counts are written only when the lookups returned a list; otherwise the keys
        // are absent from the record.
        if(externalServers != null) {
        	props.put("num_external_deployments", externalServers.size());
        }
        if (uemServers != null) {
        	props.put("num_uem_servers", uemServers.size());
        }
        returnList.add(np);
        return returnList;
    }

    /**
     * Assigns each pool to the first category it matches, in this order: instant, full-clone
     * (VC-backed and provisioned), manual, terminal-service farm, then AWS. A pool that matches
     * none is counted nowhere but can still set the VSAN and GRID flags. VM counts are summed only
     * for instant and full-clone pools. Example: an instant farm with 3 VMs plus a manual pool
     * gives num_icfarms 1, num_icVMs 3 and num_manpools 1.
     */
    private static void addPoolCounts(List<DesktopPool> pools, Map<String, Object> props) {
        // Which features are in use:
        boolean isVSAN = false;
        boolean isGrid = false;

        int numIcVMs = 0;
        int numFCVMs = 0;
        int numICPools = 0;
        int numFCPools = 0;
        int numManPools = 0;
        int numICFarms = 0;
        int numManFarms = 0;
        int numAwsPools = 0;

        for (DesktopPool pool : pools) {
            // OR-accumulation makes each flag true as soon as any single pool uses the feature.
            isVSAN = isVSAN || pool.isUseVSAN();
            isGrid = isGrid || pool.isGRIDEnabled();

            if (pool.isInstantPool()) {
                numIcVMs += pool.getVmDNs().size();

                // Instant pools are split by isTsPool: farms go to num_icfarms, the rest to
                // num_icpools.
                if (pool.isTsPool()) {
                    numICFarms++;
                } else {
                    numICPools++;
                }
            } else if (pool.isVcPool() && pool.isProvisionedPool()) {
                numFCVMs += pool.getVmDNs().size();
                numFCPools++;
            } else if (pool.isManualPool()) {
                numManPools++;
            } else if (pool.isTsPool() && pool.isTerminalService()) {
                numManFarms++;
            } else if (pool.isAWSPool()) {
            	numAwsPools++;
            }
        }

        props.put("vsan_enabled", isVSAN);
        props.put("vgpu_enabled", isGrid);

        props.put("num_icfarms", numICFarms);
        props.put("num_icpools", numICPools);
        props.put("num_icVMs", numIcVMs);
        props.put("num_fcpools", numFCPools);
        props.put("num_fcVMs", numFCVMs);
        props.put("num_manfarms", numManFarms);
        props.put("num_manpools", numManPools);
        props.put("num_awspools", numAwsPools);
    }

    /**
     * Counts tracker pools that are CPE-provisioned and whose source is exactly "PRISM". The match
     * is case-sensitive, so "prism" is not counted.
     */
    private static void addPrismPoolCount(Map<String, Object> props) {
    	Set<PoolInformation> poolInfos = DesktopTracker.getInstance().getAllPools();
    	Iterator<PoolInformation> it = poolInfos.iterator();
    	int numPrismPools = 0;
    	while (it.hasNext()) {
    		PoolInformation pool = it.next();
			if (pool.isCpeProvisioned() && "PRISM".equals(pool.getSource())) {
    			numPrismPools++;
    		}
    	}
    	props.put("num_prism_pools", numPrismPools);
    }

    /**
     * Makes its own pass over the tracker's pools, counting CPE-provisioned pools with source
     * exactly "OPENSHIFT" and splitting them by isFarm into farm and pool counts.
     */
    private static void addOpenShiftPoolCounts(Map<String, Object> props) {
    	Set<PoolInformation> poolInfos = DesktopTracker.getInstance().getAllPools();
    	Iterator<PoolInformation> it = poolInfos.iterator();
    	int numOpenshiftPools = 0;
    	int numOpenshiftFarms = 0;
    	while (it.hasNext()) {
    		PoolInformation pool = it.next();
			if (pool.isCpeProvisioned() && "OPENSHIFT".equals(pool.getSource())) {
				if (pool.isFarm()) {
					numOpenshiftFarms++;
				} else {
					numOpenshiftPools++;
				}
    		}
    	}
    	props.put("num_openshift_pools", numOpenshiftPools);
    	props.put("num_openshift_farms", numOpenshiftFarms);
    }

    private static void addLicenseProps(Map<String, Object> props) {
         // Refreshes the static licenseKey before it is reported and tested.
         licenseKey = CollectorUtil.getLicenseKey();
         props.put("license_key", licenseKey); 
         props.put("prod_ver", Version.getVersion());
         props.put("Subscription_license", SubscriptionLicenseUtils.isSubscriptionLicense(licenseKey));
        // Customer ID, originator and sync time are added only for a subscription license; for
        // other licenses those keys are absent.
        if(SubscriptionLicenseUtils.isSubscriptionLicense(licenseKey)){
            customerId = CollectorUtil.getCustomerID(licenseKey);
            props.put("customer_id", customerId);
            props.put("originator", CollectorUtil.getOriginator(licenseKey));
            props.put("license_sync_time", CollectorUtil.getLicenseSyncTime(licenseKey));
        }
       
    }
    
    /**
     * Joins the VCs' deployment types with a bare comma in list order. The sep variable keeps a
     * separator off the first entry, so types A and B give "A,B" and no VCs gives "".
     */
    private static void addVcDeploymentTypes(List<VC> vcs, Map<String, Object> props) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (VC vc : vcs) {
            sb.append(sep).append(vc.getDeploymentType());
            sep = ",";
        }
        props.put("vc_deployment_type", sb.toString());
    }
  
    /**
     * Records one entry per cached VC that passed its first run, and one per cached host under
     * such a VC. Duplicates are kept, so two VCs on the same version list it twice. If getGuids
     * throws NotInCacheException, both lists stay empty and both keys are set to "". Each list is
     * sorted ascending before being comma-joined.
     */
    private static void addVcenterVersions(Map<String, Object> props) {
    	List<String> vcenterVersions = new ArrayList<>();
		List<String> vsphereVersions = new ArrayList<>();

		List<String> vcGuids = null;
		try {
			vcGuids = CachedVC.getGuids();
			for (String vcGuid : vcGuids) {
				collectVcVersions(vcGuid, vcenterVersions, vsphereVersions);
			}

		} catch (NotInCacheException e) {
			// no vc record, ignore and continue
			logger.debug("No VCs in cache");
		}

		vcenterVersions.sort(VACOperationalDataCollector::compareVersions);
		vsphereVersions.sort(VACOperationalDataCollector::compareVersions);

		props.put("vcenter_versions", String.join(",", vcenterVersions));
		props.put("vsphere_versions", String.join(",", vsphereVersions));
	}

	/**
	 * Compares dotted versions segment by segment as integers, treating a missing segment as 0.
	 * For example, "7.0" versus "7.0.3" compares 7=7, 0=0, then 0<3 and returns -1, while "7.0"
	 * and "7.0.0" compare equal. Each segment must parse with Integer.parseInt, otherwise
	 * NumberFormatException is thrown out of the sort.
	 */
	private static int compareVersions(String v1, String v2) {
		// Handle "unknown" string first
		if ("unknown".equals(v1) || "unknown".equals(v2)) {
			// Two "unknown" values compare equal; if only v1 is "unknown" the result is 1, so
			// "unknown" sorts after every real version.
			return Boolean.compare("unknown".equals(v1), "unknown".equals(v2));
		}

		String[] v1Parts = v1.split("\\.");
		String[] v2Parts = v2.split("\\.");

		int maxLength = Math.max(v1Parts.length, v2Parts.length);

		for (int i = 0; i < maxLength; i++) {
			int v1Part = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
			int v2Part = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;

			int comparison = Integer.compare(v1Part, v2Part);
			if (comparison != 0) {
				return comparison;
			}
		}

		return 0;
	}

	/**
	 * Adds this VC's version and then its hosts' versions. A VC missing from the cache, or whose
	 * isFirstRunComplete is null or false, contributes nothing, and its hosts are skipped too.
	 */
	private static void collectVcVersions(String vcGuid, List<String> vcenterVersions, List<String> vsphereVersions) {
		CachedVC vcRecord;
		try {
			vcRecord = CachedVC.get(vcGuid);
		} catch (NotInCacheException e) {
			// no vc record, ignore and continue
			logger.debug("Unable to find cached VC with ID " + vcGuid);
			return;
		}
		// skip VCs whose first run has not completed yet
		if (Boolean.TRUE != vcRecord.isFirstRunComplete()) {
			logger.debug("First run not yet complete for VC with ID " + vcGuid);
			return;
		}

		String version = vcRecord.getVersion();
		// A null version is recorded as "unknown", so the VC still produces one entry.
		vcenterVersions.add((version != null) ? version : "unknown");
		collectHostSystemVersions(vcGuid, vsphereVersions);
	}

	/**
	 * If the VC has no host list in the cache, no host versions are added for it. A single missing
	 * host is handled per host below, so it does not stop the remaining hosts.
	 */
	private static void collectHostSystemVersions(String vcGuid, List<String> vsphereVersions) {
		try {
			List<String> hostMoIds = CachedHostSystem.getMoids(vcGuid);
			for (String hostMoId : hostMoIds) {
				collectHostSystemVersion(vcGuid, hostMoId, vsphereVersions);
			}
		} catch (NotInCacheException e) {
			// no host system records, ignore and continue
			logger.debug("No ESXi hosts in cache for VC with ID " + vcGuid);
		}
	}

	private static void collectHostSystemVersion(String vcGuid, String hostMoId, List<String> vsphereVersions) {
		try {
			CachedHostSystem hostSystemRecord = CachedHostSystem.get(vcGuid, hostMoId);
			String version = hostSystemRecord.getConfigProductVersion();
			// As with VCs, a host with a null product version is listed as "unknown".
			vsphereVersions.add((version != null) ? version : "unknown");
		} catch (NotInCacheException e) {
			// no host system record, ignore and continue
			logger.debug("Unable to find cached host with moid " + hostMoId + " for VC with ID " + vcGuid);
		}
	}

    /**
     * fed_id is present only when linked mode is enabled; otherwise the key is left out.
     */
    private static void addFederationId(Map<String, Object> props) {
        if (LinkedModeDataUtil.CommonConfigUtil.isLinkedModeEnabled()) {
            String fedId = LinkedModeDataUtil.GlobalPropertiesUtil.getFederationId();
            props.put("fed_id", fedId);
        }
    }

    private static void addSessionCounters(Map<String, Object> props) {
        SessionCounters tracker = DesktopTracker.getInstance().getSessionCounters();
        props.put("num_nu_countdaily", tracker.getNumNUCountHighDaily());
        props.put("num_ccu_countdaily", tracker.getNumCCUCountHighDaily());
        props.put("max_historical_daily_ccu", tracker.getNumCCUCountHistoricHigh());
        props.put("max_historical_daily_nu", tracker.getNumNUCountHistoricHigh());
        // The tracker's timestamp values are wrapped in Date objects via the Date(long)
        // constructor.
        props.put("max_historical_daily_ccu_date", new Date(tracker.getMaxHistoricalDailyCCUTimeStamp()));
        props.put("max_historical_daily_nu_date", new Date(tracker.getMaxHistoricalDailyNuTimeStamp()));
        props.put("last_ccu_reset_date", new Date(tracker.getLastCCUResetTimeStamp()));
        props.put("last_nu_reset_date", new Date(tracker.getLastNUResetTimeStamp()));
    }

    /**
     * Counts every session on every tracked machine twice: once by protocol and once by client
     * type. Both comparisons ignore case. Values outside the listed names are counted in neither
     * tally. Example: a session with protocol "blast" and client type "Windows" increments
     * bSessions and wClientSession.
     */
    private static void addSessionProtocolCounts(Map<String, Object> props) {
        int bSessions = 0;
        int pSessions = 0;
        int rSessions = 0;

        int wClientSession = 0;
        int lClientSession = 0;
        int macClientSession = 0;
        int iosClientSession = 0;
        int andClientSession = 0;
        int chrClientSession = 0;
        int htmlClientSession = 0;

        Collection<MachineInformation> machines = DesktopTracker.getInstance().getAllMachines();
        for (MachineInformation machine : machines) {
            // Machines with no current state are skipped, so their sessions are not counted.
            if (machine.getCurrentState() != null) {
                Collection<SessionInformation> sessions = machine.getCurrentState().getSessions();
                for (SessionInformation session : sessions) {
                    String prot = session.getProtocol();
                    if ("BLAST".equalsIgnoreCase(prot)) {
                        bSessions++;
                    } else if ("PCoIP".equalsIgnoreCase(prot)) {
                        pSessions++;
                    } else if ("RDP".equalsIgnoreCase(prot)) {
                        rSessions++;
                    }
                    String clientType = session.getClientType();
                    if ("linux".equalsIgnoreCase(clientType)) {
                        lClientSession++;
                    } else if ("windows".equalsIgnoreCase(clientType)) {
                        wClientSession++;
                    } else if ("mac".equalsIgnoreCase(clientType)) {
                        macClientSession++;
                    } else if ("ios".equalsIgnoreCase(clientType)) {
                        iosClientSession++;
                    } else if ("android".equalsIgnoreCase(clientType)) {
                        andClientSession++;
                    } else if ("chrome".equalsIgnoreCase(clientType)) {
                        chrClientSession++;
                    } else if ("htmlaccess".equalsIgnoreCase(clientType)) {
                        htmlClientSession++;
                    }
                }
            }
        } 

        props.put("num_blast_sessions", bSessions);
        props.put("num_pcoip_sessions", pSessions);
        props.put("num_rdp_sessions", rSessions);
        props.put("num_windows_client_session", wClientSession);
        props.put("num_linux_client_session", lClientSession);
        props.put("num_mac_client_session", macClientSession);
        props.put("num_ios_client_session", iosClientSession);
        props.put("num_android_client_session", andClientSession);
        props.put("num_chrome_client_session", chrClientSession);
        props.put("num_html_client_session", htmlClientSession);

    }
    
    /**
     * Joins all provider types with ", " (comma and space, unlike the VC list), and
     * numCapacityProviders counts every provider. The IAM flag becomes true if any AWS_CORE
     * provider has both key and ID non-null. Example: an AWS_CORE provider with key and ID plus an
     * OPENSHIFT provider gives "AWS_CORE, OPENSHIFT", a count of 2, a true flag and one OpenShift
     * provider.
     */
    private static void addCapacityProviderProps(List<CapacityProvider> capacityProviders, Map<String, Object> props) {
        List<String> providerTypeArr = new ArrayList<>();
        boolean isIAMAccessKeyPresent = false;
    	int numOpenshiftCapacityProviders = 0;

        for (CapacityProvider capacityProvider : capacityProviders) {
            String providerType = capacityProvider.getProviderType();
        	providerTypeArr.add(providerType);
            if("AWS_CORE".equalsIgnoreCase(providerType)) {
                if(null != capacityProvider.getProviderKey() && null != capacityProvider.getProviderId()) {
                    isIAMAccessKeyPresent = true;
                }
            } else if("OPENSHIFT".equalsIgnoreCase(providerType)) {
            	numOpenshiftCapacityProviders++;
            }
        }

        props.put("isIAMAccessKeyPresent", isIAMAccessKeyPresent);
        props.put("providerType", String.join(", ", providerTypeArr));
        props.put("numCapacityProviders", providerTypeArr.size());
        props.put("num_openshift_capacity_providers", numOpenshiftCapacityProviders);
    }
    
    
}
