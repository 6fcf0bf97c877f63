/*
 * Periodically checks whether the applications published on farm and application-remoting pools
 * are installed on the pools' machines, and records the per-pool outcome in a tracker. Each pass
 * of looperContents rereads configuration and then either verifies every application pool, once
 * verifyInterval has elapsed, or verifies only the pools queued through queuePoolForVerification.
 * LDAP change notifications arrive in onReconfigure, which hands each relevant change to a
 * short-lived LdapUpdateHandler thread; that thread queues the affected pool in pendingPools,
 * which the loop drains under the object's monitor. verifyPools gathers discovery results per
 * machine and executable path, logs missing applications, sends rate-limited missing-application
 * events, writes changed extensions and file types back to LDAP when auto-update is on, and stores
 * state through updateTrackerState and updateAvTracker.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.util.AppVolumesAppDiscovery;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.coreadmin.monitor.MissingApplicationsMonitor.ApplicationState;
import com.solbevo.vdi.coreadmin.monitor.MissingApplicationsMonitor.TrackerAttributes;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.RemoteApplicationUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UserLockedException;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscovery;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscovery.VerificationResult;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscoveryImpl;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a background thread which calls the Application verification utility periodically for all application pools.
 *
 */
public class ApplicationHealth extends SimpleLooperFederatedTask implements IReconfigureNotification
{
    /**
     * Logger.
     */
    static final Logger logger = Logger.getLogger(ApplicationHealth.class) ;

    /**
     * Logger for generating events.
     */
    private static final EventLogger eventLogger = new EventLogger();

    /**
       * The tracker
       */
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    /**
     * Shared tracker instance for every pool. Both updateTrackerState and updateAvTracker key
     * their objects by the pool CN in upper case, so one pool's application state and its AV
     * attributes end up on the same tracker object.
     */
    private static final TrackerInstance trackerInstance = trackerManager.getTrackerInstance("ApplicationHealth");

    /**
       * Interval between verification checks, in milliseconds
       */
    private long verifyInterval = -1L;

    /**
     * Whether applications of provisioned, non-farm pools are verified on a single host.
     */
    private boolean verifyOnSingleHost = true;

    /**
       * Interval between event notifications
       */
    private long eventInterval = -1L;

    /**
       * Timestamp of last verification. Used to determine interval between verifications.
       */
    private long lastVerifyTime = 0;

    /**
     * Timestamps of last missing application events.
     */
    private final Map lastEventTimes = new HashMap();
    /**
     * Pools queued for immediate verification.
     */
    private Set pendingPools = new HashSet();

    /**
     * List of executable paths for all applications and their corresponding application DN. Used to keep track of a change in the executable path of applications.
     */
    private Map executablePaths = Collections.synchronizedMap(new HashMap());

  /**
   * Registers and starts the application health task.
   */
    public static void launch()
    {
        // The task's state (intervals, timestamps, queues, path cache) lives on this single
        // instance; launch creates a fresh one with every interval at -1 until getConfiguration
        // first runs.
        ApplicationHealth control = new ApplicationHealth();

        registerAndStart(control);
    }

    /**
     * Runs on the notification callback and does only cheap filtering; any LDAP lookup or pool
     * queuing is moved to an LdapUpdateHandler thread so the callback returns without waiting on
     * the directory.
     */
    public void onReconfigure(String notificationName, PropertyBag delta)
    {
        // Missing keys default to empty strings, so a delta without a Category, Target or Type
        // matches none of the branches below and is ignored.
        String category = delta.get("Category", "");
        // For an application object the Target is the application's own DN; the handler later
        // looks the application up by this same value, and the delete branch uses it as the
        // executablePaths key.
        String poolDn = Util.normaliseDN(delta.get("Target", ""));
        String type = delta.get("Type", "");

        // Thinapp Application Object
        boolean isThinAppApp = "Thin Application".equals(category)
            && delta.getAll("ObjectClass").contains("pae-RDSApplication");

        // Dropping the cached path on delete means that if an application with the same DN appears
        // again, isExecutablePathChanged sees no entry and reports a change.
        if(isThinAppApp && "Delete".equals(type))
        {
            executablePaths.remove(poolDn);
        }
        else if(("ServerGroups".equals(category) ||
                isThinAppApp ) && "AddModify".equals(type))
        {
            // Each matching notification starts its own daemon thread. Any other combination, such
            // as a Delete of a server group or an AddModify of an unrelated category, does nothing
            // here.
            new LdapUpdateHandler(this, "ApplicationHealthHandleLdapUpdate", category, poolDn, isThinAppApp).start();
        }
    }

    /**
     * Checks for executable path change in applications.
     *
     * @param application application to check
     * @return true if path has changed
     */
    private boolean isExecutablePathChanged(RemoteApplication application)
    {
        // Result starts false and becomes true either when the cached path differs or when no path
        // was cached yet.
        boolean pathChanged = false;
        // Cache is keyed by application DN. Example: cached "C:\a.exe" while the application now
        // reports "C:\b.exe" gives true; reporting "C:\a.exe" again gives false.
        String executablePath = (String)executablePaths.get(application.getAppDN());
        // A null current path against a cached one also counts as changed, because
        // String.equals(null) is false.
        if(executablePath != null)
        {
            if(!executablePath.equals(application.getExecutablePath()))
            {
                pathChanged = true;
            }
        }
        else
        {
            // Absence of executable path implies it has changed.
            pathChanged = true;
            // The current path is recorded only on this first sighting, so the first check of any
            // application after startup or deletion always returns true.
            executablePaths.put(application.getAppDN(), application.getExecutablePath());
        }
        return pathChanged;
    }

