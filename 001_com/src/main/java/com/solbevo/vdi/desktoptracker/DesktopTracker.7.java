package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.ExceptionListener;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

/**
 * Tracks machines and pools read from LDAP, maps MAC addresses to pool and VM info, forwards
 * changes to subscribed callbacks, and polls agents for sessions.
 */
public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe{

    private static final Logger log = Logger.getLogger(DesktopTracker.class);
    private static final Logger profiling = ProfilingLog.getLogger(DesktopTracker.class);
 
    public final LdapContextManager ldap = LdapContextManager.getInstance();
    
    private int ldapQueryPageSize = 2000;
    
    /** drivers that this tracker can use */
    protected Set<Driver> drivers = new HashSet<>();
    /** set of generiController of this node*/
    protected Set<GenericController> genericControllers = new HashSet<>();
    /** lock for drivers */
    protected ReentrantReadWriteLock driversLock = new ReentrantReadWriteLock();
    /** lock for controllers*/
    protected ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();
    
    /** this keeps track of the next change number, to give
     * new versions of updated objects */
    private final UpdateChangeNumber updateChangeNumber = new UpdateChangeNumber();
    /** Maps of server DN to server info, and pool DN to pool info
     * - ConcurrentHashMap was used to ensure always get consistent data */
    private ConcurrentMap<String,MachineInformation> machineNameMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String,PoolInformation> poolNameMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the MAC string exactly as given by the caller; no case normalisation is applied on
     * put or get.
     */
    private ConcurrentMap<String, PoolInformation> macToPoolInfoMap = new ConcurrentHashMap<>();
    private ConcurrentMap<String, VmInformation> macToVmInfoMap = new ConcurrentHashMap<>();
    
    /**
     * Set by the session reader after its first sweep that finishes without error. The shown code
     * never resets it.
     */
    public boolean isInitialized = false;
    
    /**
     * the interval between lookups, in milliseconds
     */
    private static int SESSION_POLL = 30 * 1000;
    
    /**
     * the timeout, in milliseconds, for a request
     * to list all sessions
     */
    private static int SESSION_LIST_REQUEST_TIMEOUT = 10 * 1000;
        
    /**
     * Number of session sweeps between machine state dumps.
     */
    private static int SESSION_POLL_COUNT_INTERVAL = 60;
    
    /** true to cancel all ldap access and exit */
    private boolean cancelled = false;
        
    /**
     * Gate used to trigger the session reader to start its periodic polling loop.
     * The session reader waits here on its first run and then awaits
     * {@link #thumbprintReadyLatch} (if set) before sending its first session poll.
     */
    private final Object initialisedGate = new Object();

    /**
     * Latch that is released once the initial router thumbprint broadcast to the
     * desktop agents completes. {@code null} when no latch is active, in which case
     * the session reader does not wait.
     */
    private volatile CountDownLatch thumbprintReadyLatch = null;

    

    /**
     * Notifies the UI of the removal of a machine and deletes it from relationship
     * @param machineInformation The machine that is to be removed
     */
    private void notifyDeleteMachine(MachineInformation machineInformation) {
        // Iterates a copy of the subscribers; a null copy means there is nobody to notify.
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.deleteMachine(machineInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Delete machine: " + machineInformation.getNormalizedItemDn());
        }
    }

    /**
     * Add a pool to the tracker. Must be called when pool information has been set - or as soon as possible
     *
     * @param poolDn The pool dn
     * @param poolInformation The {@link PoolInformation} instance to add
     */
    private void putPool(String poolDn, PoolInformation poolInformation) {
        // An existing entry is replaced; only a brand-new pool is logged.
        PoolInformation previousPoolInformation = poolNameMap.put(poolDn, poolInformation);

        if (log.isDebugEnabled() && null == previousPoolInformation) {
            log.debug("Added new PoolInformation for " + poolDn);
        }
    }
    
    public void putMacToPoolInfoMapping(String[]macAddresses, PoolInformation poolInformation) {
        for (String macAddress : macAddresses) {
            macToPoolInfoMap.put(macAddress, poolInformation);
        }
    }
    
    /**
     * MAC addresses that are not mapped are ignored.
     */
    public void removeMacToPoolMapping(String[]macAddresses) {
        for (String macAddress : macAddresses) {
            macToPoolInfoMap.remove(macAddress);
        }
    }
    
    public void putMacToVmInfoMapping(List<String>macAddresses, VmInformation vmInformation) {
        for (String macAddress : macAddresses) {
            macToVmInfoMap.put(macAddress, vmInformation);
        }
    }

    // we assume here also the agent sends mac-addresses always in the same formatting, i.e. think by default in uppercase mode
    public PoolInformation getPoolInfoByMacAddress(String macAddress) {
        return macToPoolInfoMap.get(macAddress);
    }
    
    public VmInformation getVmInfoByMacAddress(String macAddress) {
        // The lookup key is lowercased, while puts store keys as given, so only entries stored in
        // lowercase are found.
        return macToVmInfoMap.get(macAddress.toLowerCase());
    }
    
    
    public void removeVmInfoByMacAddress(List<String>macAddresses) {
        for (String macAddress : macAddresses) {
            macToVmInfoMap.remove(macAddress);
        }
    }

    /**
     * Notifies the UI that pool information has been updated
     * @param poolInformation The pool instance
     */
    private void notifyUpdatePool(PoolInformation poolInformation) {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.updatePool(poolInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Update pool: " + poolInformation.getNormalizedItemDn());
        }
    }

    /**
     * Notifies the UI of the removal of a pool and deletes it from relationship
     * @param poolInformation The pool that is to be removed
     */
    private void notifyDeletePool(PoolInformation poolInformation) {
        Set<INotify> localCallbacks = copyCallbacks();
        if (null != localCallbacks) {
            for(INotify callback : localCallbacks) {
                callback.deletePool(poolInformation);
            }
        }

        if (log.isDebugEnabled()){
            log.debug("Delete pool: " + poolInformation.getNormalizedItemDn());
        }
    }

    /**
     * updates the pool information from LDAP.
     *
     * @param poolInformation The pool instance to update
     * @param poolDn The pool dn
     * @param attributes The attribute set to update the pool from
     * @param isFullPoll true when called from a full LDAP poll
     * @param denormalizedPoolDN The pool dn as read from LDAP
     * @throws Exception Standard exceptions
     */
    protected PoolInformation updatePoolFromLDAP(PoolInformation poolInformation, String poolDn,
            Attributes attributes, boolean isFullPoll, String denormalizedPoolDN) throws Exception {
        if (log.isDebugEnabled() && !isFullPoll) {
            log.debug("Update pool from LDAP notification: " + poolDn);
        }

        // The pool is published before its attributes are applied, so other callers reuse it
        // instead of creating a duplicate. Readers may therefore briefly see a pool with no LDAP
        // data.
        if(poolInformation == null) {
            poolInformation = new PoolInformation(this, poolDn, denormalizedPoolDN);

            // Add non-consistent pool to map to prevent others from creating the same info
            putPool(poolDn, poolInformation);
        }

        poolInformation.applyLdapChanges(attributes);

        // During a full poll all machines are read from LDAP anyway, so the pool is only
        // rescanned for new machines on a single notification.
        if (!isFullPoll) {
            // A full poll reads every machine anyway, so only single notifications rescan the
            // pool's member list.
            rescanLdapPoolObjectForNewMachines(poolInformation, poolDn);
        }

        notifyUpdatePool(poolInformation);

        return poolInformation;
    }

    /**
     * Update a server from LDAP.
     *
     * @param serverDn The server dn
     * @param entry The attributes to update from
     * @param readChangeNumber The change number read before scanning LDAP
     * @param searchTime The elapsed time in milliseconds at which the search was made
     * @param skippedServers A list to fill with servers that are locally newer (this will prompt additional actions)
     * @param isFullPoll true when called from a full LDAP poll
     * @throws Exception Standard exceptions
     */
    protected void updateServerFromLDAP(String serverDn, Attributes entry, long readChangeNumber,
            Long searchTime, List<String> skippedServers, boolean isFullPoll)
            throws Exception {
        if (log.isDebugEnabled() && !isFullPoll) {
            log.debug("Update server from LDAP notification: " + serverDn);
        }
        
        // Check if the server or vm is already in the Map
        if (machineNameMap.containsKey(serverDn)) {
            // Pull out the current (local) machine information
            MachineInformation theMachine = machineNameMap.get(serverDn);
            if( theMachine != null )
            synchronized (theMachine) {
                // The lock order is the machine first, then updateChangeNumber. Any other code
                // that takes both must use the same order, or two threads can deadlock.
                synchronized(updateChangeNumber) {
                    // Check if the machine has been updated locally more recently than the LDAP values
                    // Return if yes, and add to a list to update LDAP.
                    if (theMachine.getChangeNumber() > readChangeNumber) {
                                            	
                        log.debug("Skip updating from LDAP as local machineInfo has been updated more recently. Will retry.");
                        if ( null != skippedServers ) {
                            skippedServers.add(serverDn);
                        }
                        
                    }
                    else {
                    	// if entry is not in LDAP, we can assume that server is not our server anymore. Skip all updates and do not try to update ldap at all
                    	if ( theMachine.isLocalNotInLDAP( searchTime ) ) {
                    		if( log.isDebugEnabled() ) {
                    			log.debug("The Machine/VM " + theMachine.getNormalizedItemDn() + " isn't in LDAP. Skipping the onLdapUpdate(). Will retry." );
                    		}
                    		if ( null != skippedServers ) {
                    			skippedServers.add(serverDn);
                    		}
                    	}
                    	else {
	                        theMachine.onLdapUpdate(entry);
	                       
	                        // The IP host number may have changed with this update, so the IP map
	                        // is refreshed after onLdapUpdate and before callbacks see the
	                        // machine.
	                        putMachineInIpHostNumberMap(theMachine.getNormalizedItemDn(),theMachine.getIpHostNumber(), theMachine);
	
	                        // Notify the caller of the new/updated machine
	                        notifyUpdateMachine(theMachine);
                    	}
                    }
                }
            }
        }
        else {
            // Construct new machine information instance
            MachineInformation theMachine;
            
            // Entries with the pae-VM object class become VmInformation; every other entry is
            // treated as an unmanaged machine.
            if( Util.hasObjectClass(entry, "pae-VM") ) {
                theMachine = new VmInformation(this, serverDn);
            }
            else {
                theMachine = new UnManagedMachineInformation(this, serverDn);
            }
                        
            // When onLdapUpdate returns false, the new machine is never put in the maps or
            // announced.
            if (theMachine.onLdapUpdate(entry) ) {
	            if ( log.isDebugEnabled() ) {
	                String className = theMachine.getClass().getSimpleName();
	                log.debug("Added new " + className + " for " + serverDn);
	            }
	            
	            // Add new machine to the server name map
	            putMachine(theMachine.getNormalizedItemDn(), theMachine);
	            putMachineInIpHostNumberMap(theMachine.getNormalizedItemDn(),theMachine.getIpHostNumber(), theMachine);

	            // Notify the caller of the new machine
	            notifyUpdateMachine(theMachine);

            } else if (log.isDebugEnabled() ) {
                String className = theMachine.getClass().getSimpleName();
                log.debug("Not adding new " + className + " for " + serverDn);
            }
        }
    }

    /**
     * Preforms the full poll of pool and servers. This takes care
     * of correct pool and server cross references.
     * @param context ldap context
     * @throws Exception Standard exceptions
     */
    protected void pollFullLDAP(LdapContext context) throws Exception {
    	Set<INotify> syncStartedSubscribers = notifySyncStarted();
    	//Set new poolInformation instances into inconsistent state
        for (PoolInformation pi : poolNameMap.values()) {
            // All known pools are flagged inconsistent while the poll runs. The finally block sets
            // every pool in the map back to consistent, including pools created during this poll
            // and even when the poll throws.
            pi.setConsistent(false);
        }
    	try {
            // Start with all known pools and servers; whatever is not found in LDAP
            // is deleted at the end of the poll.
            Set<String> currentPoolDns = new HashSet<>();
            Set<String> currentServerDns = new HashSet<>();
            // These sets start with everything currently tracked. Each DN found in LDAP is
            // removed, and whatever remains at the end is deleted.
            currentPoolDns.addAll(poolNameMap.keySet());
            currentServerDns.addAll(machineNameMap.keySet());
            
            // VMs are only searched for when at least one pool exists.
            String searchString = "(objectClass=pae-ServerPool)";
            String machineSearchString = "(objectClass=pae-PM)";
            SearchControls controls = new SearchControls();
            // A null attribute list asks LDAP for all attributes. One-level scope returns only the
            // direct children of the search base.
            controls.setReturningAttributes(null);
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            // Get a list of all pools
            ProfilingLog.Message prof =
                    ProfilingLog.beginMessage("LDAPSearch", searchString, "ou=Server Groups");
            NamingEnumeration<SearchResult> poolQuery = context.search("ou=Server Groups", searchString, controls);
            prof.finishAndLog(profiling);

            int poolCount = 0;

            //Loop through the pool entries and initiate the pool information instance
            if (poolQuery != null && poolQuery.hasMoreElements()) {
                // VMs are searched for only when at least one pool exists; otherwise only physical
                // machines are read.
                machineSearchString = "(|(objectClass=pae-VM)(objectClass=pae-PM))";
                while (poolQuery.hasMoreElements()) {
                    poolCount++;
                    String poolDn = "unknown";
                    try {
                        // Find the next pool, and if present
                        SearchResult searchResult = poolQuery.next();
                        
                        String denormalizedPoolDN = searchResult.getNameInNamespace();
                        poolDn = Util.normaliseDN(denormalizedPoolDN);
                        if (!currentPoolDns.remove(poolDn)) {
                            log.debug("Pool " + poolDn + " not in maps");
                        }
                       
                        // Determine if the pool information instance is already present
                        PoolInformation poolInfo = poolNameMap.get(poolDn);

                        // update / add a new pool entry
                        updatePoolFromLDAP(poolInfo, poolDn, searchResult.getAttributes(), true, denormalizedPoolDN);
                    } catch (Exception e) {
                        // A pool that failed to update is taken out of the deletion set, so an
                        // error keeps the pool rather than removing it.
                        currentPoolDns.remove(poolDn);
                        String msg = String.format("Unexpected error while updating pool entry for %s: %s", poolDn, e.getMessage());
                        log.error(msg, e);
                    }
                }
            }

        // The count includes pool entries whose update failed.
        log.debug("Full poll pool count: " + poolCount);  
       
       // Taken after the pools are processed and before the machine search. Any machine changed
       // locally after this number is skipped rather than overwritten.
       long readChangeNumber = getNextChangeNumber();

        controls = new SearchControls();
        controls.setReturningAttributes(null);
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // Captured before the first page is requested. It is used both for the not-in-LDAP
            // check and for deleting missing servers.
            Long searchTime = TimeUtil.getElapsedTimeMillis();
            
            // Add paging control
            PagedResultsControl pagedControl = new PagedResultsControl(ldapQueryPageSize, true);
            context.setRequestControls(new Control[]{pagedControl});
            
            // Get all machines
            int machineCount = 0 ;
            // Loop using paging until requestControls return a null cookie (all entries read)
            byte[] cookie;
            do{
                prof = ProfilingLog.beginMessage("LDAPSearch", machineSearchString, "OU=Servers");
                NamingEnumeration<SearchResult> serverQuery = context.search("OU=Servers", machineSearchString, controls);
                prof.finishAndLog(profiling);
                
                //Find all servers in LDAP. If pool members are not in LDAP pool information will not work as it
                // won't know what servers are in the pool.
                //Loop through all of them and update them based on their information in LDAP.
                while (serverQuery != null && serverQuery.hasMoreElements()) {
                    machineCount++;
                    String serverDn = "unknown";
                    try {
                        // Find the next machine, and if present
                        SearchResult searchResult = serverQuery.next();
                        Attributes entry = searchResult.getAttributes();
                        serverDn = Util.normaliseDN(searchResult.getNameInNamespace());
                        if (!currentServerDns.remove(serverDn)) {
                            log.debug("Server " + serverDn + " not in maps");
                        }
                       
                        // update / add a new server entry
                        updateServerFromLDAP(serverDn, entry, readChangeNumber, searchTime, null, true);
                    } catch (Exception e) {
                    	// As with pools, a machine whose update threw is kept rather than deleted
                    	// as missing.
                    	currentServerDns.remove(serverDn);
                        String msg = String.format("Unexpected error while updating machine entry for %s: %s", serverDn, e.getMessage());
                        log.error(msg, e);
                    }
                }
                
                // The loop ends when the response carries no cookie or no paged response control
                // at all. Each following page sends the cookie back with the same page size.
                cookie = extractPaginationCookie(context.getResponseControls());
                context.setRequestControls(new Control[]{
                        new PagedResultsControl(ldapQueryPageSize, cookie, Control.CRITICAL)
                    });
                
            }
            while( cookie != null );
            log.debug("Full poll machine count: " + machineCount); 
                      
            // Remove servers which no longer exist
            deleteMissingServers(currentServerDns, searchTime);
            
            // Remove pools which no longer exist
            deleteMissingPools(currentPoolDns);
    	}
    	finally {
    		//Set all pools to inconsistent -> consistent state
	    	for (PoolInformation pi : poolNameMap.values()) {
	            pi.setConsistent(true);
	        }
    	}
    	// Reached only when the poll completes without an exception; a failed poll sends no
    	// sync-done notification.
    	notifySyncDone(syncStartedSubscribers);
    }

    /**
     * Extracts the pagination cookie from the response control to be used in subsequent paginated requests.
     * @param controls the response controls of the last request
     * @return byte array with cookie, null if that response control doesn't contain a cookie.
     */
    public static byte[] extractPaginationCookie(Control[] controls) {
        // The cookie from the first paged response control is returned; any others are ignored.
        for (Control control : controls) {
            if (control instanceof PagedResultsResponseControl) {
                return ((PagedResultsResponseControl)control).getCookie();
            }
        }
        return null;
    }
    
    
    /**
     * When an LDAP notification occurs on a pool, it is not possible now to see
     * what has been added to the member DNs. This method performs a explicit scan on
     * the information in LDAP of the pool entry, and adds any missing machines to
     * to the pool information.
     *
     * @param poolInfo The pool information instance to update
     * @param poolDn The pool dn
     * @throws Exception Standard exceptions
     */
    protected void rescanLdapPoolObjectForNewMachines(PoolInformation poolInfo, String poolDn) throws Exception {
        Set<String> memberDns = new HashSet<>();
        if (log.isTraceEnabled()) {
            log.trace("Performing explicit scan on " + poolDn);
        }

        // Fill list with machine dns present in pool
        if (!poolInfo.lockForRead()) {
            log.fatal("Unable to acquire read lock on pool " + poolInfo.getNormalizedItemDn());
            throw new Exception("Unable to acquire read lock on pool " + poolInfo.getNormalizedItemDn());
        }

        Set<MachineInformation> allMachinesInPoolInfo;
        // Members and machines are copied under the read lock, and the lock is released before any
        // LDAP I/O.
        try {
            allMachinesInPoolInfo = poolInfo.getMachines();
            memberDns.addAll(poolInfo.getMemberDns());
        }
        finally {
            poolInfo.releaseReadLock();
        }

        // Get a set of all normalized dns for pool
        Set<String> knownMachines = new HashSet<>();
        for(MachineInformation machineInfo:allMachinesInPoolInfo) {
            knownMachines.add(machineInfo.getNormalizedItemDn());
        }

        // Read every member that is not yet known from LDAP
        DirContext context = ldap.getLdapContext();
        try {
            for(String possibleNewFoundMachine : memberDns) {
                if (!knownMachines.contains(possibleNewFoundMachine)) {
                    if ( log.isTraceEnabled() ) {
                        log.trace("Machine " + possibleNewFoundMachine + " needs to be added to poolinfo for " + poolDn);
                    }
                    // Each member gets its own change number, read before its LDAP read, so local
                    // changes made meanwhile are not overwritten.
                    long readChangeNumber = getNextChangeNumber();

                    // Calculate the relative machine DN
                    String rdn = Util.dnToRdn(possibleNewFoundMachine, context.getNameInNamespace());

                    try {
                        // Read full machine details for the machine and update
                        Long searchTime = TimeUtil.getElapsedTimeMillis();
                        Attributes machine = context.getAttributes(rdn);
                        updateServerFromLDAP(possibleNewFoundMachine, machine, readChangeNumber, searchTime, null, false);
                    }
                    catch (NameNotFoundException e) {
                        if(log.isDebugEnabled()) {
                            log.debug("Machine not found in ldap (update not performed): " + possibleNewFoundMachine);
                        }
                    }
                }
            }
        }
        finally {
            Util.closeContext(context, false);
        }
    }

   
    
    /**
     * Runs the agent session reader. The reader is run by this class
     * as the session infomation is stored under the locked MachineInfo
     * class and can allow for an update.
     */
    private void runSessionReader() {
        try {
            boolean isFirstRun = true;
            loadSessionReaderConfigFromLdap();

            {
                StringBuilder sb = new StringBuilder();

                sb.append("Session reader loop configuration: ");
                sb.append("SESSION_POLL=");
                sb.append(SESSION_POLL);
                sb.append("ms, ");
                sb.append("SESSION_LIST_REQUEST_TIMEOUT=");
                sb.append(SESSION_LIST_REQUEST_TIMEOUT);
                sb.append("ms, ");
                sb.append("SESSION_POLL_COUNT=");
                sb.append(SESSION_POLL_COUNT_INTERVAL);

                log.info(sb.toString());
                sb = null;
            }

            int sessionPollCount = 0;
            while (!this.cancelled) {
                try {
                    try {
                        if (!isFirstRun) {
                            try {
                                // An interrupt without cancellation cuts the sleep short and
                                // starts the next sweep at once.
                                Thread.sleep(SESSION_POLL);
                            } catch (Exception E) {
                                if (cancelled) {
                                    isFirstRun = false;
                                    break;
                                }
                            }
                        } else {
                            log.trace("SessionReader now waiting for LdapReader to complete cycle");
                            try {
                                synchronized (initialisedGate) {
                                    // The first run blocks here until the gate is notified. An
                                    // interrupt without cancellation continues straight to the
                                    // sweep.
                                    initialisedGate.wait();
                                }
                            } catch (Exception E) {
                                if (cancelled) {
                                    isFirstRun = false;
                                    break;
                                }
                            }

                            // Wait for the initial router thumbprint broadcast to complete before sending
                            // the first session poll, so that agents do not discard it.
                            final CountDownLatch tpLatch = this.thumbprintReadyLatch;
                            if (tpLatch != null) {
                                log.debug("SessionReader: awaiting initial router thumbprint broadcast to desktop agents (timeout: {} ms)",
                                        new Object[]{Integer.valueOf(30000)});
                                try {
                                    // The wait is at most 30000 ms. On timeout the first poll is
                                    // sent anyway, and only a warning is logged.
                                    final boolean released = tpLatch.await(
                                            30000L,
                                            TimeUnit.MILLISECONDS);
                                    if (!released) {
                                        final StringBuilder sbMsg = new StringBuilder();
                                        sbMsg.append("SessionReader: thumbprint broadcast latch timed out after ")
                                                .append(30000)
                                                .append(" ms \u2014 proceeding without waiting; agents may discard ")
                                                .append("the first session poll if thumbprints are not yet updated");
                                        log.warn(sbMsg.toString());
                                    } else {
                                        log.debug("SessionReader: router thumbprint broadcast complete, proceeding with first session poll");
                                    }
                                } catch (InterruptedException e) {
                                    if (cancelled) {
                                        isFirstRun = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // With a 30000 ms poll interval, 60 sweeps give a state dump at most about
                        // every 30 minutes (60 × 30 s = 1800 s). The counter is reset even when
                        // debug logging is off.
                        if (sessionPollCount >= SESSION_POLL_COUNT_INTERVAL) {
                            if (log.isDebugEnabled()) {
                                // Output the machine status periodically
                                log.debug("Machine state dump started:");
                                MachineStatistics stats = new MachineStatistics();

                                for (MachineInformation mi : machineNameMap.values()) {
                                    log.debug(mi.getStatusText());
                                    stats.process(mi);
                                }

                                log.debug("Machine state dump summary: " + stats.toString());
                            }

                            sessionPollCount = 0;
                        }

                        sessionPollCount++;

                        log.trace("SessionReader sweep starting");

                        // This is the live key view of machineNameMap, so machines added or
                        // removed during the request are reflected.
                        Set<String> activeDnSet = machineNameMap.keySet();
                        if (!activeDnSet.isEmpty()) {
                            // Create a new instance of the session message manager
                            // Ensure that the machine status is available
                            // Use machineNameMap instead of dnMap. Don't create a copy of the map either.
                            //
                            int requestTimeout = isFirstRun ? 120000 :SESSION_LIST_REQUEST_TIMEOUT;

                            SDMessageManager sessionListRequest =
                                    new SDMessageManager(activeDnSet,
                                                         requestTimeout,
                                                         null);

                            Map<String, String> msgMap = new HashMap<>();
                            Map<String, String> additionalHeaders = null;
                            msgMap.put("wantSids", "true");

                            // check if agent support sending sessions without specifying exclude/include sessions
                            // note: an async poll won't return all sessions, therefore we must always ask for the ones we need.
                            // The main thread ensures the very first poll is a full poll so we can assume we always have the vmInfo entries with the full session list
                            if (!isFirstRun)
                            {
                                msgMap.put("includeAsyncSessions", "false");
                                additionalHeaders = new HashMap<>();
                                additionalHeaders.put("IncludeAsyncSessions", "false" );
                            }

                            log.debug("start session reader broadcast");

                            Map<String, Object> currentSessions = sessionListRequest.listActiveSessions(msgMap, additionalHeaders);

                            if (currentSessions != null) {
                                Map<String, Object> currentStatistics = sessionListRequest.getStatistics();

                                if (log.isDebugEnabled()) {
                                    for(Object value : currentStatistics.values()) {
                                        log.debug("Received:" + value);
                                    }
                                }

                                boolean safeToSwitchMode = true;
                                for (MachineInformation theMachine : machineNameMap.values()) {
                                    List<?> sessions = (List<?>) currentSessions.get(theMachine.getNormalizedItemDn());
                                    Map<?, ?> statistics = (Map<?, ?>) currentStatistics.get(theMachine.getNormalizedItemDn());

                                    // check if this machine doesn't support asyncSessionReporting anymore.
                                    // note: and entry in listSessions is an sign for it as the machine should support async if it's a vm machine
                                    if (!isFirstRun && (sessions != null)) {
                                        // A machine that answers the session query is no longer
                                        // treated as reporting asynchronously.
                                        if (theMachine.supportsAsyncSessionReporting()) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("Machine responded to session query: downgrading async session reporting capability: " +
                                                          theMachine.getName());
                                            }

                                            theMachine.setSupportsAsyncSessionReporting(false);
                                        }
                                    }

                                    /* if this machine is reporting asynchronously, then check when the last update occured
                                    if this is too long ago, mark this machine as offline. Using twice the desktop agent report
                                    frequency*/

                                    if (!isFirstRun && theMachine.supportsAsyncSessionReporting()) {
                                        // Here an agent is counted missing after twice its async
                                        // report period. For example, 60 async seconds give a
                                        // threshold of 120000 ms before now. A last report of -1
                                        // (never) is always below the threshold.
                                        long timeThreshold = System.currentTimeMillis() - (2 *
                                                                                           getAsyncSessionSeconds() *
                                                                                           1000L);

                                        if (theMachine.getLastAsyncSessionReport() < timeThreshold) {
                                            long t = theMachine.getLastAsyncSessionReport();

                                            if (log.isDebugEnabled() || log.isTraceEnabled()) {
                                                StringBuilder logText = new StringBuilder();
                                                String last = (t == -1) ? "NEVER" : new Date(t).toString();

                                                logText.append("Async session report not received recently (last: ")
                                                       .append(last)
                                                       .append(")")
                                                       .append(" signalling missing: ");
                                                logText.append(theMachine.getName());
                                                logText.append(" (DN=");
                                                logText.append(theMachine.getNormalizedItemDn());
                                                logText.append(")");

                                                if (theMachine.isAlive()) {
                                                    if (log.isDebugEnabled()) {
                                                        log.debug(logText.toString());
                                                    }
                                                } else {
                                                    if (log.isTraceEnabled()) {
                                                        log.trace(logText.toString());
                                                    }
                                                }
                                            }

                                            theMachine.markAgentOffline();
                                        }
                                    } // if
                                    else if (!theMachine.onSessionInformation(sessions, statistics)) {
                                        // Switching out of legacy mode is held back when a machine
                                        // rejected the update without having sent any session
                                        // report.
                                        if (sessions == null) { // No session report but machine isn't offline - we're in trouble
                                            safeToSwitchMode = false;
                                        }
                                    }
                                }

                                // Have any legacy replies been received?
                                if (sessionListRequest.getLegacyRepliesReceived() > 0) {
                                    setLegacyMessagingMode(true);
                                } else if (safeToSwitchMode) { //TODO: if no session is active at all, we will never switch to compressed mode...
                                	setLegacyMessagingMode(false);
                                }
                            } else { // sessions == null: skip the rest of this sweep
                                // The finally block still clears isFirstRun, so a failed first
                                // sweep is not retried with the first-run wait, timeout or full
                                // session request. isInitialized also stays false until a later
                                // sweep completes.
                                continue;
                            }
                        }
                        log.trace("SessionReader sweep finished cleanly");

                        if (!isInitialized) {
                            log.debug("DesktopTracker initialized");
                            isInitialized = true;
                        }
                    } catch (Throwable t) {
                        log.error("Error while processing in session read loop: " + t);
                        log.debug("Error while processing in session read loop: " + t, t);
                    }
                }
                finally {
                    // After the first pass, every iteration sleeps SESSION_POLL before sweeping,
                    // whether the pass succeeded or not.
                    isFirstRun = false;
                }
            } // while
        } finally {
            log.info("Session reader is terminating");
        }
    }

    /**
     * This method shall add a driver for this node. We support a set of drivers, as we may have a lot
     * of machines to be managed.
     * @param driver The driver that shall be assigned. Creation is from the desktopcontroller outside of this class
     */
    public void addDriverForNode(Driver driver) {
        // The driver set is guarded by the write lock; adding an equal driver again has no effect.
        this.driversLock.writeLock().lock();
        try {
            log.debug("Adding driver management to this node: " + driver.getDriverId());
            this.drivers.add(driver);
        }
        finally {
            this.driversLock.writeLock().unlock();
        }
    }

    /**
     * This method shall add a generic controller for this DesktopTracker.
     * @param controller The controller that shall be assigned for current tracker. A creation is from the generic controller outside of this class
     */
    public void addGenericControllerForNode(GenericController controller) {
        this.controllersLock.writeLock().lock();
        try {
            // The controller id is logged through a placeholder.
            log.debug("Adding controller management to this node: {}",
                    new Object[]{controller.getProviderConfig().getId()});
            this.genericControllers.add(controller);
        }
        finally {
            this.controllersLock.writeLock().unlock();
        }
    }
  
}
