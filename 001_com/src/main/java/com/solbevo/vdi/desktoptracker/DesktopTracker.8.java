package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUtil;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.interfaces.SessionCountersUpdater;
import com.solbevo.vdi.sessionclientapi.SessionCounters;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.jms.ExceptionListener;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Process-wide tracker of machines and pools, keyed by normalised DN, plus the drivers and generic
 * controllers this node manages. Obtain it through getInstance; the constructor is protected.
 */
public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {

	private static final Logger log = Logger.getLogger(DesktopTracker.class);

	/******************************************************************************************
	 * LDAP Contexts for the DesktopTracker
	 ******************************************************************************************/
	public final LdapContextManager ldap = LdapContextManager.getInstance();

	// 2^64, added to negative longs to print them as unsigned values
	public static final BigInteger MAX_UI64 = BigInteger.ONE.shiftLeft(64);
	/******************************************************************************************
	 * Private members start here...
	 ******************************************************************************************/

	// static object to be the only instance of DesktopTracker in the box
	private static volatile DesktopTracker theInstance = null;

	// Member variable that keeps details of managed drivers
	protected Set<Driver> drivers = new HashSet<>();

	// Member variable that keeps details of generic controller managed entities
	protected Set<GenericController> genericControllers = new HashSet<>();

	// the lock protect drivers and genericControllers when adding and removing
	// entries and all the places access or modify those two variables.
	protected ReentrantReadWriteLock driversLock = new ReentrantReadWriteLock();
	/**
	 * Drivers and generic controllers have separate locks, so a driver change never blocks
	 * controller lookups and the reverse.
	 */
	protected ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();
	// Member variable, that keeps a map of normalised DNs -> MachineInformation
	private ConcurrentMap<String, MachineInformation> machineNameMap = new ConcurrentHashMap<>();

	// Member variable, that keeps a map of DNs -> PoolInformation
	private ConcurrentMap<String, PoolInformation> poolNameMap = new ConcurrentHashMap<>();

    // Member variable, keeps machine IpHostNumber mapped to machine DNs
    private ConcurrentMap<String, String> ipHostNumberToDNMap = new ConcurrentHashMap<String, String>();

	/*
	 * Shall we re-load global configuration as it has changed?
	 */
	private boolean configUpdate = false;

	// Session counters
	private SessionCountersImpl sessionCounters = new SessionCountersImpl();

	// Linked mode accessor
	private LinkedModeAccessor linkedModeAccessor;

	/**
	 * Fetched once at class initialisation and shared by every instance, including ones rebuilt
	 * after releaseInstance.
	 */
	private static TaskController controller = TaskAccess.getTaskController();

	/******************************************************************************************
	 * Public methods
	 ******************************************************************************************/
	// remove driver for the node

	public void removeDriverForNode(Driver driver) {
		// Write lock, so readers holding the read lock never iterate drivers while it is being
		// changed.
		this.driversLock.writeLock().lock();
		try {
			log.debug("Removing driver management from this node: " + driver.getDriverId());
			this.drivers.remove(driver);
		} finally {
			this.driversLock.writeLock().unlock();
		}
	}

	// remove generic controller for the node
	public void removeGenericControllerForNode(GenericController controller) {
		this.controllersLock.writeLock().lock();
		try {
			log.debug("Removing controller management from this node: {}", controller.getProviderConfig().getId());
			this.genericControllers.remove(controller);
		} finally {
			this.controllersLock.writeLock().unlock();
		}
	}

	// queries a controller for a managed device
	public boolean isManagedByThisNode(String serverDn) {
		MachineInformation machine = getMachineInfoByDn(serverDn);
		if (machine == null) {
			log.debug("Unknown machine, ignoring: " + serverDn);
			return false;
		}
		Driver driver = machine.getManagingDriver();
		boolean managingThisDriver = this.isManagingThisDriver(driver);

		GenericController controller = machine.getManagingGenericController();
		boolean managingThisController = this.isManagingThisController(controller);

		// A machine counts as managed here if either its driver or its generic controller belongs
		// to this node. A machine with neither gives false, because HashSet.contains(null) is
		// false when no null was added.
		return managingThisDriver || managingThisController;
	}

	// queries the driver for a device
	public boolean isManagingThisDriver(Driver driver) {
		this.driversLock.readLock().lock();
		try {
			return this.drivers.contains(driver);
		} finally {
			this.driversLock.readLock().unlock();
		}
	}

	// is a controller managed by this node?
	public boolean isManagingThisController(GenericController controller) {
		this.controllersLock.readLock().lock();
		try {
			return this.genericControllers.contains(controller);
		} finally {
			this.controllersLock.readLock().unlock();
		}
	}

	/******************************************************************************************
	 * Public properties start here...
	 ******************************************************************************************/
	private static final Object objLock = new Object();

	// Singleton method to let us (get) an instance of DesktopTracker...
	public static DesktopTracker getInstance() {
		// Double-checked locking. It depends on theInstance being volatile so no thread sees a
		// half-built tracker.
		if (null == theInstance) {
			synchronized (objLock) {
				if (null == theInstance) {
					theInstance = new DesktopTracker();
				}
			}
		}
		return theInstance;
	}

	// Releases instance
	public static void releaseInstance() {
		synchronized (objLock) {
			// The next getInstance builds a fresh tracker, and its constructor registers with
			// TomcatWorkItem again.
			theInstance = null;
		}
	}

	// gets the default control provider
	public static IVMControlProvider getDefaultControlProvider() {
		return DesktopTracker.getInstance().controlProvider;
	}

	public List<SessionInformation> getCurrentSessionsList() {
		List<SessionInformation> sessions = new LinkedList<>();
		for (MachineInformation mi : getAllMachines()) {
			MachineState ms = mi.getCurrentState();
			if (ms != null) {
				Collection<SessionInformation> miSessions = ms.getSessions();
				if (miSessions != null) {
					// Agent statistics are per machine, so the same version, protocols and Entra
					// flag are copied onto every live session of that machine.
					Map<?, ?> serverStats = ms.getStatistics();
					for (SessionInformation session : miSessions) {
						if (session.isConnectedOrDisconnected()) {

							String machineName = mi.getName();

							String folderDN = mi.getPoolFolderDN();
							String agentVersion = null;
							if (serverStats != null) {
								agentVersion = (String) serverStats.get("AGENTVERSION");
								session.setServerPort((List) serverStats.get("PROTOCOLS"));
								session.setAgentVersion(agentVersion);
								session.setEntraAuthEnabled(
										BooleanUtils.toBoolean((String) serverStats.get("ENTRAAUTHENABLED")));
							}
							// Unauthenticated sessions report the broker-side SID. All other
							// sessions have their SID passed through EntraIdFspUtil.translateSid.
							if (session.isUnauthenticatedAccess()) {
								session.setUserSID(session.getBrokerUserSID());
							} else {
								session.setUserSID(EntraIdFspUtil.getInstance().translateSid(session.getUserSID()));
							}
							session.setMachineName(machineName);
							session.setFolderDN(folderDN);
							sessions.add(session);
						}
					}
				}
			}
		}
		return sessions;
	}

	/**
	 * Checks whether the pool folder is covered by the given access folders:
	 * access to the access group root matches every folder, otherwise the folder
	 * must be one of the access folders.
	 */
	private boolean matchesFolderDN(Set<String> accessFolderDNs, String folderDNAdam) {
		// Access to the access group root matches every machine, even one with no pool folder. An
		// empty access set never matches. All comparisons ignore case.
		boolean hasRootAccess = accessFolderDNs.stream().anyMatch(dn -> dn.equalsIgnoreCase(getAccessgroupRootDn()));
		if (hasRootAccess) {
			return true;
		} else if (folderDNAdam == null) {
			// No root access and no folder, so exclude
			return false;
		}
		return accessFolderDNs.stream().anyMatch(dn -> dn.equalsIgnoreCase(folderDNAdam));
	}

	public Map<String, List<String>> getCurrentSessionIDsByFilter(Collection<String> sidMap,
			Set<String> folderDNParam, SessionType sessionType, boolean formatScaSessionIDAsUUID) {
		Map<String, List<String>> sessionIdsBySIDMap = new LinkedHashMap<>();
		for (MachineInformation mi : getAllMachines()) {
			final MachineState ms = mi.getCurrentState();
			final String folderDNAdam = mi.getPoolFolderDN();
			// Machines with no state yet are skipped. The LinkedHashMap keeps SIDs in the order
			// sessions were found.
			if (ms != null && matchesFolderDN(folderDNParam, folderDNAdam)) {
				ms.populateSessionIDInfoBySID(sidMap, sessionIdsBySIDMap, sessionType, formatScaSessionIDAsUUID);
			}
		}
		return sessionIdsBySIDMap;
	}

	/**
	 * Add the session information of all machines existing into the localSessionCounters.
	 */
	public void populateSessionCounters(SessionCountersUpdater localSessionCounters) {
		// Order matters: counting begins, every live session is fed in, the CCU count is
		// finalised, and only then are the named user count and high water marks updated. Any
		// exception is logged at debug and swallowed, so counters may be left part-updated.
		try {
			localSessionCounters.beginSessionCounting();
			for (SessionInformation session : getCurrentSessionsList()) {
				// The updater gets its own mutable copy of the session map, so changes it makes do
				// not reach the map from toMap.
				Map<String, Object> foundSession = new HashMap<>(session.toMap());
				localSessionCounters.updateFromSession(foundSession);
			}
			localSessionCounters.finalizeCCUCount();
			recalculateSessionCounters(localSessionCounters);
		} catch (Exception e) {
			log.debug("Cannot populate session counters: {}", e.getMessage(), e);
		}
	}

	public SessionCounters getSessionCounters() {
		// Requires linkedModeAccessor to be set before use; the tracker name is refreshed on every
		// call.
		sessionCounters.setTrackerName(linkedModeAccessor.getSystemHealthTrackerName());
		return sessionCounters;
	}

	public SessionCountersUpdater getSessionCountersUpdater() {
		sessionCounters.setTrackerName(linkedModeAccessor.getSystemHealthTrackerName());
		return sessionCounters;
	}

	/**
	 * Update the NU count and the high water values.
	 */
	public void recalculateSessionCounters(SessionCountersUpdater localSessionCounters) {
		try {
			// getNUCount returns whatever it counted before an error, so a failed search yields a
			// low or zero count rather than an exception.
			localSessionCounters.setNUCount(getNUCount());
			localSessionCounters.updateHighWaterMarks();
		} catch (Exception e) {
			log.debug("Error while updating named user count ", e);
		}
	}

	private int getNUCount() {
		int count = 0;
		LdapContext context = null;
		try {
			LdapContextManager ldap = LdapContextManager.getInstance();
			context = ldap.getLdapContext();
			long podFSPSyncToken = AdminUtils.getPodFSPSyncToken(null, false);
			// Pages of 2000 entries. The control is marked critical, so a server that cannot page
			// fails the search instead of returning everything at once.
			PagedResultsControl pagedControl = new PagedResultsControl(2000, true);
			context.setRequestControls(new Control[] { pagedControl });

			final SearchControls controls = new SearchControls();
			// Count the FSPs carrying the current pod FSP sync token
			final String searchString = "(&(objectClass=foreignSecurityPrincipal)(description=FSPSYNCTOKEN=" + toUnsignedLong(podFSPSyncToken) + "))";
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			byte[] cookie;
			do {
				// Search is one level below cn=ForeignSecurityPrincipals only, not the whole
				// subtree.
				final NamingEnumeration<SearchResult> serverQuery = context.search("cn=ForeignSecurityPrincipals", searchString, controls);
				while (serverQuery != null && serverQuery.hasMoreElements()) {
					serverQuery.next();
					count++;
				}
				// Each page's cookie is sent back with the next request. The loop ends when no
				// cookie is returned.
				cookie = extractPaginationCookie(context.getResponseControls());
				context.setRequestControls(new javax.naming.ldap.Control[] { new PagedResultsControl(2000, cookie, true) });
			} while (cookie != null);

			log.debug("Found {} FSPs", count);
		} catch (Exception e) {
			log.debug("Unexpected error in getting FSPs. ", e);
		} finally {
			// The context is closed on every path, including after an exception.
			Util.closeContext(context, false);
		}
		return count;
	}

	private String toUnsignedLong(long l) {
		BigInteger b = BigInteger.valueOf(l);
		if (b.signum() < 0) {
			// Adds 2^64 to negative values only. For example, -2 becomes 18446744073709551614, and
			// non-negative values print unchanged.
			b = b.add(MAX_UI64);
		}
		return b.toString();
	}

	// Signal a reset of the daily session counters
	//
	// Returns: the daily session count as it was before the reset was signalled
	public SessionCountersImpl.DailySessionCount resetDailySessionCounter() {
		// The count is read before the reset is signalled. If the task lookup fails, the error is
		// only logged and that count is still returned.
		SessionCountersImpl.DailySessionCount dailySessionCount = sessionCounters.getDailySessionCount();
		try {
			Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
			// The reset itself is left to LinkedModeViewHealthMonitorTask, which reads the
			// resetType public variable.
			task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_DAILY.toString());
		} catch (Exception e) {
			log.error("Cannot reset daily session counters: {}", e.getMessage());
		}
		return dailySessionCount;
	}

	/**
	 * Signal that the session counters' high water marks should be reset
	 */
	public void resetSessionCounters() {
		try {
			Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
			task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_HIGH_WATER_MARKS.name());
		} catch (Exception e) {
			log.error("Cannot reset session counters high water mark values: {}", e.getMessage());
		}
	}

	/**
	 * Updates all user FSPs (incrementing the pod FSP sync token), then signals
	 * that the named user list should be reset.
	 */
	public void resetNUList() {
		try {
			// The named user reset is signalled only after all FSPs were updated. If the update
			// throws, nothing is signalled and the failure is logged at debug only.
			AdminUtils.updateAllUserFSPs(null);
			try {
				Task task = controller.lookup("LinkedModeViewHealthMonitorTask");
				task.addPublicVar("resetType", SessionCountersImpl.ResetSessionCounters.RESET_NU.toString());
			} catch (Exception e) {
				log.error("Cannot reset named user list: {}", e.getMessage());
			}
		} catch (Exception e) {
			log.debug("Failed to increment pod FSP sync token: ", e);
		}
	}

	/******************************************************************************************
	 * GENERAL FUNCTIONS
	 ******************************************************************************************/

	// gets a set collection of the machine information found in this state tracker.
	public Collection<MachineInformation> getAllMachines() {
		// Live view of the concurrent map, not a copy. Iteration is weakly consistent and may show
		// machines added or removed meanwhile.
		return machineNameMap.values();
	}

	// Constructor
	protected DesktopTracker() {
		log.debug("DesktopTracker constructed");
		TomcatWorkItem.AddClient(this, 999);
	}

	// gets the VM info for a particular Normalised DN
	public VmInformation getVmInfoByNormalisedDn(String normalisedVmDn) {
		waitTillReady();
		MachineInformation machineInfo = getMachineInfoByNormalisedDn(normalisedVmDn);
		if (machineInfo == null) {
			return null;
		}

		PoolInformation poolInfo = machineInfo.getPoolInformation();
		// Assumes every tracked machine has pool information.
		return poolInfo.getVmByNormalisedDn(normalisedVmDn);
	}

	// gets the VM info by the passed DN
	public VmInformation getVmInfoByDn(String vmDn) {
		if (null == vmDn) {
			return null;
		}
		return getVmInfoByNormalisedDn(Util.normaliseDN(vmDn));
	}

	// gets the VM info by the passed CN
	public VmInformation getVmInfoByCn(String vmCn) {
		if (null == vmCn) {
			return null;
		}
		return getVmInfoByDn(Util.normaliseDN(getDnFromGUID(vmCn)));
	}

	// gets the machine info by the normalised DN
	public MachineInformation getMachineInfoByNormalisedDn(String normalisedDn) {

		if (null == normalisedDn) {
			return null;
		}
		// Keys are normalised DNs, so callers must normalise first; the DN and CN variants do
		// this.
		return machineNameMap.get(normalisedDn);
	}

	// gets the machine info by DN
	public MachineInformation getMachineInfoByDn(String dn) {
		if (null == dn) {
			return null;
		}
		return getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
	}

	// gets the machine info by CN
	public MachineInformation getMachineInfoByCn(String cn) {
		if (null == cn) {
			return null;
		}
		return machineNameMap.get(Util.normaliseDN(getDnFromGUID(cn)));
	}

	// gets the global config changed flag value - false not changed, true changed
	public boolean isGlobalConfigChanged() {
		return this.configUpdate;
	}

	// removes machine info
	protected void removeMachineInfo(MachineInformation machineInfo) {
		if (machineInfo == null) {
			return;
		}
		// Notification fires only when the entry was actually present, so removing the same
		// machine twice notifies once.
		MachineInformation deletedMachineInfo = machineNameMap.remove(machineInfo.getNormalizedItemDn());
		if (deletedMachineInfo != null) {
			notifyDeleteMachine(deletedMachineInfo);
		}
	}

	// removes a machine from the IpHostNumberToDN map
	protected void removeMachineFromIpHostNumberMap(String ipHostNumber) {
		if (null != ipHostNumber) {
			this.ipHostNumberToDNMap.remove(ipHostNumber);
		}
	}

	public int getMinBrokerVersionNumber() {
		VDIContext defaultCtx = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			// Any failure, including ADAMServerException, falls through to -1, so callers must
			// treat -1 as unknown.
			return Utility.getMinVersionNumberByType(defaultCtx, 0);
		} catch (ADAMServerException ex) {
			log.debug("Error getting minimum broker version: " + ex.getMessage());
		} catch (Exception e) {
			log.debug("Error getting minimum broker version: " + e.getMessage());
		} finally {
			if (defaultCtx != null) {
				VDIContext.release(defaultCtx);
			}
		}
		return -1;
	}

	// gets the pools with the given guids
	public List<PoolInformation> getPoolInformationsByObjectGuid(final Set<String> objectGuids) {
		// Pools without an object GUID are dropped. Membership uses an exact, case-sensitive match
		// against the given set.
		return getAllPools().stream().filter(p -> p.getDesktopPoolObjectGUID() != null)
				.filter(p -> objectGuids.contains(p.getDesktopPoolObjectGUID())).collect(Collectors.toList());
	}

	// gets a pool by guid
	public Optional<PoolInformation> getPoolInformationByObjectGuid(final String objectGuid) {
		// A null objectGuid matches nothing, since equalsIgnoreCase(null) is false, and gives an
		// empty Optional.
		return getAllPools().stream().filter(p -> p.getDesktopPoolObjectGUID() != null)
				.filter(p -> p.getDesktopPoolObjectGUID().equalsIgnoreCase(objectGuid)).findFirst();
	}

	// gets a pool info by server guid
	public Optional<PoolInformation> getPoolInformationByServerObjectGuid(final String objectGuid) {
		return getAllPools().stream().filter(p -> p.getServerGroupObjectGUID() != null)
				.filter(p -> p.getServerGroupObjectGUID().equalsIgnoreCase(objectGuid)).findFirst();
	}

	// gets a pool by the passed DN
	public PoolInformation getPoolInformation(String poolDn) {
		return getPoolByNormalisedDn(Util.normaliseDN(poolDn));
	}

	// gets pool information by the passed CN
	public PoolInformation getPoolInformationByCn(String poolCn) {
		return getPoolInformation(VDIContext.getPoolDN(poolCn));
	}

	// gets a pool by the passed normalised DN
	protected PoolInformation getPoolByNormalisedDn(String poolDn) {
		if (null == poolDn) {
			log.trace("getPoolByNormalisedDn: null poolDn");
			return null;
		}
		PoolInformation poolInfo = poolNameMap.get(poolDn);
		// The key set is formatted only when debug logging is on.
		if (null == poolInfo && log.isDebugEnabled()) {
			log.debug("Pool: {} not found in poolNameMap: {}", poolDn, poolNameMap.keySet());
		}
		return poolInfo;
	}

	// gets the set of pools for a driver
	public Set<PoolInformation> getPoolsForDriver(Driver driver) {
		HashSet<PoolInformation> returnSet = new HashSet<PoolInformation>();
		for (PoolInformation poolInfo : poolNameMap.values()) {
			if (poolInfo.isManagedBy(driver)) {
				returnSet.add(poolInfo);
			}
		}
		return returnSet;
	}

	public List<PoolInformation> getPoolsForController(GenericController controller) {
		return poolNameMap.values().stream().filter(poolInfo -> poolInfo.isManagedBy(controller)).collect(Collectors.toList());
	}

	/*
	 * returns the set of pools managed by the drivers of this node
	 */
	public Set<PoolInformation> getAllManagedPools() {
		HashSet<PoolInformation> returnPoolSet = new HashSet<PoolInformation>();
		// no need to lock completePoolSet to avoid concurrent modification
		// as this is a local variable
		HashSet<PoolInformation> completePoolSet = new HashSet<PoolInformation>(poolNameMap.values());

		this.driversLock.readLock().lock();
		try {
			for (Driver driver : this.drivers) {
				Iterator<PoolInformation> poolIterator = completePoolSet.iterator();
				while (poolIterator.hasNext()) {
					PoolInformation poolInfo = poolIterator.next();
					if (poolInfo.isManagedBy(driver)) {
						returnPoolSet.add(poolInfo);
						// A matched pool is dropped from the working set, so later drivers do not
						// re-test it and each pool is added once.
						poolIterator.remove();
					}
				}
			}
		} finally {
			this.driversLock.readLock().unlock();
		}
		return returnPoolSet;
	}

	/*
	 * returns a copy of the full set of pools known to the DesktopTracker
	 */
	public Set<PoolInformation> getAllPools() {
		// A copy, so callers may iterate or change it freely.
		return new HashSet<PoolInformation>(poolNameMap.values());
	}

	/******************************************************************************************
	 * Public methods
	 ******************************************************************************************/
	public TrackerState getTrackerStateForPoolAndUser(String poolDn, String userSid, boolean powerOn) {
		// Defaults: no timing profile, unassigned machines counted for persistent pools, and no
		// load balancing policy.
		return getTrackerStateForPoolAndUser(poolDn, userSid, powerOn, null, true, null);
	}

	/**
	 * Returns trackerstate set for an User for a pool
	 *
	 * @param poolDn                           The poolDn to lookup for
	 * @param userSid                          The user to look for
	 * @param powerOn                          True if the machine should be
	 *                                         power-on
	 * @param timings                          Timing profiler
	 * @param includeUnassignedIfPersistent    If true and personal assignments are
	 *                                         on, the unassigned VMs are also
	 *                                         counted in machine count
	 * @param loadBalancingPolicy              The load balancing policy
	 * @return A {@code TrackerState} holding the user's {@code MachineState}s
	 */
	public TrackerState getTrackerStateForPoolAndUser(String poolDn, String userSid, boolean powerOn,
			TimingProfiler timings, boolean includeUnassignedIfPersistent,
			ILoadBalancingPolicy loadBalancingPolicy) {
		PoolInformation poolInfo = getPoolInformation(poolDn);
		Map<String, MachineState> machineStates = null;

		// An unknown pool yields a TrackerState built from a null map.
		if (poolInfo != null) {
			machineStates = getMachineStatesForPoolAndUser(poolInfo, userSid, powerOn, timings,
					includeUnassignedIfPersistent, loadBalancingPolicy);
		}

		return new TrackerState(machineStates);
	}

	private Map<String, MachineState> getMachineStatesForPoolAndUser(PoolInformation poolInfo, String userSid,
			boolean powerOn, TimingProfiler timings, boolean includeUnassignedIfPersistent,
			ILoadBalancingPolicy loadBalancingPolicy) {
		Map<String, MachineState> returnMap = new HashMap<String, MachineState>();
		boolean multiSessionPool = poolInfo.getPoolType().areMultipleSessionsSupported();
		boolean overloadedMachineAdded = false;
		Set<MachineInformation> machines = poolInfo.getMachinesForUser(userSid, powerOn, false, timings,
				includeUnassignedIfPersistent, loadBalancingPolicy);
		int numberOfNonMatchingDesktops = 0;

		for (MachineInformation machineInfo : machines) {
			String machineDn = machineInfo.getNormalizedItemDn();
			if (machineInfo.getCurrentState() == null) {
				log.debug("MachineState not yet established for: " + machineDn);
				continue;
			}
			// If it is not persistent and it's agent version is blocked, then don't record
			// it.
			if (!poolInfo.getPoolType().isPersistent() && machineInfo.isBlockedAgentVersion(poolInfo.isLinuxOnly())) {
				continue;
			}

			MachineState currentState = machineInfo.getCurrentState();
			// process possible sessions..
			Collection<SessionInformation> sessions = currentState.getSessions();
			Map<String, SessionInformation> foundSessions = new HashMap<>();

			if (null != sessions) {
				for (SessionInformation session : sessions) {
					log.trace("Checking session: {}", session);
					String brokerUserSid = session.getBrokerUserSID();
					String sessionUserSid = session.getUserSID();
					String sessionKey = session.getStaticSessionGuid();
					// The static session GUID is preferred over the session GUID. Sessions sharing
					// a key overwrite each other.
					if (null == sessionKey) {
						sessionKey = session.getSessionGuid();
					}

					// userSid must not be null. A session matches on either the broker SID or the
					// session SID, ignoring case.
					if (userSid.equalsIgnoreCase(brokerUserSid) || userSid.equalsIgnoreCase(sessionUserSid)) {
						log.trace("For user: {} matched the session: {}", userSid, session);
						foundSessions.put(sessionKey, session);
					}
				}
				// On single-session pools, the first machine busy with another user is still
				// returned with no sessions, so the overloaded state can be reported. Later such
				// machines are skipped, but all are counted.
				if (!multiSessionPool && foundSessions.isEmpty() && !sessions.isEmpty()) {
					numberOfNonMatchingDesktops++;
					if (overloadedMachineAdded) {
						if (log.isTraceEnabled()) {
							log.trace("Single session machine - found non-matching session, ignoring: " + machineDn);
						}
						continue;
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Single session machine - found non-matching session, adding for correct overloaded reporting: "
									+ machineDn);
						}
						overloadedMachineAdded = true;
					}
				}
			}

			// Manufacture a machine state for this user, containing just
			// the sessions matching that user.
			MachineState stateForUser = new MachineState(currentState, foundSessions);

			returnMap.put(machineDn, stateForUser);
		}

		if (log.isDebugEnabled()) {
			if (1 <= numberOfNonMatchingDesktops) {
				log.debug("{getMachineStatesForPoolAndUser}  Found " + numberOfNonMatchingDesktops
						+ " non-matching sessions");
			} else {
				log.debug("{getMachineStatesForPoolAndUser}  Found no non-matching sessions.");
			}
		}
		return returnMap;
	}
}