    /**
     * Add a pool to the pending list to force immediate verification of that pool.
     *
     * @param poolDn DN of pool to be verified.
     * @param isAppChanged true if the application associated with pool has changed.
     */
    final void queuePoolForVerification(String poolDn, boolean isAppChanged)
    {
        // A blank DN, such as the empty string onReconfigure substitutes for a missing Target,
        // cannot name a pool, so nothing is queued.
        if(StringUtils.isBlank(poolDn))
        {
            return;
        }

        DesktopTracker tracker = DesktopTracker.getInstance();
        // A DN unknown to the desktop tracker yields null and the request is dropped silently.
        PoolInformation poolInfo = tracker.getPoolInformation(poolDn);

        if(poolInfo != null)
        {
            // Farms are always queued. Remoting-enabled non-farm pools are queued only when their
            // application changed, so a server-group notification, which passes false, never
            // queues such a pool.
            if(poolInfo.isFarm() || (poolInfo.isApplicationRemotingEnabled() && isAppChanged))
            {
                if(logger.isTraceEnabled())
                {
                    logger.trace("Triggered by LDAP notification for " + poolDn);
                }

                // pendingPools is guarded by this object's monitor, which the loop also takes;
                // Object.notify must be called while holding that monitor or it throws
                // IllegalMonitorStateException.
                synchronized(this)
                {
                    // The queue holds PoolInformation objects rather than DNs, and verifyPools
                    // reads the DN and CN back from them.
                    pendingPools.add(poolInfo);
                    this.notify();
                }
            }
        }
    }

