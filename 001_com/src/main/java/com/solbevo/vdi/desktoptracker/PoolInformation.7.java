package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.collections.map.CompositeMap;
import org.apache.commons.lang3.StringUtils;

public class PoolInformation extends InformationBase {

	private static final Logger	log							= Logger.getLogger(PoolInformation.class);
	private final Map<String, VmInformation>	memberVms			= Collections.synchronizedMap(new HashMap<>());
	/**  allMembers is a combined view over memberMachines and memberVms.  You cannot add or remove to this map directly.  
	 * Additions and deletions to the machine caches should be done at the memberMachines or memberVms level.*/
	private final Map<String, MachineInformation>	allMembers			= Collections.synchronizedMap(new CompositeMap(new Map[] { this.memberMachines, this.memberVms }));
	/**
	 * The keys of this map become the assignedUsers set in the detailed stats.
	 */
	private final Map<String, MachineInformation>	sidMachineMap		= Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Holds the given collections by reference; they are not copied.
	 */
	public static class DetailedPoolStats{
		private Map<String, Integer> vmStateCounterMap;
		private List<String> userWithSession;
		private Set<String> assignedUsers;
		public DetailedPoolStats(Map<String, Integer> vmStateCounterMap,
				List<String> userWithSession, Set<String> assignedUsers) {
			this.vmStateCounterMap = vmStateCounterMap;
			this.userWithSession = userWithSession;
			this.assignedUsers = assignedUsers;
		}
		public Map<String, Integer> getVmStateCounterMap() {
			return vmStateCounterMap;
		}
		public List<String> getUserWithSession() {
			return userWithSession;
		}
		public Set<String> getAssignedUsers() {
			return assignedUsers;
		}
		
	}
	
	
	/** Pool type information */
	private PoolType	poolType					= PoolType.FREE_UNMANAGED_TYPE;
	/** pending image information */
	private DesktopPool.Image pendingImage = new DesktopPool.Image();
	/** sysprep domain join enabled from LDAP pool entry */
	private boolean	sysprepDomainJoinEnabled	= false;
	
	public void setSysprepDomainJoinEnabled(Attributes poolEntry) {
		
		// The current flag is passed through to the parser along with the false default.
		boolean newSysprepDomainJoinEnabled = parseBooleanAttr(poolEntry, "pae-icSysprepDomainJoinEnabled", false, sysprepDomainJoinEnabled);
		// When the flag is unchanged, the customization strategy is not touched.
		if(sysprepDomainJoinEnabled == newSysprepDomainJoinEnabled){
			return;
		}
		sysprepDomainJoinEnabled = newSysprepDomainJoinEnabled;
		
		//Update customization strategy after updating sysprepDomainJoinEnabled
		updatePendingCustomizationStrategy(poolEntry);
	}
	
