package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscovery;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscoveryImpl;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds some helper functions to {@link ApplicationDiscovery}
 */
public class ApplicationDiscoverySupport implements ApplicationDiscovery {

    private static final Logger log = Logger.getLogger(ApplicationDiscoverySupport.class);
    /**
     * Eager singleton, built when the class loads. Building it also fetches the
     * ApplicationDiscoveryImpl instance that every interface method here delegates to unchanged.
     */
    public static final ApplicationDiscoverySupport INSTANCE = new ApplicationDiscoverySupport();
    private final ApplicationDiscovery appDiscovery = ApplicationDiscoveryImpl.getInstance();

    public static ApplicationDiscoverySupport getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE stays the only object; callers use getInstance().
     */
    private ApplicationDiscoverySupport() {
        ;
    }

    /**
     * List the applications on the enabled and responsive servers of the given server pool.
     *
     * @param serverPoolDn DN of the server pool
     * @return List of applications
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    public List<InstalledApplication> listApplicationsOnServerGroup(String serverPoolDn)
            throws ApplicationDiscoveryException, NoServersAvailableException {
        // A null pool DN and a null exclusion set are passed on, so no applications are excluded.
        // Only enabled, responsive servers are queried.
        return listApplicationsOnFarm(getServerDnsForAppDiscovery(serverPoolDn), null, null);
    }

    /**
     * List the applications on the enabled and responsive servers of the given server pool.
     *
     * @param serverPoolDn DN of the server pool
     * @param avAppsExclusionSet AppPaths set to exclude from the list of achievable applications,
     *                           <code>null</code> means no applications excluded
     * @return List of applications
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    public List<InstalledApplication> listApplicationsOnServerGroup(String serverPoolDn, Set<String> avAppsExclusionSet) 
    												throws ApplicationDiscoveryException, NoServersAvailableException {
        return listApplicationsOnFarm(getServerDnsForAppDiscovery(serverPoolDn), null, avAppsExclusionSet);
    }

	/**
	 * Verify whether the applications exist on a server group.
	 *
	 * @param serverPoolDn
	 *            The pool to query
	 * @param paths
	 *            Application paths to verify
	 * @return a map for each path and whether it is valid for each server DN
	 * @throws ApplicationDiscoveryException
	 */
	public Map<String, Map<String, VerificationResult>> verifyApplicationsOnServerGroup(String serverPoolDn,
			List<String> paths, boolean verifyOnSingleHost) throws ApplicationDiscoveryException {
		// Verification also covers enabled servers that are not responding. Listing and icon
		// lookups skip those servers.
		return verifyApplicationsOnFarm(getServerDnsForAppVerification(serverPoolDn), null, paths, verifyOnSingleHost);
	}

    /**
     * Return a list of icons by Id from the given server group
     *
     * @param serverPoolDn the server pool to retrieve icons from
     * @param ids List of icon IDs
     * @return List of {@link Icon}s matching the requested IDs
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    public List<Icon> getIconsById(String serverPoolDn, List<String> ids) throws ApplicationDiscoveryException, 
    														NoServersAvailableException {
        // Takes the same server selection as listing: enabled and responsive servers only.
        return getIconsById(getServerDnsForAppDiscovery(serverPoolDn), null, ids);
    }

    /**
     * Returns an icon for a file from the given server group
     *
     * @param serverPoolDn Server pool to query
     * @param path Fully qualified path to the file to query
     * @return Icon data
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    public List<Icon> getIconsForFile(String serverPoolDn, String path) throws ApplicationDiscoveryException, 
    																		   NoServersAvailableException {
        return getIconsForFile(getServerDnsForAppDiscovery(serverPoolDn), null, path);
    }

	/**
	 * Get the list of server DNs for logged on sessions and app discovery
	 *
	 * @param serverPoolDn
	 *            The pool containing the DNs
	 * @return the list of DNs that are enabled, and online.
	 */
	public Set<String> getServerDnsForAppDiscovery(String serverPoolDn) {
		// Both flags are false, so disabled and unresponsive servers are left out.
		return getServerDnsForFarm(serverPoolDn, false, false);
	}