    /**
     * Verify a set of pools.
     *
     * @param pools the pools to be verified
     */
    private void verifyPools(final Set pools)
    {
        // Pools are processed one after another; everything computed below is local to one pool
        // except the tracker writes, LDAP writes and lastEventTimes.
        Iterator poolIter = pools.iterator();

        while(poolIter.hasNext())
        {
            PoolInformation poolInfo = (PoolInformation)poolIter.next();
            // The normalised DN drives the LDAP lookups and the discovery call, while the tracker
            // key used later is the upper-cased CN.
            String poolDn = poolInfo.getNormalizedItemDn();
            List avApps = Collections.emptyList();
            Map avAppsStatus = new HashMap();

            // Only pools bound to an AV manager check AV applications; the discovery call fills
            // avAppsStatus, which is written to the tracker with 1 on success and with 0 after a
            // caught failure.
            if(poolInfo.getAvManagerGuid() != null)
            {
                // The same lookup is made twice: with true it yields the list handed to AV
                // discovery, with false below it yields the list whose executables are checked on
                // machines.
                avApps = RemoteApplicationUtil.getApplicationsForServerPool(poolDn, true);

                if(avApps.isEmpty() == false)
                {
                    AppVolumesAppDiscovery avAppDiscovery = AppVolumesAppDiscovery.getInstance();
                    try
                    {
                        avAppDiscovery.verifyApplications(poolInfo.getAvManagerGuid(), avApps, avAppsStatus);
                        // Upper-casing the CN makes this key identical to the one
                        // updateTrackerState uses for the same pool.
                        updateAvTracker(poolInfo.getCn().toUpperCase(), avAppsStatus, 1);
                    }
                    catch(AppVolumesManagerException | UnauthorizedException | UserLockedException e)
                    {
                        String errMsg = "Failed to verify AV applications in server pool " + poolDn + ": " + e.getMessage();
                        logger.error(errMsg);
                        logger.debug(errMsg, e);
                        updateAvTracker(poolInfo.getCn().toUpperCase(), avAppsStatus, 0);
                    }
                }
            }

            // An empty result sends the pool to the else branch at the bottom, which writes
            // nothing to the tracker for it.
            List apps = RemoteApplicationUtil.getApplicationsForServerPool(poolDn, false);

            // Defaults used when machines cannot be read: state UNKNOWN, no results, no machines.
            ApplicationState poolState = ApplicationState.UNKNOWN;
            Map poolVerificationResults = Collections.emptyMap();
            Set enabledMachines = Collections.emptySet();

            // if a pool has no apps associated with it, then we should not discover their state on the VM.
            if(apps.size() > 0)
            {
                // If the read lock is not obtained, enabledMachines stays empty, discovery is
                // skipped and the results stay an empty map.
                if(poolInfo.lockForRead())
                {
                    try
                    {
                        // Single-host mode picks powered-on VMs built from the pool's parent VM
                        // and snapshot; otherwise every machine not disabled by an administrator
                        // is checked.
                        if(shouldVerifyOnSingleHost(poolInfo))
                        {
                            enabledMachines = selectVerificationTargets(poolInfo);
                        }
                        else
                        {
                            enabledMachines = getEnabledMachines(poolInfo);
                        }
                    }
                    finally
                    {
                        // Released in finally so an exception while choosing machines cannot leave
                        // the pool read-locked; it only runs when the lock was taken.
                        poolInfo.releaseReadLock();
                    }
                }

                // With no machines, discovery is not called and poolVerificationResults remains
                // the empty map, which the code below treats as no missing applications and so as
                // OK with a server count of 0.
                if(enabledMachines.size() > 0)
                {
                    // Only verify if the pool has machines.
                    Set allEnabledMachineDns = new HashSet();
                    Iterator machineIter = enabledMachines.iterator();
                    while(machineIter.hasNext())
                    {
                        // Discovery takes machine DNs, not machine objects, so the normalised DN
                        // of each chosen machine is collected.
                        allEnabledMachineDns.add(((MachineInformation)machineIter.next()).getNormalizedItemDn());
                    }

                    // Holds every non-blank executable path of the pool's applications;
                    // applications sharing a path contribute it more than once.
                    List decliningExecutablePaths = new ArrayList();
                    for(RemoteApplication rApp : (List<RemoteApplication>)apps)
                    {
                        if(StringUtils.isNotBlank(rApp.getExecutablePath()))
                        {
                            decliningExecutablePaths.add(rApp.getExecutablePath());
                        }
                    }

                    try
                    {
                        ApplicationDiscovery appDiscovery = ApplicationDiscoveryImpl.getInstance();
                        // The single-host flag is recomputed here outside the lock; it reads only
                        // the pool type, the farm flag and configuration. The returned map is read
                        // below as machine DN to a map of executable path to VerificationResult.
                        poolVerificationResults = appDiscovery.verifyApplicationsOnFarm(allEnabledMachineDns, poolDn, decliningExecutablePaths, shouldVerifyOnSingleHost(poolInfo));
                    }
                    catch(ApplicationDiscoveryException e)
                    {
                        String errMsg = "Failed to verify applications in server pool " + poolDn + ": " + e.getMessage();
                        logger.error(errMsg);
                        if(logger.isDebugEnabled())
                        {
                            logger.debug(errMsg, e);
                        }
                    }
                }

                // create a map of machines by their DN.
                Map machinesByDn = new HashMap();

                // Lets a machine DN from the discovery results be turned back into its
                // MachineInformation for log lines and events; DNs not in this set later come back
                // as null.
                for(Iterator iterator = enabledMachines.iterator(); iterator.hasNext();)
                {
                    MachineInformation mi = (MachineInformation)iterator.next();
                    machinesByDn.put(mi.getNormalizedItemDn(), mi);
                }

                // create a map of applications by the executable path. This is to trace back machine and path to app's DN.
                Map appsByExecutablePath = new TreeMap(String.CASE_INSENSITIVE_ORDER);

                for(Iterator iterator = apps.iterator(); iterator.hasNext();)
                {
                    RemoteApplication app = (RemoteApplication)iterator.next();

                    if(StringUtils.isNotBlank(app.getExecutablePath()))
                    {
                        Set appSet = (Set)appsByExecutablePath.get(app.getExecutablePath());
                        if(appSet == null)
                        {
                            appSet = new HashSet();
                            appsByExecutablePath.put(app.getExecutablePath(), appSet);
                        }

                        appSet.add(app);
                    }
                }

                final Map machinesByDnMap = machinesByDn;
                final Map poolVerificationResultsMap = poolVerificationResults;

                // Filled per machine with the pipe-joined list of missing paths and written to the
                // tracker as ATTR_APP_MISSING.
                Map missingApps = new HashMap();

                // UNKNOWN is chosen only when discovery returns null; the empty map left when
                // there were no machines flows into the else branch instead.
                if(poolVerificationResultsMap == null)
                {
                    poolState = ApplicationState.UNKNOWN;
                }
                else
                {
                    // As the casts below show, registeredExtensions maps application DN to a set
                    // of extension keys, discoveredExtensions maps application DN to a map, and
                    // fileTypes and fileTypeFriendlyNames map application DN to a set and a map
                    // respectively, each keyed case-insensitively.
                    Map registeredExtensions = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                    Map discoveredExtensions = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                    Map fileTypes = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                    Map fileTypeFriendlyNames = new TreeMap(String.CASE_INSENSITIVE_ORDER);

                    // Map of friendly names by application DN - this is so we don't reprocess for each machine.
                    Map appFileTypeFriendlyNames = ApplicationOtherFileTypeUtil.collectFriendlyNamesByApp(appsByExecutablePath);
                    // Lets the aggregated per-DN maps below find the RemoteApplication to compare
                    // against and update in LDAP.
                    Map appsByDn = new TreeMap(String.CASE_INSENSITIVE_ORDER);

                    // Map applications by their DN
                    for(Iterator iterator = appsByExecutablePath.values().iterator(); iterator.hasNext();)
                    {
                        Set appSet;
                        if((appSet = (Set)iterator.next()) != null)
                        {
                            for(Iterator appsIter = appSet.iterator(); appsIter.hasNext();)
                            {
                                RemoteApplication app = (RemoteApplication)appsIter.next();
                                appsByDn.put(app.getAppDN(), app);
                            }
                        }
                    }

                    // Becomes true as soon as any machine has at least one missing path, which
                    // makes the pool state ERROR.
                    boolean error = false;

                    for(Iterator iterator = poolVerificationResultsMap.entrySet().iterator(); iterator.hasNext();)
                    {
                        Map.Entry machineEntry = (Map.Entry)iterator.next();
                        String machineDN = (String)machineEntry.getKey();

                        // Null when discovery reports a DN that was not among the chosen machines;
                        // such a machine still counts towards missing paths but is only
                        // debug-logged.
                        MachineInformation machine = (MachineInformation)machinesByDnMap.get(machineDN);

                        // Accumulates this machine's missing paths: null, then a String for the
                        // first, then a StringBuilder from the second on. Example: missing "a.exe"
                        // then "b.exe" gives "a.exe|b.exe".
                        Object missingAppsObj = null;

                        for(Iterator resultIter = ((Map)machineEntry.getValue()).entrySet().iterator(); resultIter.hasNext();)
                        {
                            Map.Entry rdResultEntry = (Map.Entry)resultIter.next();
                            String executablePath = (String)rdResultEntry.getKey();
                            VerificationResult state = (VerificationResult)rdResultEntry.getValue();

                            Set appSet;
                            // Results for paths that belong to none of this pool's applications
                            // are skipped entirely.
                            if((appSet = (Set)appsByExecutablePath.get(executablePath)) != null)
                            {
                                // Boolean.FALSE.equals treats a null installed flag as unknown, so
                                // such a result is neither reported missing nor merged as
                                // installed.
                                if(Boolean.FALSE.equals(state.getInstalled()))
                                {
                                    if(missingAppsObj instanceof String)
                                    {
                                        // Combine two
                                        StringBuilder str = new StringBuilder((String)missingAppsObj);
                                        str.append("|");
                                        str.append(executablePath);
                                        missingAppsObj = str;
                                    }
                                    else if(missingAppsObj instanceof StringBuilder)
                                    {
                                        // missingApps is already a StringBuilder, Log to StringBuilder without invoking toString()
                                        ((StringBuilder)missingAppsObj).append("|")
                                            .append(executablePath);
                                    }
                                    else
                                    {
                                        missingAppsObj = executablePath;
                                    }

                                    // One warning per application sharing the missing path, so two
                                    // applications on one executable produce two warnings for the
                                    // same machine.
                                    Iterator appsIter = appSet.iterator();
                                    while(appsIter.hasNext())
                                    {
                                        RemoteApplication app = (RemoteApplication)appsIter.next();

                                        if(machine != null && app != null)
                                        {
                                            logger.warn(
                                                "Machine " +
                                                    machine.getName() +
                                                    " in pool " +
                                                    Util.nameFromDn(machine.getServerPoolDn()) +
                                                    " does not have application " +
                                                    Util.nameFromDn(app.getAppDN()) +
                                                    " with executable " +
                                                    app.getExecutablePath() +
                                                    " installed");
                                        }
                                        else
                                        {
                                            if(logger.isDebugEnabled())
                                            {
                                                logger.debug("Machine " + machineDN + " or application " + executablePath + " not found in maps");
                                            }
                                        }

                                    }

                                }

                                // Extension data is taken only from installed results, and it is
                                // merged under the DN of every application that shares the path,
                                // across all machines of the pool.
                                if(Boolean.TRUE.equals(state.getInstalled()) && state.getRegisteredExtentions() != null)
                                {
                                    Iterator appsIter = appSet.iterator();
                                    while(appsIter.hasNext())
                                    {
                                        RemoteApplication app = (RemoteApplication)appsIter.next();
                                        String appDn = app.getAppDN();

                                        ApplicationExtensionUtil.mergeIgnoreCaseKeySet(appDn, state.getRegisteredExtentions().keySet(), registeredExtensions);
                                        ApplicationExtensionUtil.mergeMapEntries(appDn, state.getRegisteredExtentions(), discoveredExtensions, app.getExtensions());
                                    }
                                }

                                if(Boolean.TRUE.equals(state.getInstalled()) && state.getOtherFileTypes() != null)
                                {
                                    // Copies the reported file types into a set before handing
                                    // them to the merge helpers.
                                    Set discoveredFileTypes = new HashSet(state.getOtherFileTypes());
                                    Iterator appsIter = appSet.iterator();
                                    while(appsIter.hasNext())
                                    {
                                        RemoteApplication app = (RemoteApplication)appsIter.next();
                                        String appDn = app.getAppDN();

                                        ApplicationOtherFileTypeUtil.mergeFileTypeSet(appDn, discoveredFileTypes, fileTypes);
                                        ApplicationOtherFileTypeUtil.mergeFriendlyNames(appDn, discoveredFileTypes, fileTypeFriendlyNames,
                                            (Map)appFileTypeFriendlyNames.get(appDn));
                                    }
                                }
                            }
                        }

                        // Recorded once per machine after all of its paths have been examined.
                        if(missingAppsObj != null)
                        {
                            // Indicate that there is an error with pool verification.
                            error = true;
                            // toString gives the joined text whether the holder is a String or a
                            // StringBuilder.
                            missingApps.put(machineDN, missingAppsObj.toString());
                        }
                    }

                    // For each application with discovered extensions, builds the new extension
                    // map and writes it to LDAP only when the application allows auto-update and
                    // the values differ from what it holds now.
                    Iterator extensionAppIter = registeredExtensions.entrySet().iterator();
                    while(extensionAppIter.hasNext())
                    {
                        Map.Entry extEntry = (Map.Entry)extensionAppIter.next();
                        String appDn = (String)extEntry.getKey();

                        Set registered = (Set)extEntry.getValue();
                        Map existing = (Map)discoveredExtensions.get(appDn);

                        Map updatedMap = ApplicationExtensionUtil.mapValuesForKeys(registered, existing);
                        RemoteApplication app = (RemoteApplication)appsByDn.get(appDn);

                        // app is null when the DN has no entry in appsByDn, and then nothing is
                        // written.
                        if(app != null && app.isRegisteredExtensionsAutoUpdate() && ApplicationExtensionUtil.valuesDiffer(updatedMap, app.getExtensions()))
                        {
                            logger.debug("Application " + Util.nameFromDn(app.getAppDN()) + " with executable " + app.getExecutablePath() +
                                " has had its registered extension set changed to: " + updatedMap + " from: " + app.getExtensions());

                            RemoteApplicationUtil.setRegisteredExtensionsForAppInLDAP(app.getAppDN(), updatedMap);
                        }
                    }

                    // Same pattern for other file types: friendly names are applied to the
                    // discovered set and LDAP is updated only when auto-update is on and the
                    // friendly names changed.
                    Iterator fileTypeIter = fileTypes.entrySet().iterator();
                    while(fileTypeIter.hasNext())
                    {
                        Map.Entry fileTypeEntry = (Map.Entry)fileTypeIter.next();
                        String appDn = (String)fileTypeEntry.getKey();

                        // Looks the set up again by key; it is the same value as fileTypeEntry's.
                        List actualFileTypes = ApplicationOtherFileTypeUtil.applyFriendlyNames((Set)fileTypes.get(appDn), (Map)fileTypeFriendlyNames.get(appDn));
                        RemoteApplication app = (RemoteApplication)appsByDn.get(appDn);

                        if(app != null && app.isOtherFileTypesAutoUpdate() &&
                            ApplicationOtherFileTypeUtil.hasFriendlyNameChanges(actualFileTypes, (Map)appFileTypeFriendlyNames.get(appDn)))
                        {

                            logger.error("Application " + Util.nameFromDn(app.getAppDN()) + " with executable " + app.getExecutablePath() +
                                " has had its other file types set changed to: " + actualFileTypes + " from: " + app.getOtherFileTypes());

                            RemoteApplicationUtil.setOtherFileTypesForAppInLDAP(app.getAppDN(), actualFileTypes);
                        }
                    }

                    // The pool is OK only when no machine reported a missing path.
                    poolState = error ? ApplicationState.ERROR : ApplicationState.OK;
                }

                // check if the missing application event is to be sent.
                if(ApplicationState.ERROR == poolState)
                {
                    // This pass only runs in the ERROR state, which is set only in the else branch
                    // where the results map was non-null.
                    for(Iterator iterator = poolVerificationResultsMap.entrySet().iterator(); iterator.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        String machineDN = (String)entry.getKey();
                        List failingappExecPath = new ArrayList();

                        for(Iterator appIter = ((Map)entry.getValue()).entrySet().iterator(); appIter.hasNext();)
                        {
                            Map.Entry entry1 = (Map.Entry)appIter.next();
                            String executablePath = (String)entry1.getKey();
                            VerificationResult appFound = (VerificationResult)entry1.getValue();
                            Boolean isAppInstalled = appFound.getInstalled();

                            // The null check comes first, so unboxing the Boolean cannot throw.
                            if(isAppInstalled != null && isAppInstalled == false)
                            {
                                failingappExecPath.add(executablePath);
                            }
                        }

                        if(failingappExecPath.size() > 0)
                        {
                            // Events are rate-limited per machine DN. Example with the default
                            // eventInterval of 86,400,000 ms: an event at t=0 and a check at
                            // t=3,600,000 gives 3,600,000 > 86,400,000 false, so no event is sent.
                            long currentTime = System.currentTimeMillis();
                            Long lastEventTime = (Long)lastEventTimes.get(machineDN);

                            // Has sufficient time elapsed since last event was sent?
                            if((lastEventTime == null) || (currentTime - lastEventTime.longValue() > eventInterval))
                            {
                                // The timestamp is stored before any event is built, so even a
                                // machine whose lookups fail below waits a full interval before
                                // the next attempt.
                                lastEventTimes.put(machineDN, System.currentTimeMillis());
                                MachineInformation machineInfo = (MachineInformation)machinesByDn.get(machineDN);
                                // Only applications on the first failing path in iteration order
                                // get events, each carrying the machine's total failing count.
                                // Example: missing "a.exe" and "b.exe", with two applications on
                                // "a.exe", gives two events, each with count 2.
                                String executablePath = (String)failingappExecPath.get(0);
                                Set appsOnPath = (Set)appsByExecutablePath.get(executablePath);

                                if(appsOnPath != null)
                                {
                                    Iterator appIter = appsOnPath.iterator();
                                    while(appIter.hasNext())
                                    {
                                        RemoteApplication app = (RemoteApplication)appIter.next();

                                        if(machineInfo != null && app != null)
                                        {
                                            int appMissingCount = failingappExecPath.size();
                                            Event event = eventLogger.create(EventType.BROKER_APPLICATION_MISSING);
                                            event.put(EventAttribute.PROP_APPLICATION_ID, Util.nameFromDn(app.getAppDN()));
                                            event.put(EventAttribute.PROP_APPLICATION_EXECUTABLE, app.getExecutablePath());
                                            event.put(EventAttribute.PROP_APPLICATION_MISSING_COUNT, appMissingCount);
                                            event.put(EventAttribute.PROP_POOL_ID, Util.nameFromDn(machineInfo.getServerPoolDn()));
                                            event.put(EventAttribute.PROP_MACHINE_NAME, machineInfo.getName());
                                            event.put(EventAttribute.PROP_MACHINE_ID, machineInfo.getCn());

                                            eventLogger.send(event);
                                        }
                                        else
                                        {
                                            if(logger.isDebugEnabled())
                                            {
                                                logger.debug("Machine " + machineDN + " or application " + executablePath + " not found in maps");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Every pool that has applications gets its tracker entry written on each pass,
                // whatever the state, with the app count, machine count and missing-path map from
                // this pass.
                updateTrackerState(poolInfo.getCn().toUpperCase(), poolState, missingApps, apps, enabledMachines);
            } // End of apps.size != 0
            else
            {
                // Pools with no non-AV applications get no tracker update for their application
                // state.
                logger.trace("Pool does not have associated applications.");
                continue;
            }
        } // End of loop over all pools
    }

    /**
     * Get all pools that will be included in application verification.
     *
     * @return the pools
     */
    private Set getApplicationPools()
    {
        // Builds the pool set for a full pass from everything the desktop tracker currently knows.
        DesktopTracker tracker = DesktopTracker.getInstance();

        Set allPools = tracker.getAllPools();

        // Construct a set of application enabled pools.
        Set appPools = new HashSet();
        Iterator poolIter = allPools.iterator();
        while(poolIter.hasNext())
        {
            PoolInformation poolInfo = (PoolInformation)poolIter.next();

            // Uses the same criteria as queuePoolForVerification, except that remoting-enabled
            // pools are included here whether or not anything changed.
            if(poolInfo.isFarm() || poolInfo.isApplicationRemotingEnabled())
            {
                appPools.add(poolInfo);
            }
        }

        return appPools;
    }

    /**
     * Get enabled machines of a farm.
     *
     * @param poolInfo the farm
     * @return set of enabled machines
     */
    private static Set getEnabledMachines(final PoolInformation poolInfo)
    {
        // Callers hold the pool's read lock while this reads its machines; only the admin-disabled
        // flag is checked, not power state.
        Set machines = poolInfo.getMachines();
        Set enabledMachines = new HashSet();

        Iterator machineIter = machines.iterator();
        while(machineIter.hasNext())
        {
            MachineInformation mi = (MachineInformation)machineIter.next();
            if(!mi.isDisabledByAdmin())
            {
                enabledMachines.add(mi);
            }
            else
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(
                        "Ignoring machine " + mi.getName() +
                            " with DN " + mi.getNormalizedItemDn() +
                            " which has been marked as disabled");
                }
            }
        }

        return enabledMachines;
    }

    /**
     * Should verification of application be done on single host VM?
     *
     * @param poolInfo the farm
     * @return true of false
     */
    private boolean shouldVerifyOnSingleHost(final PoolInformation poolInfo)
    {
        // Returns true only when single-host verification is enabled in configuration and the pool
        // is SVI- or NGVC-provisioned and not a farm.
        boolean shouldVerify = false;
        PoolType poolType = poolInfo.getPoolType();

        boolean isInstantCloneOrNgvc = false;

        if(poolType.isSviProvisioned() || poolType.isNgvcProvisioned())
        {
            isInstantCloneOrNgvc = true;
        }
        // A farm overrides the provisioning type. Example: a farm whose pool type is
        // SVI-provisioned still returns false.
        if(poolInfo.isFarm() == true)
        {
            isInstantCloneOrNgvc = false;
        }

        if(verifyOnSingleHost && isInstantCloneOrNgvc)
        {
            shouldVerify = true;
        }

        return shouldVerify;
    }

    /**
     * Select the powered-on VMs of a pool with the same parent VM and snapshot as the pool.
     *
     * @param poolInfo farm details
     * @return enabled VM with same parent Vm and snapshot
     */
    private Set selectVerificationTargets(final PoolInformation poolInfo)
    {
        // Reads VM entries rather than machines, and each one is cast to VmInformation.
        Set poolMachines = poolInfo.getVms();

        Set enabledMachines = new HashSet();

        Iterator machineIter = poolMachines.iterator();

        while(machineIter.hasNext())
        {
            VmInformation mi = (VmInformation)machineIter.next();
            // A failure reading one VM skips only that VM; the rest are still checked.
            try
            {
                // StringUtils.equals treats two nulls as equal, so a VM and a pool that both lack
                // a parent VM or snapshot still match on that field.
                if(!mi.isDisabledByAdmin() && mi.isPoweredOn() && StringUtils.equals(poolInfo.getSviVmParentVM(), mi.getSviVmParentVM()) &&
                    StringUtils.equals(poolInfo.getSviVmSnapshot(), mi.getSviVmSnapshot()))
                {
                    enabledMachines.add(mi);
                }
                else
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(
                            "Ignoring machine {} with DN {} which has been marked as disabled",
                            mi.getName(),
                            mi.getNormalizedItemDn());
                    }
                }
            }
            catch(Exception e)
            {
                logger.debug("Error in getting Vm's ");
            }
        }

        // When no VM qualifies, every admin-enabled machine is used, so single-host mode still
        // verifies something as long as the pool has an enabled machine.
        if(enabledMachines.size() == 0)
        {
            enabledMachines = getEnabledMachines(poolInfo);
        }

        return enabledMachines;
    }

    /**
     * Updates the tracker with the current application verification status.
     *
     * @param poolDn the pool DN
     * @param applicationState result of application health status.
     * @param missingAppExecPathByMachine all application executable path which are not installed, sorted by machine DN.
     * @param apps the list of apps associated with this pool
     * @param machines list of machines in the pool
     */
    private void updateTrackerState(
        final String poolDn,
        final ApplicationState applicationState,
        final Map missingAppExecPathByMachine,
        final List apps,
        final Set machines)

    {
        // Get the tracker object, or prepare to create a new one
        boolean createNewTrackerObject = false;
        // A missing object is built locally and is not visible in the tracker until
        // addTrackerObjectIfNeeded adds it.
        TrackerObject trackerObject = trackerInstance.getTrackerObject(poolDn);
        if(trackerObject == null)
        {
            trackerObject = new TrackerObject(poolDn);
            createNewTrackerObject = true;

            if(logger.isDebugEnabled())
            {
                logger.debug("Creating updater for tracker object  " + poolDn);
            }
        }

        // Write the state to the tracker, retrying if needed
        TrackerException trackerFaliure = null;
        // Up to 10 attempts, each with a fresh updater carrying every attribute again. Retry
        // pauses are i*10 ms, that is 0, 10, … 90 ms, at most 450 ms in all.
        for(int i = 0; i < 10; i++)
        {
            Updater trUpdater = trackerObject.getUpdater();

            trUpdater.setString(TrackerAttributes.STATE.toString(), applicationState.toString());
            trUpdater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
            trUpdater.setMap(TrackerAttributes.ATTR_APP_MISSING.toString(), missingAppExecPathByMachine);
            // Counts reflect this pass: the pool's non-AV applications and the machines chosen for
            // verification.
            trUpdater.setInteger(TrackerAttributes.ATTR_APP_COUNT.toString(), new Integer(apps.size()));
            trUpdater.setInteger(TrackerAttributes.ATTR_SERVER_COUNT.toString(), machines.size());

            try
            {
                trackerObject.pushUpdates(trUpdater);
                // Cleared so a failure on an earlier attempt is not reported once a later attempt
                // succeeds.
                trackerFaliure = null;
                break;
            }
            catch(TrackerException trackerException)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug("Failed to update tracker for " + poolDn + ", attempt number=" + i);
                }
                
                trackerFaliure = trackerException;

                // A permanent failure ends the retries at once; only transient ones sleep and
                // retry.
                if(!trackerException.isPermanent())
                {
                    try
                    {
                        // wait i*10 milliseconds before retrying
                        Thread.sleep(i * 10);
                    }
                    catch(Exception ex)
                    {
                        // ignore
                    }
                }
                else
                {
                    break;
                }
            }
        }

        // Check we wrote to the tracker successfully
        if(trackerFaliure != null)
        {
            // The updating failed - do nothing else.
            logger.error("Failed to perform update on tracker ApplicationHealth for " + poolDn);
            if(logger.isDebugEnabled())
            {
                logger.debug("Failed to perform update on tracker ApplicationHealth for " + poolDn, trackerFaliure);
            }
        }

        // If we created a new object, add it to the tracker. Note, the updates above have no effect unless this succeeds.
        addTrackerObjectIfNeeded(poolDn, createNewTrackerObject, trackerObject);
    }

    /**
     * Does nothing when the object was already in the tracker. Otherwise it adds it with the same
     * 10-attempt i*10 ms schedule, stopping on success or on a permanent AddException; after ten
     * transient failures it returns with only debug logs.
     */
    private static void addTrackerObjectIfNeeded(final String poolDn, final boolean createNewTrackerObject, final TrackerObject trackerObject)
    {
        // Write the new object to the tracker, retrying if needed
        if(createNewTrackerObject)
        {
            for(int i = 0; i < 10; i++)
            {
                try
                {
                    // Logged on every attempt, so a retried add shows one line per try.
                    logger.debug("Adding tracker object {}", poolDn);
                    trackerInstance.addTrackerObject(trackerObject, false);
                    return;
                }
                catch(AddException trackerException)
                {
                    logger.debug(
                        "Information for {} could not be created in tracker.",
                        poolDn,
                        "ApplicationHealth");

                    // Transient add failures sleep and retry; a permanent one returns at once
                    // without further logging.
                    if(!trackerException.isPermanent())
                    {
                        try
                        {
                            // wait i*10 milliseconds before retrying
                            Thread.sleep(i * 10);
                        }
                        catch(InterruptedException ex)
                        {
                            // ignore
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Update tracker with application discovery status from App Volumes manager.
     *
     * @param poolDn the pool DN
     * @param appPoolStatus the application pool status
     * @param val the success or failure (0|1) of retrieving application pool information.
     */
    private void updateAvTracker(final String poolDn, final Map appPoolStatus, final int val)
    {
        // Get the tracker object, or prepare to create a new one
        boolean createNewTrackerObject = false;
        // Same key and tracker object as updateTrackerState for this pool; only the timestamp and
        // the two AV attributes are set, so the application state already stored is left in place.
        TrackerObject trackerObject = trackerInstance.getTrackerObject(poolDn);
        if(trackerObject == null)
        {
            trackerObject = new TrackerObject(poolDn);
            createNewTrackerObject = true;
            logger.debug("Creating updater for tracker object  {}", poolDn);
        }

        // Write the state to the tracker, retrying if needed
        TrackerException trackerFaliure = null;
        // Same retry scheme as updateTrackerState: 10 attempts, i*10 ms pauses, and an early stop
        // on a permanent error.
        for(int i = 0; i < 10; i++)
        {
            Updater trUpdater = trackerObject.getUpdater();

            trUpdater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
            trUpdater.setMap(TrackerAttributes.ATTR_AV_APP_MISSING.toString(), appPoolStatus);
            // 1 means the AV manager check succeeded and 0 that it threw, as passed by
            // verifyPools.
            trUpdater.setInteger(TrackerAttributes.ATTR_AVM_ACCESSIBLE.toString(), val);

            try
            {
                trackerObject.pushUpdates(trUpdater);
                trackerFaliure = null;
                break;
            }
            catch(TrackerException trackerException)
            {
                logger.debug("Failed to update tracker for {} , attempt number=", poolDn, i);

                trackerFaliure = trackerException;

                if(!trackerException.isPermanent())
                {
                    try
                    {
                        // wait i*10 milliseconds before retrying
                        Thread.sleep(i * 10);
                    }
                    catch(Exception ex)
                    {
                    }
                }
                else
                {
                    break;
                }
            }
        }

        // Check we wrote to the tracker successfully
        if(trackerFaliure != null)
        {
            // The updating failed - do nothing else.
            logger.error("Failed to perform update on tracker {} for ", "ApplicationHealth", poolDn);
            logger.debug("Failed to perform update on tracker {} for {} ", "ApplicationHealth", poolDn, trackerFaliure);
        }

        // If we created a new object, add it to the tracker. Note, the updates above have no effect unless this succeeds.
        addTrackerObjectIfNeeded(poolDn, createNewTrackerObject, trackerObject);
    }

    /**
     * Get configuration settings.
     */
    private void getConfiguration()
    {
        // Runs at the start of every loop pass, so configuration changes take effect on the next
        // pass without a restart.
        CommonConfiguration commConfig = CommonConfiguration.getCommonConfiguration();

        // The previous values are kept only to log changes; the first call always logs the
        // intervals because they start at -1.
        long oldVerifyInterval = verifyInterval;
        // Default 3,600,000 ms, one hour between full verifications.
        verifyInterval = commConfig.getLongNvp(
            "cs-applicationhealthverifyinterval",
            3600000L);

        if(oldVerifyInterval != verifyInterval && logger.isDebugEnabled())
        {
            logger.debug("Interval between application verification checks set to " + verifyInterval + " milliseconds");
        }

        long oldEventInterval = eventInterval;

        // Default 86,400,000 ms, one day between missing-application events for the same machine.
        eventInterval =
            commConfig.getLongNvp(
                "cs-applicationhealtheventinterval",
                86400000L);

        if(oldEventInterval != eventInterval && logger.isDebugEnabled())
        {
            logger.debug("Interval between application missing events set to " + eventInterval + " milliseconds");
        }

        boolean oldVerifyOnSingleHost = verifyOnSingleHost;
        // Read by shouldVerifyOnSingleHost on every pool; default true.
        verifyOnSingleHost = commConfig.getBoolNvp(
            "cs-applicationhealthverifyonsinglehost",
            true);

        if(oldVerifyOnSingleHost != verifyOnSingleHost)
        {
            logger.debug("Verify Application health on single host : {}", verifyOnSingleHost);
        }

    }

    /**
     * Registering here means LDAP notifications reach onReconfigure only while the looper runs.
     */
    protected void looperStartup()
    {
        // Register the LDAP change notification
        TomcatWorkItem.AddClient(this, 1010);
    }

    /**
     * Deregisters so no further onReconfigure calls arrive after teardown.
     */
    protected void looperTeardown()
    {
        // Deregister the LDAP change notification
        TomcatWorkItem.RemoveClient(this);
    }

    /**
     * One loop pass: wait, reread configuration, then run a full pass, a pending-only pass or
     * nothing.
     */
    @SuppressWarnings("unchecked")
    protected void looperContents()
    {
        // initial wait for all the notifications
        looperWait(60000);

        // retrieve current configuration
        getConfiguration();

        long currTime = System.currentTimeMillis();
        // Time elapsed since the last verification
        long programmedFullVerifyDelta = currTime - lastVerifyTime;
        // lastVerifyTime starts at 0, so the first pass is always full. Example: interval
        // 3,600,000, last run at 10,000,000, now 13,000,000: 13,600,000 <= 13,000,000 is false, so
        // no full pass.
        boolean needFullVerify = lastVerifyTime + verifyInterval <= currTime;

        if(needFullVerify)
        {
            // do full verification of all pools
            logger.debug("Verifying applications in all pools");

            // Verifies every farm and remoting-enabled pool, which covers any queued pool as well.
            Set farmPools = getApplicationPools();

            verifyPools(farmPools);

            // Taken after the pass ends, so the next interval counts from completion, not from the
            // start.
            lastVerifyTime = System.currentTimeMillis();

            synchronized(this)
            {
                // Cleared under the same monitor queuePoolForVerification uses, since the queued
                // pools were just covered by the full pass.
                pendingPools.clear();
            }
        }
        else
        {
            // Are there any pending pools?
            if(pendingPools.isEmpty() || programmedFullVerifyDelta <= 60000L)
            {
                // Queued pools also wait until more than 60,000 ms have passed since the last
                // verification. Example: a pass ended 30,000 ms ago, so queued pools stay queued
                // until a later loop.
                if(logger.isTraceEnabled())
                {
                    logger.trace(Long.toString(lastVerifyTime + verifyInterval - currTime) + " milliseconds until next full application verification");
                }
            }
            else // Do verification on pending pools only.
            {
                Set vPools;

                synchronized(this)
                {
                    // Copies the queue under the lock so handler threads can keep adding while the
                    // slow verification runs without it.
                    vPools = new HashSet(pendingPools);
                }

                if(logger.isDebugEnabled())
                {
                    logger.debug("Verifying applications in " + vPools.size() + " pools");
                }

                verifyPools(vPools);

                // A pending-only pass also resets lastVerifyTime, so the next full pass is pushed
                // back by a whole verifyInterval.
                lastVerifyTime = System.currentTimeMillis();

                synchronized(this)
                {
                    // Removes only the snapshot, so pools queued while this pass ran stay queued
                    // for the next loop.
                    pendingPools.removeAll(vPools);
                }
            }
        }
    }

    /**
     * Handles one directory change outside the notification callback: a changed server group is
     * queued for verification, and a changed ThinApp application queues its server pool, marked
     * changed when its executable path moved.
     */
    static final class LdapUpdateHandler extends Thread
    {
        /**
         * Back-reference used to reach the path cache and the pending queue of the running task.
         */
        private final ApplicationHealth health;
        private final String category;
        /**
         * For a server group this is the group DN; for an application it is the application's DN.
         */
        private final String dn;
        private final boolean isThinAppApp;

        LdapUpdateHandler(ApplicationHealth health, String name, String category, String dn, boolean isThinAppApp)
        {
            // Names the thread with the label passed by onReconfigure.
            super(name);
            // A daemon thread does not keep the JVM alive if shutdown begins while a lookup is
            // still running.
            setDaemon(true);
            this.health = health;
            this.category = category;
            this.dn = dn;
            this.isThinAppApp = isThinAppApp;
        }

        @Override
        public void run()
        {
            try
            {
                if (isThinAppApp)
                {
                    // Reads the application from LDAP by DN; null, for example when it has already
                    // been removed, leaves nothing to queue.
                    RemoteApplication app = RemoteApplicationUtil.getApplicationByDn(dn);
                    if (app != null)
                    {
                        // The application's pool is queued with the change flag from the path
                        // cache; on the first sighting that call also records the path and reports
                        // a change.
                        health.queuePoolForVerification(Util.normaliseDN(app.getServerPoolDn()), health.isExecutablePathChanged(app));
                    }
                }
                else
                {
                    // A server-group change passes false, so only farms get queued by it.
                    health.queuePoolForVerification(dn, false);
                }
            }
            catch (Exception e)
            {
                // Any failure is logged at debug level with its message only, and the thread
                // simply ends; nothing is retried.
                logger.debug("Unable to handle " + category + " change of " + dn + ": " + e.getMessage());
            }
        }
    }
}
