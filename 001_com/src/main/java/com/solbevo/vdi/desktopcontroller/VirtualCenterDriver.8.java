package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.commonutils.GraphicsMemoryUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.MachineId;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.ManagedObjectReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);
    private final EventLogger events = new EventLogger();
    
    // service connections
    protected ServiceConnection25 serviceConnection25;
    
    // class members
    private boolean disableSvgaConfig = false;
    private boolean disablePageShareConfig = false;
    private boolean enableGraphicsMemoryConfig = false;

    /**
     * Together with allowHpet=false, this is the HW version from which HPET is left alone.
     */
    private int allowHpetFromVmVersion = Integer.MAX_VALUE;
    private boolean allowHpet = true;
    
    /**
     * Does an initial configuration of this VM.
     * This includes checking and possibly updating the machine id, the HPET setting
     * and the screen DMA setting.
     * @param vmInfo to configure
     */
    public void configureVm(VmInformation vmInfo) {
    	try {
            // Determine the current MID from the VM.
    		ManagedObjectReference vmRef = new ManagedObjectReference();
    		vmRef.setValue(vmInfo.getMoid());
    		vmRef.setType("VirtualMachine");
    		
    		// The order of these names must match the propValues indexes read below.
    		String[] propNames = {"config.extraConfig[\"machine.id\"].value", "config.version",
    				"config.extraConfig[\"hpet0.present\"].value"};
            Object[] propValues = serviceConnection25.getProperties(vmRef, propNames);
            String currentConfig = (String) propValues[0];
            String vmVersionStr = (propValues[1] instanceof String) ? (String) propValues[1] : null;
            // An absent HPET value counts as enabled, so a VM with no hpet0.present entry is still
            // reconfigured to disable it.
            String currentHpetValue = (propValues[2] instanceof String) ? (String) propValues[2] : "true";

            boolean isEnableScreenDMA = thePoolManager.isEnableScreenDMA() &&
                    determineEnableScreenDMA(vmInfo) && vmInfo.getPoolInformation().isScreenDMAManaged();

            // The three maps use distinct keys, so putAll never overwrites an earlier entry.
            Map<String, String> extraConfig = this.getMachineIdExtraConfig(vmInfo, currentConfig);
    		extraConfig.putAll(this.getHpetExtraConfig(vmInfo.getPoolInformation().getName(),
    				vmInfo.getVmPath(), vmVersionStr, currentHpetValue));
    		extraConfig.putAll(getScreenDmaExtraConfig(isEnableScreenDMA));
    		
    		// With nothing to change, the VM is not reconfigured and is not marked configured.
    		if (!extraConfig.isEmpty()) {
    			if (log.isDebugEnabled()) {
                    log.debug("Pool " + vmInfo.getPoolInformation().getName() + "::Configuring VM " + vmInfo.getVmPath());
                }

    			try {
                    VmController25 vmController = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(), serviceConnection25);
    				vmController.setExtraConfig(extraConfig, null);
    				// The VM is marked configured only after setExtraConfig returned without a
    				// VmException25.
    				vmInfo.setConfigured(true);
                    if (log.isDebugEnabled()) {
                        log.debug("Initial configuration on VM " + vmInfo.getVmPath() + " succeeded. " + extraConfig);
                    }
                    // The event is sent only when the recorded state was unset or disabled, so
                    // repeated successful passes do not repeat it.
                    if (isEnableScreenDMA && vmInfo.isScreenDMAConfigUnsetOrDisabled()) {
                        Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIGURED);
                        event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
                        event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
                        event.put(EventAttribute.PROP_POOL_ID, vmInfo.getPoolInformation().getName());
                        events.send(event);
                    }
                    vmInfo.setScreenDMAConfig(true);
    			} catch (VmException25 e) {
                    log.warn("Problem initial configuring VM " + vmInfo.getVmPath() + ": " + e.getMessage());
                    // The state is recorded as false after the failure event, so a further failure
                    // does not send the event again.
                    if (isEnableScreenDMA && vmInfo.isScreenDMAConfigUnsetOrEnabled()) {
                        Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIG_FAILED);
                        event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
                        event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
                        event.put(EventAttribute.PROP_POOL_ID, vmInfo.getPoolInformation().getName());
                        events.send(event);
                        vmInfo.setScreenDMAConfig(false);
                    }
    			}
    		}
    	} catch (Exception e) {
            // Any other failure leaves the configured flag unset, so the VM is retried on a later
            // pass.
            log.warn("Initial configuration on VM " + vmInfo.getVmPath() + " failed (" + e.getMessage() + "). Will retry by VC driver.", e);
    	}
    }

	/**
	 * Also stores the merged machine ID on vmInfo when a change is needed. Returns an empty map
	 * otherwise.
	 */
	public Map<String, String> getMachineIdExtraConfig(VmInformation vmInfo,
			String currentConfig) {
		// Determine whether we have changed / need to change the Machine ID.
        Map<String, String> extraConfig = new HashMap<>();
		MachineId currentMid = new MachineId(currentConfig);
		MachineId expectedMid = this.determineUpdateMachineId(vmInfo, currentMid);

		// A null result from determineUpdateMachineId means the machine ID needs no change.
		if (expectedMid != null) {
            // Merge any values from the current Machine ID and the new config values that we expect to set.
            vmInfo.setCurrentConfig(currentMid.merge(expectedMid).toString());
            extraConfig.put("machine.id", vmInfo.getCurrentConfig());
        }
		return extraConfig;
	}

	/**
	 * Returns hpet0.present=false only when HPET is disallowed, the version is in range and HPET
	 * is not already off. Otherwise returns an empty map.
	 */
	public Map<String, String> getHpetExtraConfig(String poolName,
			String vmPath, String vmVersionStr, String currentHpetValue) {
		Map<String, String> extraConfig = new HashMap<>();
		if (!allowHpet) {
			int vmVersion = VCUtils.getVmVersionInt(vmVersionStr);
			// Only HW 8 and later are touched, and only up to the configured cut-off. With the
			// default cut-off of Integer.MAX_VALUE, every version from 8 up is affected. With a
			// cut-off of 13, versions 8 to 12 are affected.
			if (vmVersion >= 8 && vmVersion < allowHpetFromVmVersion) {
				// The match ignores case. Any other value, including "true", is overwritten with
				// "false".
				if ("false".equalsIgnoreCase(currentHpetValue)) {
					// HPET already disabled; do nothing
					if(log.isTraceEnabled()) {
						log.trace("Pool " + poolName + "::VM " + vmPath + " already has HPET disabled");
					}
				} else {
					extraConfig.put("hpet0.present", "false");
				}
            }
		}
		return extraConfig;
	}

	public Map<String, String> getScreenDmaExtraConfig(boolean isEnableScreenDMA) {
		Map<String, String> extraConfig = new HashMap<>();
        if (isEnableScreenDMA) {
            // Only ever sets TRUE; screen DMA is never switched off from here.
            extraConfig.put("svga.enableScreenDMA", "TRUE");
        }
		return extraConfig;
	}
    
    /**
     * Determine the extra config values that need to be persisted on the VM to match
     * the pool data from LDAP
     * @param vmInfo the VM to check
     * @return the SVGA and page sharing changes; empty if no update is needed or the
     * VM could not be checked
     */
    public PendingOperation.ExtraConfigChanges getUpdatedExtraConfig(VmInformation vmInfo) {
    	PendingOperation.ExtraConfigChanges updatedExtraConfig = new PendingOperation.ExtraConfigChanges();
    	StringBuilder sb = new StringBuilder("VM[");
    	// A null vmInfo yields empty changes rather than null.
    	if (vmInfo == null) {
    		if (log.isTraceEnabled()) {
    			log.trace("getUpdatedExtraConfig - didn't run as vmInfo wasn't provided.");
    		}
    		return updatedExtraConfig;
    	} else {
    		sb.append("name:").append(vmInfo.getName());
    		sb.append(",moid:").append(vmInfo.getMoid());
    		sb.append("] ");
    		sb.append(vmInfo.getNormalizedItemDn());
    	}
    	String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            // A VM missing from the cache yields empty changes.
            return updatedExtraConfig;
        }

        updatedExtraConfig.addSvgaChanges(
        		getUpdatedSVGAExtraConfig(vmInfo.getExtraConfig(), vmLog, vm, null, false) );
        updatedExtraConfig.addPageShareChanges(
                getUpdatedPageShareExtraConfig(vmInfo, vmLog, vm));
    	
    	return updatedExtraConfig;
    }
    
    /**
     * Determine whether we need to enable the ScreenDMA extra config on the VM.
     * This is the case when the cached VM does not have its ScreenDMA extra config
     * option set to true.
     *
     * @param vmInfo provide vm information needed to determine the update
     * @return true if ScreenDMA extra config option should be enabled
     */
    public boolean determineEnableScreenDMA(VmInformation vmInfo) {
        if (vmInfo == null) {
            if (log.isTraceEnabled()) {
                log.trace("getEnableScreenDMAExtraConfig - didn't run as vmInfo wasn't provided.");
            }
            return false;
        }
        StringBuilder sb = new StringBuilder("VM[");
        sb.append("name:").append(vmInfo.getName());
        sb.append(",moid:").append(vmInfo.getMoid());
        sb.append(']');
        String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            return false;
        }

        String screenDMA = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.SVGA_ENABLE_SCREEN_DMA);

        boolean isEnableScreenDMA = false;

        // Null, or any value other than "true" (ignoring case), means screen DMA still has to be
        // enabled.
        if (screenDMA == null || !screenDMA.equalsIgnoreCase("true")) {

        	log.debug( "For VM: "+vm.getName() +
        			" vmInfo: "+vmInfo.getName() +
        			" running on ESX: "+vm.getSummaryRuntimeHost() +
        			" ScreenDMA extra config option value: "+screenDMA);

	            isEnableScreenDMA = true;
        }

       return isEnableScreenDMA;
    }

    /**
     * Determine whether screen DMA require FSR is to be set based on the current host version
     * @param vmInfo provide vm information needed to determine the update
     * @return true if the VM is powered on and its host version is later than 6.0
     */
    public boolean determineScreenDMARequireFSR(VmInformation vmInfo) {
        // A powered-off VM returns false without any cache lookup.
        if (!vmInfo.isPoweredOn()) {
            return false;
        }

        StringBuilder sb = new StringBuilder("VM[");
        sb.append("name:").append(vmInfo.getName());
        sb.append(",moid:").append(vmInfo.getMoid());
        sb.append(']');
        String vmLog = sb.toString();

        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            return false;
        }

        String hostMoid = vm.getSummaryRuntimeHost();

        boolean isFSRRequired = false;

        try {
            CachedHostSystem hostcache = CachedHostSystem.get(guid, hostMoid);
            String hostVer = hostcache.getConfigProductVersion();

            if(log.isDebugEnabled()) {
                log.debug("Current host version for VM " + vmLog + " is: " + hostVer);
            }
            // The host version must compare strictly greater than "6.0". A failed lookup below
            // leaves the result false.
            isFSRRequired = VCUtils.compareVersions("6.0", hostVer) < 0;
        }
        catch (NotInCacheException e) {
            log.error("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog);
            if (log.isDebugEnabled()) {
                log.debug("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog, e);
            }
        }
        catch (Exception e) {
            log.error("Could not check host version for settings ScreenDMA config option for " + vmLog  + ". " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Could not check host version for settings ScreenDMA config option for " + vmLog, e);
            }
        }

        return isFSRRequired;

    }

    /**
     * Calculator class which computes the Hardware Version 11 video memory parameters
     * (vramSize and graphicsMemoryKB) for a VM.
     */
    private static class HW11GraphicsMemoryCalculator {
        private final long vramSize;
        private final long graphicsMemoryKB;

        /**
         * Constructor accepting all required parameters from LDAP.
         *
         * @param totalMemory the amount of memory in kilobytes that is configured for the VM
         * @param maxVramForHost host specific maximum of vram - depends on host version and vm hw version
         */
        private HW11GraphicsMemoryCalculator(long totalMemory, long maxVramForHost) {
            // Values are in KB. With totalMemory 131072 (128 MB) and a 262144 limit, vramSize is
            // 131072 and graphicsMemoryKB is 4 x 131072 = 524288. With totalMemory 32768, 4x gives
            // 131072, which is raised to the 262144 floor. With totalMemory 1048576, vramSize is
            // capped at 262144 and 4x (4194304) is cut to 2097152.
            long vramSize = Math.min(totalMemory, maxVramForHost);

            vramSize = GraphicsMemoryUtil.roundTo64KBoundary(vramSize);

            // graphicsMemoryKB is four times the total memory, at least 256 MB
            long graphicsMemoryKB = Math.max(totalMemory * 4, (1024 * 256));
            // and at most 2 GB
            graphicsMemoryKB = Math.min(graphicsMemoryKB, (1024 * 1024 * 2));
            // Keeps graphicsMemoryKB >= vramSize. Callers in this class pass limits of at most 256
            // MB, and that never exceeds the 256 MB floor, so only a larger maxVramForHost can
            // reach this branch.
            if(graphicsMemoryKB < vramSize) {
                log.warn("The calculated value of graphicsMemoryKB (" + graphicsMemoryKB +
                        ") is less than vramSize (" + vramSize + ")");
                graphicsMemoryKB = vramSize;
            }
            graphicsMemoryKB = GraphicsMemoryUtil.roundTo4096KBoundary(graphicsMemoryKB);
            this.vramSize = vramSize;
            this.graphicsMemoryKB = graphicsMemoryKB;
        }

        private long getVramSize() {
            return vramSize;
        }
        private long getGraphicsMemoryKB() {
            return graphicsMemoryKB;
        }
    }

    public Map<String, String> getSVGAExtraConfigForNgvc(String masterVmMoid, PoolInformation poolInfo, String targetHostMoid) {
    	Map<String, String> updatedExtraConfig = new HashMap<>();
    	StringBuilder sb = new StringBuilder("Pool [");
    	sb.append("name:").append(poolInfo.getName());
    	sb.append(']');
		String vmLog = sb.toString();
        CachedVirtualMachine vm;
        try {
            vm = CachedVirtualMachine.get(guid, masterVmMoid);
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled()) {
                log.debug("VC reports that VM no longer exists: " + vmLog);
            }
            // A master VM missing from the cache yields an empty map. Disabled or absent SVGA
            // config yields null from the call below.
            return updatedExtraConfig;
        }
        
    	return getUpdatedSVGAExtraConfig(poolInfo.getExtraConfig(), vmLog, vm, targetHostMoid, true);
    }
    
    /**
     * Determine the SVGA extra config to set on a VM from the LDAP extra config.
     *
     * @param cachedLdapExtraConfig extra config from LDAP, not modified
     * @param vmLog VM description used in log messages
     * @param vm - Master parent cached VM
     * @param targetHostMoid - Host MOID of host on which we are considering linked clone deployment or  
     *                         reconfiguration for an instant clone.  Provide null if this is not needed
     *                         otherwise the host will be picked from vm summary runtime host key
     * @param isNgvc - return the adjusted LDAP extra config without comparing it to the VM
     * @return the extra config to set, or null if no update is needed
     */
	private Map<String, String> getUpdatedSVGAExtraConfig(Map<String, String> cachedLdapExtraConfig, String vmLog, CachedVirtualMachine vm, String targetHostMoid, boolean isNgvc) {
	
    	/*
    	 * Return a null Map for safety, if SVGA config checks or updates 
    	 * are explicitly disabled
    	 */
    	if (disableSvgaConfig) {
    		if (log.isTraceEnabled()) {
    			log.trace("SVGA extraConfig checks explicitly disabled for this VC for " + vmLog);
    		}
    		return null;
    	}
    	
        // Both the disabled case above and an absent or empty LDAP config mean no SVGA change
        // (null).
        if (cachedLdapExtraConfig == null || cachedLdapExtraConfig.size() == 0) {
        	if (log.isTraceEnabled()) {
        		log.trace("getUpdatedExtraConfig - no extraConfig defined for " + vmLog);
        	}
            return null;
        }
        
        // We shouldn't change the cachedLdapExtraConfig our input map, so create our own
        Map<String, String> ldapExtraConfig = new HashMap<>(cachedLdapExtraConfig);
        
        /*
         * Determine if the user requested 3D and note the host version
         */
        Boolean is3dEnabledLdap = Boolean.parseBoolean(ldapExtraConfig.get("mks.enable3d"));
        // A target host, when given, takes precedence over the host the VM is running on.
        String hostMoid = (targetHostMoid != null) ? targetHostMoid : vm.getSummaryRuntimeHost();
        boolean hostEarlierThan5_0 = false;
        boolean hostLaterThanOrEqualTo5_1 = false;
        boolean hostLaterThanOrEqualTo6_0 = false;
        boolean hostLaterThanOrEqualTo7_0 = false;
        String hostVer = "unknown";
        // If the host MOID is missing or the lookup fails, every host flag stays false. The VM
        // then gets the 128 MB default limit, no HW 11 handling and no pre-5.0 3D override.
        if (hostMoid != null) {
            try {
                CachedHostSystem hostcache = CachedHostSystem.get(guid, hostMoid);
                hostVer = hostcache.getConfigProductVersion();
                // True only when "5.0" compares greater than the host version.
                hostEarlierThan5_0 = VCUtils.compareVersions("5.0", hostVer) == 1;
                hostLaterThanOrEqualTo5_1 = VCUtils.compareVersions("5.1", hostVer) <= 0;
                hostLaterThanOrEqualTo6_0 = VCUtils.compareVersions("6.0", hostVer) <= 0;
                hostLaterThanOrEqualTo7_0 = VCUtils.compareVersions("7.0", hostVer) <= 0;
            }
            catch (NotInCacheException e) {
                log.error("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog);
                if (log.isDebugEnabled()) {
                    log.debug("Could not find host " + hostMoid + " in cache for VC " + guid + " for " + vmLog, e);
                }
            }
            catch (Exception e) {
                log.error("Could not check host version for video settings compatibility for " + vmLog  + ". " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Could not check host version for video settings compatibility for " + vmLog, e);
                }
            }
        } else {
            log.error("Could not check host version for video compatibility, no host MOID cached for " + vmLog + " will assume pre 5.0");
        }
        
        // Pre-5.0 hosts cannot use 3D, so it is switched off and fixed display limits are put in
        // its place.
        if (is3dEnabledLdap && hostEarlierThan5_0) {
            ldapExtraConfig.put("mks.enable3d", "false");
            ldapExtraConfig.put("svga.numDisplays", "4");
            ldapExtraConfig.put("svga.maxWidth", "10240");
            ldapExtraConfig.put("svga.maxHeight", "3200");
            
            if (log.isTraceEnabled()) {
                log.trace("Ignoring 3D LDAP setting, not supported by " + hostVer + " hosts for " + vmLog);
            }
        }

        /*
         * Determine if the current VM version is higher than 8, 10 and 16.  
         */
        String vmVersion = vm.getConfigVersion();
        boolean vmLaterThanV16 = false;
        boolean vmLaterThanV8;
        boolean vmLaterThanV10;
        // A blank version leaves all three flags false, so the VM is handled like HW 8.
        if (StringUtils.isBlank(vmVersion)) {
            log.error("Could not check VM version for video compatibility, no version cached for " + vmLog + " will assume version 8");
            vmLaterThanV8 = false;
            vmLaterThanV10 = false;
        } else {
            vmLaterThanV8 = VCUtils.getVmVersionInt(vmVersion) > 8;
            vmLaterThanV10 = VCUtils.getVmVersionInt(vmVersion) > 10;
            vmLaterThanV16 = VCUtils.getVmVersionInt(vmVersion) > 16;
        }
        
        /*
         * Pick the maximum VRAM size from the host and VM versions. 
         */
        boolean needUpdate = false;
        // Limits are in KB and checked newest first. A 7.0+ host with HW above 16 gets 256 MB. A
        // 6.0+ host with HW 11 to 16 gets 128 MB, even though the 5.1/HW-above-8 condition also
        // holds for it. Only older combinations reach the 1 GB limit. Reordering these branches
        // changes the limit for HW 11+ VMs.
        long maxVramSize = 128*1024;
        if(hostLaterThanOrEqualTo7_0 && vmLaterThanV16){
            maxVramSize = 256*1024;
        } else if (hostLaterThanOrEqualTo6_0 && vmLaterThanV10) {
            maxVramSize = 128*1024;
        } else if (hostLaterThanOrEqualTo5_1 && vmLaterThanV8){
            maxVramSize = 1024*1024;
        }

        // HW 11 specifics
        if(hostLaterThanOrEqualTo6_0 && vmLaterThanV10 && enableGraphicsMemoryConfig) {
            // -- Note that the graphicsMemoryKB setting is only used when the VMware hardware version is greater than 10.

            // if the config already contains graphicsMemoryKB, then assume it's a good value
            if(ldapExtraConfig.containsKey("svga.graphicsMemoryKB")){
                if(log.isTraceEnabled()){
                    log.trace("Using LDAP value of graphicsMemoryKB for " + vmLog);
                }
            } else {
                String ldapValue = ldapExtraConfig.get("svga.vramSize");
                // An absent or empty vramSize adds neither key. A non-numeric one leaves the map
                // as it is.
                if (StringUtils.isNotEmpty(ldapValue)) {
                    try {
                        long ldapRamSize = Long.parseLong(ldapValue);
                        if(log.isTraceEnabled()){
                            log.trace("Calculating graphicsMemoryKB for " + vmLog );
                        }
                        // This limit depends only on the host version, unlike maxVramSize above,
                        // which also needs HW above 16 for 256 MB.
                        long graphicsMemoryLimit = hostLaterThanOrEqualTo7_0 ? (1024*256) : (1024*128);
                        HW11GraphicsMemoryCalculator calc = new HW11GraphicsMemoryCalculator(ldapRamSize, graphicsMemoryLimit);
                        ldapExtraConfig.put("svga.vramSize", Long.toString(calc.getVramSize()));
                        ldapExtraConfig.put("svga.graphicsMemoryKB", Long.toString(calc.getGraphicsMemoryKB()));
                    } catch (NumberFormatException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to calculate HW11 settings: ldapValue=" + ldapValue + " (not a valid number) " + vmLog);
                        }
                    }
                }
            }
        }

        // NGVC gets the adjusted LDAP map without comparing it to the VM. The map is non-null and
        // non-empty here.
        if (isNgvc) {
        	return ldapExtraConfig;
        }
        
        Long svgaVramSize = vm.getSvgaVramSize();
        if (null != svgaVramSize) {
            // The cached value is rounded the same way as the calculated one, so rounding alone
            // does not cause an update.
            svgaVramSize = GraphicsMemoryUtil.roundTo64KBoundary(svgaVramSize);
        	needUpdate = checkVideoConfigRamValueChanged(String.valueOf(svgaVramSize), ldapExtraConfig, "svga.vramSize", 6, maxVramSize, vmLog);
        }

        // Checks stop at the first difference; any single difference returns the whole map.
        if (!needUpdate && hostLaterThanOrEqualTo6_0 && vmLaterThanV10 && enableGraphicsMemoryConfig) {
            // HW11 specifics
            Long graphicsMemoryKB = vm.getVideoCardGraphicsMemorySizeInKB();
            if (null != graphicsMemoryKB) {
                graphicsMemoryKB = GraphicsMemoryUtil.roundTo4096KBoundary(graphicsMemoryKB);
                needUpdate = checkVideoConfigRamValueChanged(String.valueOf(graphicsMemoryKB), ldapExtraConfig, "svga.graphicsMemoryKB", 12, 2097152L, vmLog);
            } 
        } 
        
        if (!needUpdate) {
            for (Map.Entry<CachedVirtualMachine.ExtraConfig, String> monitoredConfig : monitoredExtraConfigs.entrySet()) {
                needUpdate = checkVideoConfigValueChanged(vm.getExtraConfig(monitoredConfig.getKey()), ldapExtraConfig, monitoredConfig.getValue(), vmLog);

                if (needUpdate) {
                    break;
                }
            }
        }

        if (!needUpdate) {
            return null;
        }

        // The full adjusted LDAP map is returned, not only the keys that differ.
        return ldapExtraConfig;
    }

    /**
     * Determine whether the page sharing salt on the VM needs to be updated.
     *
     * @param vmInfo the VM to check
     * @param vmLog VM description used in log messages
     * @param vm the cached VM
     * @return the salt extra config to set, or null if no update is needed
     */
    private Map<String, String> getUpdatedPageShareExtraConfig(VmInformation vmInfo, String vmLog, CachedVirtualMachine vm) {
        /*
         * Return a null Map for safety, if sched.mem.pshare.salt extraConfig checks or updates
         * are explicitly disabled
         */
        if (disablePageShareConfig) {
            if (log.isTraceEnabled()) {
                log.trace("Page Sharing extraConfig checks explicitly disabled for this VC for " + vmLog);
            }
            return null;
        }

        PoolInformation pi = vmInfo.getPoolInformation();
        // A VM without pool information gets no salt change.
        if (pi == null) {
            return null;
        }

        String requiredSalt = pi.getPoolTpsSalt();
        // With no pool salt, each VM uses its own lower-cased cn.
        if (requiredSalt == null) {
            requiredSalt = vmInfo.getCn().toLowerCase();
        }
        String actualSalt = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.SCHED_MEM_PSHARE_SALT);
        /*
         * No need to update if the expected salt equals the existing one
         * or if both are empty
         * either null
         * or blank string
         */
        if (StringUtils.equals(requiredSalt, actualSalt) || (StringUtils.isEmpty(requiredSalt) && StringUtils.isEmpty(actualSalt))) {
            return null;
        }
        // we need to update the value
        Map<String, String> updatedPageShareExtraConfig = new HashMap<>(1);
        updatedPageShareExtraConfig.put("sched.mem.pshare.salt", requiredSalt);
        return updatedPageShareExtraConfig;
    }
    
}