	/**
	 * Get the list of server DNs for validating applications
	 *
	 * @param serverPoolDn
	 *            The pool containing the DNs
	 * @return the list of DNs that are enabled, whether online or not.
	 */
	public Set<String> getServerDnsForAppVerification(String serverPoolDn) {
		// Disabled servers are still left out, but unresponsive ones are kept. This lets paths be
		// checked against every enabled server.
		return getServerDnsForFarm(serverPoolDn, false, true);
	}

    /**
     * Get a list of the servers DNs associated with the server pool.
     *
     * @param serverPoolDn
     * @param allowDisabled Allow disabled machines as well
     * @param allowDead Allow dead machines as well
     * @return List of DNs, may be empty if the server pools specified is not valid
     */
    public Set<String> getServerDnsForFarm(String serverPoolDn, boolean allowDisabled, boolean allowDead) {
		// Example: a pool has A (enabled, alive), B (disabled, alive) and C (enabled, dead).
		// Discovery gives {A}, verification gives {A, C}, and both flags true gives {A, B, C}.
		DesktopTracker dt = DesktopTracker.getInstance();
		PoolInformation pool = dt.getPoolInformation(serverPoolDn);

		if (null == pool) {
			if (log.isDebugEnabled()) {
				log.debug("Could not retrieve pool with DN: " + serverPoolDn);
			}
			// An unknown pool yields an immutable empty set, while the normal path returns a
			// mutable HashSet. Callers should not add to the result.
			return Collections.emptySet();
		}

		Set<String> selectedMachines = new HashSet<String>();
		// If the read lock is not obtained, the result is an empty set and nothing is logged.
		if (pool.lockForRead()) {
			Set<MachineInformation> allMachines = null;
			try {
				allMachines = pool.getMachines();
			} finally {
				// Released in finally so that a throwing getMachines() never leaves the pool
				// read-locked.
				pool.releaseReadLock();
			}

			for (MachineInformation m : allMachines) {
				// The disabled check runs first, so a server that is both disabled and dead is
				// logged as disabled.
				if (m.isDisabledByAdmin() && !allowDisabled) {
					if (log.isDebugEnabled()) {
						log.debug("Skipping disabled server: " + m.getNormalizedItemDn());
					}
					continue;
				}
				if (!m.isAlive() && !allowDead) {
					if (log.isDebugEnabled()) {
						log.debug("Skipping unresponsive server: " + m.getNormalizedItemDn());
					}
					continue;
				}
				// Normalized DNs are collected into a set, so a DN seen twice appears once.
				selectedMachines.add(m.getNormalizedItemDn());
			}
		}

		return selectedMachines;
	}

    /**
     * Query a set of servers and return the list of applications found on them.
     *
     * @param serverDnSet Set of servers to query
     * @param applicationsPoolDn DN of the server pool
     * @param avAppsExclusionSet AppPaths set to exclude from the list of achievable applications,
     *                           <code>null</code> means no applications excluded
     * @return List of applications
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    @Override
    public List<InstalledApplication> listApplicationsOnFarm(Set<String> serverDnSet, 
    			String applicationsPoolDn, Set<String> avAppsExclusionSet) throws ApplicationDiscoveryException, 
    																			  NoServersAvailableException {
        // Plain delegation. The pool-DN overloads above only add the step that turns a pool into
        // server DNs.
        return this.appDiscovery.listApplicationsOnFarm(serverDnSet, applicationsPoolDn, avAppsExclusionSet);
    }

	/**
	 * Verify whether the applications exist on a set of servers.
	 *
	 * @param serverDnSet
	 *            Set of servers to query
	 * @param applicationsPoolDn
	 *            DN of the server pool
	 * @param paths
	 *            Application paths to verify
	 * @return a map for each path and whether it is valid for each server DN
	 * @throws ApplicationDiscoveryException
	 */
	@Override
	public Map<String, Map<String, VerificationResult>> verifyApplicationsOnFarm(Set<String> serverDnSet,
			String applicationsPoolDn, List<String> paths, boolean verifyOnSingleHost)
			throws ApplicationDiscoveryException {
		return this.appDiscovery.verifyApplicationsOnFarm(serverDnSet, applicationsPoolDn, paths, verifyOnSingleHost);
	}