	/**
	 * The pending strategy is re-derived from the current pool settings. It is written only when
	 * it differs case-insensitively from the stored value, and only while the pending image has no
	 * state or is PENDING_PUBLISH.
	 */
	public void updatePendingCustomizationStrategy(Attributes poolEntry) {
		if(pendingImage == null) {
			log.warn("Pending Image not found on pool {}.Ignoring update to customization strategy.", getName());
			return;
		}
		String newCustomizationStrategy = null;
		
		CustomizationStrategy customizationStrategy = NgvcHelper.determineCustomizationStrategy(this);
		if(customizationStrategy != null) {
			newCustomizationStrategy = customizationStrategy.toString();
		}
		String existingCustomizationStrategy = pendingImage.getCustomizationStrategy();
		// Without an entry, the cached strategy on the pending image is the value compared
		// against.
		if(poolEntry != null) {
			existingCustomizationStrategy = parseStringAttr(poolEntry, "pae-PendingCustomizationStrategy", null, existingCustomizationStrategy);
		}
		// Two nulls compare equal here, so having no derived strategy and no stored one is treated
		// as no change.
		if(StringUtils.equalsIgnoreCase(existingCustomizationStrategy, newCustomizationStrategy)) {
			return;
		}
		DesktopPool.ImageState pendingImgState = pendingImage.getParentImageState();
		
		// A null image state is allowed through, the same as PENDING_PUBLISH.
		if(pendingImgState != null && !pendingImgState.equals(DesktopPool.ImageState.PENDING_PUBLISH)) {
			if(pendingImgState.equals(DesktopPool.ImageState.READY_HELD)) {
				log.warn("Customization strategy for pool {} cannot be updated while secondary image is published."
						+ "Skipping update to customization strategy untill push image.", getName());
			} else {
				log.warn("Pending image for pool {} is in {} state."
						+ "Skipping update to customization strategy untill push image.", getName(), pendingImage.getParentImageState());
			}
			return;
		}
		
		VDIContext defaultCtx= null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			AdamPoolManager.getInstance().updatePendingCustomizationStrategy(defaultCtx, getName(), newCustomizationStrategy);
		} catch(Exception e) {
			log.debug("Unable to update pending customization strategy for pool {}.", getName(), e);
			log.error("Unable to update pending customization strategy for pool {}. Error: ", getName(), e.getMessage());
		}
		// The context is released and the cached strategy set whether or not the directory write
		// threw.
		VDIContext.release(defaultCtx );  defaultCtx = null ;
		pendingImage.setCustomizationStrategy(newCustomizationStrategy);
		log.debug("Pending image customization strategy for pool {} updated from {} to {}.", 
				getName(), existingCustomizationStrategy, newCustomizationStrategy);
	}
	
	/** config data for detecting changes in configs for unmanaged pools */
	private boolean			poolConfigChanged			= false;
	private Map<String, String>	unmanagedMachineConfig		= null;
	
	/**
	 * Counts only VMs; physical members are not included.
	 */
	public int calculateTotalVMs() {
		return memberVms.size(); 
	}
	
	/**
	 * Takes a snapshot under the read lock and puts each machine in exactly one state bucket.
	 * totalCount, assigned, adminDisabled, error and recovered are counted independently of the
	 * buckets, so bucket sums do not add up to them. Unlike buildStats, this method counts
	 * not-ready VMs, has no AWS suspended case and does not count maintenance-internal VMs.
	 */
	public DetailedPoolStats buildStatsWithSessionAndAssignmentInfo() {
		
		long startTime = System.nanoTime();
		PoolStats stats = new PoolStats();
		List<String> userWithSession = new ArrayList<> ();
		int beingClonedCount = 0;
		
		Set<MachineInformation> machines = getAllMachines();
		Iterator <MachineInformation> machineInfoIterator = machines.iterator();
		
		while(machineInfoIterator.hasNext()) {
			MachineInformation machineInfo = machineInfoIterator.next();
			// This string is formatted for every machine, even when tracing is off.
			String traceLogForEntry =  String.format("%s[%s] ", machineInfo.getName(), machineInfo.getFormattedIpHostNumber());
			machineInfo.addUserWithSession(userWithSession);
			
			incrementCountersBasedOnLdapConfigData(stats, machineInfo, traceLogForEntry);
			
			if ( machineInfo instanceof VmInformation ) {
				VmInformation vmInfo = (VmInformation) machineInfo;
				
				countErrorVMs(stats, traceLogForEntry, vmInfo);

				countRecentlyRecoveredVms(stats, traceLogForEntry, vmInfo);

				if (VmInformation.VmState.CUSTOMIZING.equals(vmInfo.getState()) ) {
					
					log.trace("{} added to customizingVMs",traceLogForEntry);
					stats.customizingVMs++;
				}
				else if (!vmInfo.isReady()) {
					log.trace("{} added to beingClonedCount",traceLogForEntry);
					beingClonedCount++;
				}
				else if ( !vmInfo.isPoweredOn() )  {

					if (vmInfo.isSuspended()) {
						log.trace("{} added to suspendedVMs",traceLogForEntry);
						stats.suspendedVMs++;
					}
					else {
						log.trace("{} added to poweredOffVMs",traceLogForEntry);
						stats.poweredOffVMs++;
					}

				}
				else if ( machineInfo.isAlive() )  {

					incrementCountersBasedOnAgentState(stats, machineInfo, traceLogForEntry);
				}
				else { // rogue or zombie
					log.trace("{} added to zombieCount",traceLogForEntry);
					stats.zombieCount++;
				}
			}
			else if (machineInfo.isAlive()) {
				incrementCountersBasedOnAgentState(stats, machineInfo, traceLogForEntry);

			} else {
				log.trace("{} added to zombieCount",traceLogForEntry);
				stats.zombieCount++;
			}
			
		}
		
		Map<String, Integer> vmStateCounterMap = stats.toMap();
		
		// The not-ready count has no PoolStats field, so it is carried only in this map.
		vmStateCounterMap.put("beingClonedVMs", beingClonedCount);

		// This is a copy, so the caller's set does not change as assignments change.
		Set<String> assignedUsers = new HashSet<String>(sidMachineMap.keySet());

		long endTime =   System.nanoTime();
		
		log.trace("{} nano time taken to complete the DetailedPoolStats ",endTime - startTime);
		
		return new DetailedPoolStats(vmStateCounterMap, userWithSession, assignedUsers);
		
	}

	private void countRecentlyRecoveredVms(PoolStats stats, String traceLogForEntry, VmInformation vmInfo) {
		if (vmInfo.isRecoveryComplete() ) {
			log.trace("{} added to recentlyRecoveredVMs",traceLogForEntry);
			stats.recentlyRecoveredVMs++;
		}
	}

	private void countErrorVMs(PoolStats stats, String traceLogForEntry, VmInformation vmInfo) {
		if (vmInfo.isInError() || vmInfo.isCloningError() || vmInfo.isArchiveError()) {
			log.trace("{} added to errorVMs",traceLogForEntry);
			stats.errorVMs++;
		}
	}
	
	/**
	 * A failed read lock returns an empty set, which looks the same as a pool with no machines.
	 */
	public Set<MachineInformation> getAllMachines() {
		Set<MachineInformation> machines = new HashSet<MachineInformation>();
		
		if ( !lockForRead() )  {
			log.error ("Fail to lock pool {} for read in buildDetailedStats", getName() );
			return machines;
		}

		try {
			machines = getMachines();

		}
		finally {
			releaseReadLock();
		}
		return machines;
	}
	
	/**
	 * Busy takes precedence over assignment. Idle machines that are not assigned are split by
	 * whether they are dirty for new sessions.
	 */
	private void incrementCountersBasedOnAgentState(PoolStats stats, MachineInformation machineInfo,
			String traceLogForEntry) {
		if ( machineInfo.isBusy() ) {
			log.trace("{} added to busyCount",traceLogForEntry);
			stats.busyCount++;
		} else if ( !machineInfo.isAssigned() ) {
			
			if(!machineInfo.isDirtyForNewSessions()) {
				log.trace("{} added to availableCount",traceLogForEntry);
				stats.availableCount++;
			} else {
				log.trace("{} added to dirtyForNewSession",traceLogForEntry);
				stats.dirtyForNewSession++;
			}
			
		} else {
			log.trace("{} added to availableAssignedCount",traceLogForEntry);
			stats.availableAssignedCount++;
		}
	}

	/**
	 * Applied to every machine, whatever its power or agent state.
	 */
	private void incrementCountersBasedOnLdapConfigData(PoolStats stats, MachineInformation machineInfo,
			String traceLogForEntry) {
		stats.totalCount++;
		if (machineInfo.isAssigned()) {
			log.trace("{} added to assignedVMs",traceLogForEntry);
			stats.assignedCount++;
		}
		
		if (machineInfo.isDisabledByAdmin()) {
			log.trace("{} added to adminDisabled",traceLogForEntry);
			stats.adminDisabledCount++;
		}
	}
	
	/**
	 * Walks both physical machines and VMs through the combined view. Message strings are built
	 * only when trace is on. Otherwise traceLogForEntry stays null, and the two unguarded trace
	 * calls receive null as their argument.
	 */
	public PoolStats buildStats() {
		PoolStats stats = new PoolStats();
				
			
			Iterator<MachineInformation> pos = allMembers.values().iterator();

			
			
			while (pos.hasNext()) {
				MachineInformation info = pos.next();
				String traceLogForEntry = null;
				if ( log.isTraceEnabled() )
					traceLogForEntry= info.getName() + " (" + info.getFormattedIpHostNumber() + ")";
				stats.totalCount ++;
				if (info.isAssigned()) {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to assignedVMs");
					stats.assignedCount++;
				}
				if (info.isDisabledByAdmin()) {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to adminDisabled");
					stats.adminDisabledCount++;
				}
				if ( info instanceof VmInformation ) {
					VmInformation vmInfo = (VmInformation) info;
					if (vmInfo.isMaintenanceInternal()) {
						log.trace("{} added to maintenanceInternalCount",traceLogForEntry);
						stats.maintenanceInternalCount++;
					}
					if (vmInfo.isInError() || vmInfo.isCloningError() || vmInfo.isArchiveError()) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to errorVMs");
						stats.errorVMs++;
					}
					
					if (vmInfo.isRecoveryComplete()) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to recentlyRecoveredVMs");
						stats.recentlyRecoveredVMs++;
					}
					
					if (VmInformation.VmState.CUSTOMIZING.equals(vmInfo.getState()) ) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to customizingVMs");
						stats.customizingVMs++;
					}
					else if (!vmInfo.isReady()) {
						// A not-ready VM gets no state bucket here; it counts only toward totals
						// and flags.
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " skipping as not ready");
					}
					else if ( !vmInfo.isPoweredOn() )  {

						if (vmInfo.isSuspended()) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to suspendedVMs");
							stats.suspendedVMs++;
						}
						else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to poweredOffVMs");
							stats.poweredOffVMs++;
						}

					}
					else if ( isAwsProvisioned() && vmInfo.isSuspended() ) {
						log.trace("{} added to suspendedVMs",traceLogForEntry);
						stats.suspendedVMs++;
					}
					else if ( info.isAlive() )  {

						if ( info.isBusy() ) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to busyVMs");
							stats.busyCount++;
						}
						else if ( !info.isAssigned() ) {
							
							if(!info.isDirtyForNewSessions()) {
								if ( log.isTraceEnabled() )
									log.trace(traceLogForEntry + " added to availableVMs");
								stats.availableCount++;
							} else {
								if ( log.isTraceEnabled() )
									log.trace(traceLogForEntry + " added to dirtyForNewSessionVMs");
								stats.dirtyForNewSession++;
							}
							
						}
						else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to availableAssignedVMs");
							stats.availableAssignedCount++;
						}
					}
					else { // rogue or zombie
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to zombieVMs");
						stats.zombieCount++;
					}
				}
				else if ( info.isAlive() ) {
					if ( info.isBusy() ) {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to busyVMs");
						stats.busyCount++;
					}
					else if ( !info.isAssigned() ) {
						
						if(!info.isDirtyForNewSessions()) {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to availableVMs");
							stats.availableCount++;
						} else {
							if ( log.isTraceEnabled() )
								log.trace(traceLogForEntry + " added to dirtyForNewSessionVMs");
							stats.dirtyForNewSession++;
						}
						
					}
					else {
						if ( log.isTraceEnabled() )
							log.trace(traceLogForEntry + " added to availableAssignedVMs");
						stats.availableAssignedCount++;
					}
				} else {
					if ( log.isTraceEnabled() )
						log.trace(traceLogForEntry + " added to zombieVMs");
					stats.zombieCount++;
				}
			}
			
		

		return stats;
	}

	public boolean hasMissingVMs() {
		for (VmInformation vm : memberVms.values()) {
			if (vm.isMissing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filters a copy, so memberVms itself is never modified.
	 */
	public Set<VmInformation> getVMsToCustomize() {
		Set<VmInformation> customizingVMs = new HashSet<VmInformation>(memberVms.values());
		Iterator<VmInformation> i = customizingVMs.iterator();
		while (i.hasNext()) {
			VmInformation vm = i.next();
			if (!VmInformation.VmState.CUSTOMIZING.equals(vm.getState())) {
				i.remove();
			}
		}

		return customizingVMs;
	}

	public Set<VmInformation> getVMsBySviStatus(SVIConstants.SviOperationStatus status) {
		Set<VmInformation> resultVms = new HashSet<VmInformation>();
		Iterator<VmInformation> i = memberVms.values().iterator();	
		while(i.hasNext()) {
			VmInformation vm = i.next();
			// A failure on one VM is logged and that VM is skipped, so the rest are still checked.
			try {
				if(status.equals(vm.getSviOperationStatus())) {
					resultVms.add(vm);
				}
			} catch(Exception e) {
				log.warn("Unable to retrieve VMs with operation status {} in the pool {}. {}", status.toString(), getName(), e.getMessage());
			}
		}
		return resultVms;
	}

	private int		vmMinimumCount				= 0;
	private int		vmMaximumCount				= 0;
	private int		vmHeadroomCount				= 0;
	private boolean	provisioningEnabled			= true;
	private boolean	provisioningSuspendedOnError= true;
	private boolean	recoveryDisabled			= false;

	public boolean isProvisioningEnabled() {
		return provisioningEnabled;
	}

	/**
	 * Reads the flag fresh from the directory. If the lookup fails or finds no pool, it falls back
	 * to the cached flag.
	 */
	public boolean isProvisioningEnabledInAdam() {

		VDIContext defaultCtx = null;
		DesktopPool pool = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			pool = AdamPoolManager.getInstance()
					.getByDN(defaultCtx, this.getItemDn());
			
		} catch(Exception e) {
			log.error("Unable to retrieve pool information.", e);
		} finally {
			VDIContext.release(defaultCtx);  defaultCtx = null;
		}
		
		if (pool == null) {
			return isProvisioningEnabled();
		}
		
		return pool.isProvisionEnabled();
			
	}
	
	public boolean isProvisioningSuspendedOnErrorEnabled() {
		return provisioningSuspendedOnError;
	}

	public boolean isRecoveryDisabled() {
		return recoveryDisabled;
	}

	private boolean	errorOnVmMinimumCount		= false;

	private boolean	errorOnVmMaximumCount		= false;

	private boolean	errorOnVmHeadroomCount		= false;



	public boolean isPoolConfigChanged() {
		return poolConfigChanged;
	}

	/**
	 * Recalculate the pool-specific attributes 
	 * @throws NamingException if values cannot be fetched 
	 * @throws NumberFormatException if a value does not contain a number as expected
	 */
	private void recalculatePoolSizing(Attributes poolEntry) throws NumberFormatException, NamingException {
		// Missing or empty attributes keep the current value. All three values are parsed before
		// any field is assigned, so a NumberFormatException from any of them leaves max, min and
		// headroom unchanged. Rejected values are not stored, so they are compared and rejected
		// again on every later call. The error flags make sure each invalid value is logged only
		// once until a valid one is accepted.
		boolean maxChanged = false;
		boolean minChanged = false;
		boolean headroomChanged = false;
		int newMax = vmMaximumCount;
		int newMin = vmMinimumCount;
		int newHeadroom = vmHeadroomCount;
		Attribute pName;
		String newCountS;

		pName = poolEntry.get("pae-VmMaximumCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newMax = Integer.parseInt(newCountS);
			if (newMax != vmMaximumCount)
				maxChanged = true;
		}
		pName = poolEntry.get("pae-VmMinimumCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newMin = Integer.parseInt(newCountS);
			if (newMin != vmMinimumCount)
				minChanged = true;
		}
		pName = poolEntry.get("pae-VmHeadroomCount");
		if ((pName != null) && (pName.get() != null)) {
			newCountS = pName.get().toString().trim();
			newHeadroom = Integer.parseInt(newCountS);
			if (newHeadroom != vmHeadroomCount)
				headroomChanged = true;
		}
		if (maxChanged || minChanged) {
			// The maximum is checked against the incoming minimum, not the stored one. For
			// example, with stored max 10 and min 2, an entry with max 5 and min 8 rejects the max
			// (5 < 8). An entry with max 20 and min 8 accepts both values.
			if ((newMax >= newMin) && (newMax >= 0)) {
				if (maxChanged)
					log.debug("Pool::" + getItemDn() + "::vmMaximumCount is now " + newMax);
				vmMaximumCount = newMax;
				errorOnVmMaximumCount = false;
			}else {
				if (!errorOnVmMaximumCount)
					log.error("Pool::" + getItemDn() + "::vmMaximumCount value of " + newMax + " is invalid");
				errorOnVmMaximumCount = true;
			}
		}
		// While the maximum is in error, minimum and headroom changes are ignored, because there
		// is no valid upper bound to check them against.
		if (minChanged && !errorOnVmMaximumCount) {
			// This compares against vmMaximumCount, which the step above may have just updated.
			if ((newMin <= vmMaximumCount) && (newMin >= 0)) {
				log.debug("Pool::" + getItemDn() + "::vmMinimumCount is now " + newMin);
				vmMinimumCount = newMin;
				errorOnVmMinimumCount = false;
			}else {
				if (!errorOnVmMinimumCount)
					log.error("Pool::" + getItemDn() + "::vmMinimumCount value of " + newMin + " is invalid");
				errorOnVmMinimumCount = true;
			}
		}
		if (headroomChanged && !errorOnVmMaximumCount) {
			// Headroom is capped by the maximum only for VC-provisioned pools that are not
			// on-request. Everywhere else, only a non-negative value is required.
			if ((!poolType.isVcProvisioned() || poolType.isOnRequest() || newHeadroom <= vmMaximumCount) && (newHeadroom >= 0)) {
				log.debug("Pool::" + getItemDn() + "::vmHeadroomCount is now " + newHeadroom);
				vmHeadroomCount = newHeadroom;
				errorOnVmHeadroomCount = false;
			}else {
				if (!errorOnVmHeadroomCount)
					log.error("Pool::" + getItemDn() + "::vmHeadroomCount value of " + newHeadroom + " is invalid");
				errorOnVmHeadroomCount = true;
			}
		}

	}
	/**
	 * The first call only records a baseline and never flags a change. After that, any difference
	 * from the recorded map replaces it and sets poolConfigChanged. The URL values may be null,
	 * which the map comparison handles.
	 */
	private void checkUnmanagedConfigChanged() {
		Map<String, String> newMap = new HashMap<String, String>();
		/* Populate the map with whatever needs to be checked */
		newMap.put("pae-OptDisconnectLimitTimeout",
				Integer.toString(getVmDisconnectTimeout()));
		newMap.put("pae-MirageServerURL", getMirageServerURL());
		newMap.put("pae-VCOpsServerURL", getVCOpsServerURL());
		newMap.put("pae-OptLogoffEmptySessionOnTimeout",
				Boolean.toString(getEmptySessionLogoff()));
		newMap.put("pae-OptEmptyLimitTimeout",
				Integer.toString(getEmptySessionTimeout()));
		newMap.put("pae-OptPreLaunchLimitTimeout", 
				Integer.toString(getPreLaunchSessionTimeout()));
		newMap.put("pae-RDSMaxSessions", 
				getRdsMaxSessions());
		
		if (unmanagedMachineConfig == null) {
			unmanagedMachineConfig = newMap;
		} else {
			if (!newMap.equals(unmanagedMachineConfig)) {
				if (log.isDebugEnabled()) {
					log.debug("Pool machine config map changed: " + newMap);
				}
				unmanagedMachineConfig = newMap;
				poolConfigChanged = true;
			}
		}
	}
}