	/**
     * Query a server and return the list of applications found on it.
     *
     * @param serverDN Server DN to query
     * @param applicationsPoolDn DN of the server pool
     * @param avAppsExclusionSet AppPaths set to exclude from the list of achievable applications, <code>null</code> means no
     *            applications excluded
     * @return List of applications
     * @throws ApplicationDiscoveryException
     */
    @Override
    public List<InstalledApplication> listApplicationsOnServer(String serverDN, String applicationsPoolDn, Set<String> avAppsExclusionSet) throws ApplicationDiscoveryException {
        return this.appDiscovery.listApplicationsOnServer(serverDN, applicationsPoolDn, avAppsExclusionSet);
    }

	/**
	 * Verify whether the applications exist on a single server.
	 *
	 * @param serverDn
	 * @param applicationsPoolDn
	 * @param paths
	 * @return
	 * @throws ApplicationDiscoveryException
	 */
	@Override
	public Map<String, VerificationResult> verifyApplicationsOnServer(String serverDn, String applicationsPoolDn,
			List<String> paths) throws ApplicationDiscoveryException {
		return this.appDiscovery.verifyApplicationsOnServer(serverDn, applicationsPoolDn, paths);
	}

	/**
     * Return a list of icons by Id from the given servers
     *
     * @param serverDnSet Set of servers to query
     * @param applicationsPoolDn DN of the server pool
     * @param ids List of icon IDs
     * @return List of {@link Icon}s matching the requested IDs
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    @Override
    public List<Icon> getIconsById(Set<String> serverDnSet, String applicationsPoolDn, List<String> ids) throws ApplicationDiscoveryException, NoServersAvailableException {
        return this.appDiscovery.getIconsById(serverDnSet, applicationsPoolDn, ids);
    }

    /**
     * Get icons from a single server by ID.
     * @param serverDN
     * @param applicationsPoolDn
     * @param ids
     * @return
     * @throws ApplicationDiscoveryException
     */
    @Override
    public List<Icon> getIconsById(String serverDN, String applicationsPoolDn, List<String> ids) throws ApplicationDiscoveryException {
        return this.appDiscovery.getIconsById(serverDN, applicationsPoolDn, ids);
    }

    /**
     * Returns an icon for a file from one or many servers as determined by <code>serverDnSet</code>
     *
     * @param serverDnSet Set of servers to query
     * @param applicationsPoolDn DN of the server pool
     * @param path The absolute path of the file to query
     * @return Icon data
     * @throws ApplicationDiscoveryException
     * @throws NoServersAvailableException 
     */
    @Override
    public List<Icon> getIconsForFile(Set<String> serverDnSet, String applicationsPoolDn, String path) throws ApplicationDiscoveryException, NoServersAvailableException {
        return this.appDiscovery.getIconsForFile(serverDnSet, applicationsPoolDn, path);
    }

    /**
     * Return an icon from this file.
     *
     * @param serverDn
     * @param serverPoolDN
     * @param path
     * @return See {@link #getIconsForFile(Set, String, String)}
     * @throws ApplicationDiscoveryException
     */
    @Override
    public List<Icon> getIconsForFile(String serverDn, String serverPoolDN, String path) throws ApplicationDiscoveryException {
        return this.appDiscovery.getIconsForFile(serverDn, serverPoolDN, path);
    }
}
