package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedFolder;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.coreadmin.vccache.VcCacheInformation;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VmException25;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    /**
     * Upper bound on how late the logoff loop releases a due VM.
     */
    private long logoffNotificationPollDelay = 30 * 1000;

    /** Refresh times. */
    private long timeToDoOneRefresh = 2 * 60 * 1000;

    /**
     * Number of operations allowed per timeToDoOneRefresh window when sizing the notification
     * queue.
     */
    protected int vmAllRefitLimit = 12;
    public boolean autoRecoveryDisabledGlobal = false;

    // Ratio of the number of Instant Clones that can be deleted and
    // provisioned at the same time
    private double icDelProvRatio = .5;

    /**
     * Generic Timed wrapper for any Object.
     */
    public static class Timed<T> {
        protected T item;
        protected long insertTime;

        public Timed(T item) {
            this.item = item;
            // record the time of insertion
            insertTime = TimeUtil.getElapsedTimeMillis();
        }

        public T getItem() {
            return item;
        }

        public long getWaitTime(long delay) {
            // Equals insertTime + delay - now, the time left before the item is due. Inserted at
            // 1000 with a 500 delay and checked at 1200, it returns 300. Zero or less means the
            // item is due now.
            return insertTime - (TimeUtil.getElapsedTimeMillis() - delay);
        }
    }

    private static int MINIMUM_TIME_BETWEEN_VCCACHE_NOT_READY_MESSAGE = 1 * 60 * 1000;
    private long timeOfLastVcCacheNotReadyMessage = 0;

    private int readPoolState(String vmFolder, String vmNamePrefix) throws VmException25 {
        int serverSuffix = 0;
        Set<String> vmList = fetchVmsInFolder(vmFolder);
        Pattern vmPrefixPattern = getVmPrefixPattern(vmNamePrefix);

        // note: vmPrefixPattern may be null
        if (vmPrefixPattern != null) {
            for (String vmName : vmList) {
                int testServerSuffix = 0;
                Matcher matcher = vmPrefixPattern.matcher(vmName);
                if (matcher.find()) {
                    // Group 1 must be the numeric suffix. A value too large for int throws
                    // NumberFormatException, which determineActions handles as a config error for
                    // the pool.
                    testServerSuffix = new Integer(matcher.group(1));
                }
                // Names that do not match count as 0, so the result is the highest suffix found,
                // or 0 for an empty folder or a null pattern.
                serverSuffix = Math.max(testServerSuffix, serverSuffix);
            }
        }
        return serverSuffix;
    }

    /**
     * @param folderPath name of folder inside VC
     * 
     * @return Set<String> - set of VM names in VC folder
     *
     * @throws VmException25
     */
    private Set<String> fetchVmsInFolder(String folderPath) throws VmException25 {
        Set<String> vmList = new HashSet<String>();
        List<String> folderMoids = null;
        try {
            folderMoids = CachedFolder.getMoids(guid);
            String folderMoid = null;

            // Normalize the folder path by dropping a trailing forward slash.
            //
            if (folderPath.endsWith("/")) {
                folderPath = folderPath.substring(0, folderPath.length() - 1);
            }

            for (String moid : folderMoids) {
                try {
                    CachedFolder folder = CachedFolder.get(guid, moid);

                    // Paths are compared exactly, after only the trailing slash is dropped. The
                    // first cached folder with a matching path wins.
                    if (!folder.getFullVcPath().equals(folderPath)) {
                        continue;
                    }

                    folderMoid = moid;
                    break;
                } catch (NotInCacheException e) {
                    // A folder evicted between getMoids and get is skipped rather than failing the
                    // whole lookup.
                    log.info("Folder " + moid + " no longer in cache.");
                }
            }

            if (folderMoid == null) {
                throw new VmException25("Unable to find folder " + folderPath);
            }

            List<String> vmMoids = null;
            vmMoids = CachedVirtualMachine.getMoids(guid);
            for (String moid : vmMoids) {
                try {
                    CachedVirtualMachine vm = CachedVirtualMachine.get(guid, moid);

                    // null check for parent folder moid
                    if (vm.getParentFolderMoid() != null) {
                        // VMs without a parent folder are skipped. Duplicate names in the folder
                        // appear once in the returned set.
                        if (vm.getParentFolderMoid().equals(folderMoid)) {
                            vmList.add(vm.getName());
                        }
                    }
                } catch (NotInCacheException e) {
                    log.info("VM {} no longer in cache.", moid);
                }
            }
        } catch (NotInCacheException e) {
            String errorMsg = String.format("VC %s missing from cache", guid);
            log.error(errorMsg);
            // Any other missing cache entry for this VC is reported to the caller as a
            // VmException25.
            throw new VmException25(errorMsg);
        }

        return vmList;
    }

    // Get the next dirty pool we should examine.
    //
    @Override
    protected PoolInformation getDirtyPool() throws InterruptedException {
        synchronized (dirtyPools) {
            while (dirtyPools.isEmpty() && !cancelled) {
                dirtyPools.wait();
            }

            // Pick the first one, which will be the one that has been propagated
            // the least recently.
            //
            while (!cancelled) {
                // Peek
                Timed<PoolInformation> tpi = dirtyPools.get(0);

                // Wait
                long waitTime = tpi.getWaitTime(PropagateNagleTime);
                // The head entry is the oldest, so if it is not due yet, no other entry is due
                // either.
                if (waitTime > 0) {
                    dirtyPools.wait(waitTime);
                } else {
                    // Get the vccache state
                    boolean vccacheIsActive = VcCacheInformation.isVcCacheTaskActive(guid);
                    if (!vccacheIsActive) {
                        long timeNow = TimeUtil.getElapsedTimeMillis();

                        // Only log message if this is the first time we are delaying,
                        // or enough time has passed
                        if (timeNow > (timeOfLastVcCacheNotReadyMessage + MINIMUM_TIME_BETWEEN_VCCACHE_NOT_READY_MESSAGE)) {
                            log.warn("Will delay propagation - waiting for VcCache for (" + guid + ") to become active");
                            timeOfLastVcCacheNotReadyMessage = TimeUtil.getElapsedTimeMillis();

                            // Delay to allow vccache to become active before trying again
                            Thread.sleep(PropagateNagleTime);
                        }
                    } else {
                        // Resetting to 0 makes the first message of the next inactive period log
                        // immediately.
                        timeOfLastVcCacheNotReadyMessage = 0;

                        PoolInformation pi = tpi.getItem();

                        dirtyPools.remove(0);
                        // dirtyPools and dirtyPoolsMembers are kept in step under the dirtyPools
                        // monitor. A missing member is only logged.
                        if (!dirtyPoolsMembers.remove(pi)) {
                            if (log.isDebugEnabled()) {
                                log.debug("Problem: dirty pool membership set did not contain "
                                    + "the pool we just removed: " + pi.getItemDn());
                            }
                        }

                        return pi;
                    }
                }
            }

            // Reached only on cancellation, even if dirty pools remain queued.
            throw new InterruptedException("VCDriver cancelled");
        }
    }

    SortedSet<VmInformation> notifiedVms = Collections.synchronizedSortedSet(new TreeSet<VmInformation>(new Comparator<VmInformation>() {
        @Override
        public int compare(VmInformation o1, VmInformation o2) {
            /*
             * Treat two named VMs with the same normalized DN as equal,
             * so that the same VM is not added to the set twice.
             * Otherwise order by logoff time.
             */
            if (StringUtils.isNotBlank(o1.getName()) && StringUtils.isNotBlank(o2.getName())
                && o1.getNormalizedItemDn().equalsIgnoreCase(o2.getNormalizedItemDn())) {
                return 0;
            }

            long diff = o1.getTimeForLogoff() - o2.getTimeForLogoff();
            
            if (diff != 0) {
                return Long.signum(diff);
            }

            // Returning 1 on a tie keeps two different VMs with the same logoff time as separate
            // entries instead of collapsing them as duplicates. A result of 0 comes only from the
            // named same-DN case above.
            return 1;
        }
    }));

    private static final int DISABLE_HPET_FROM_VM_VERSION = 8;
    private static final int DEFAULT_ALLOW_HPET_FROM_VM_VERSION = Integer.MAX_VALUE;
    private static final boolean DEFAULT_ALLOW_HPET = true;

    // Loop that keeps track of VMs whose sessions are due to be logged off
    // and releases them from the notification queue.
    //
    protected void runLogoffNotificationLoop() {
        int noOfRestarts = 0;
        int maxRetries = 10;
        long sleepBetweenRestarts = 60000L;

        while (!cancelled) {
            try {
                synchronized (notifiedVms) {
                    while (notifiedVms.isEmpty() && !cancelled) {
                        notifiedVms.wait();
                    }

                    Iterator<VmInformation> iter = notifiedVms.iterator();

                    boolean logoffPastCurrentTime = false;
                    while (iter.hasNext()) {
                        VmInformation vmInfo = iter.next();

                        // The queue is sorted by logoff time, so once one entry is not yet due,
                        // every later entry is also not due. After that only voluntary logoffs are
                        // checked.
                        if (!logoffPastCurrentTime && TimeUtil.getElapsedTimeMillis() > vmInfo.getTimeForLogoff()) {
                            if (log.isDebugEnabled()) {
                                log.debug("VM " + vmInfo.getName() + " waited enough. Out of logoff notification queue. Extra time waited "
                                    + ((TimeUtil.getElapsedTimeMillis() - vmInfo.getTimeForLogoff()) / 1000) + " secs");
                            }

                            // If this VM has a scheduled SVI operation or a pending
                            // auto-refresh policy, mark it for logoff and raise its
                            // scheduling priority.
                            //
                            if (onManagingNode
                                    && (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                                        || vmInfo.localSviPendingAutoRefreshPolicy() != null)) {
                                vmInfo.setMarkedForLogoff(true);
                                vmInfo.raiseSchedulingPriority();
                            }
                            vmInfo.setInNotificationQueue(false);
                            iter.remove();
                        } else {
                            // From here on no entry is released for timing out during this pass.
                            logoffPastCurrentTime = true;

                            if (vmInfo.isEmptyOrNoSessions()) {
                                // A VM that is not alive but is still powered on stays queued. A
                                // VM missing from the VC cache is dropped from the queue without
                                // clearing its queue flags.
                                if (!vmInfo.isAlive()) {
                                    // keep the VM queued while it is still powered on
                                    try {
                                        CachedVirtualMachine vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
                                        if (CachedVirtualMachine.PowerState.POWERED_ON.equals(vm.getRuntimePowerState())) {
                                            continue;
                                        }
                                    } catch (NotInCacheException e) {
                                        log.debug("Removing VM {} from notification queue as it is no longer in vcenter", vmInfo.getName());
                                        iter.remove();
                                        continue;
                                    }
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("VM " + vmInfo.getName() + " session logged off voluntarily. "
                                        + "Out of logoff notification queue " 
                                        + ((vmInfo.getTimeForLogoff() - TimeUtil.getElapsedTimeMillis()) / 1000) + " secs before time");
                                }
                                vmInfo.setMarkedForLogoff(false);
                                vmInfo.setInNotificationQueue(false);

                                // Raise the scheduling priority of this VM so that
                                // its SVI operation can run sooner.
                                //
                                if (onManagingNode && (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
                                    || vmInfo.localSviPendingAutoRefreshPolicy() != null)) {
                                    vmInfo.raiseSchedulingPriority();
                                }

                                iter.remove();
                            }
                        }
                    }

                    // Wait for the poll delay or until new VMs are added to the queue,
                    // then go back to the top of the loop and try again.
                    //
                    notifiedVms.wait(logoffNotificationPollDelay);
                }
            } catch (InterruptedException ie) {
                if (log.isDebugEnabled()) {
                    log.debug("Logoff Notification loop interrupted... stopping");
                }
                break;
            } catch (Throwable t) {
                // noOfRestarts is never reset, so after 10 errors over the life of the loop it
                // stops for good. Each restart first sleeps 60 s.
                if (noOfRestarts < maxRetries) {
                    log.warn("Unexpected error in logoff notification loop, ignoring: " + t);
                    if (log.isDebugEnabled()) {
                        log.debug("Unexpected error in logoff notification  loop, ignoring: " + t, t);
                    }
 
                    // Sleep for a while before restarting the loop
                    try {
                        Thread.sleep(sleepBetweenRestarts);
                        ++noOfRestarts;
                    } catch (InterruptedException ie) {
                        // An interrupt during the restart sleep ends the loop like an interrupt in
                        // the main body.
                        break;
                    }
                } else {
                    log.error("Unexpected error in logoff notification loop, Retried enough. Giving Up: " + t);
                    if (log.isDebugEnabled()) {
                        log.debug("Unexpected error in logoff notification  loop, Retried enough. "
                            + "Giving Up: " + t, t);
                    }
                    return;
                }
            }
        }
    }

    protected void addVmsToNotify(final List<VmInformation> vmInfos, final long gracePeriod, final String logoffMsg) {
        synchronized (notifiedVms) {
            boolean wasEmpty = notifiedVms.isEmpty();

            // Iterate over the VMs, and get the notification queued as
            // close to sorted insertion as we can.
            //

            long timeForLogoff = TimeUtil.getElapsedTimeMillis() + gracePeriod;
            for (VmInformation vmInfo : vmInfos) {
                // Every VM in this batch gets the same logoff time, so the batch sorts together
                // and is released in the same pass.
                vmInfo.setTimeForLogoff(timeForLogoff);

                vmInfo.setInNotificationQueue(true);

                // Put ready VMs of automated instant clone farms into maintenance
                // mode while they are queued, so no new user sessions are allowed.
                //
                if (vmInfo.getPoolInformation().getPoolType().isNgvcProvisioned() && vmInfo.getPoolInformation().isAutomatedInstantCloneFarm()
                    && vmInfo.getVmState() == VM.VmState.READY) {
                    // A failure here is logged, and the VM stays in the queue in its current
                    // state.
                    try {
                        vmInfo.publishStateChange(VmInformation.VmState.MAINTENANCE);
                    } catch (Exception e) {
                        log.error("Failed to put VM " + vmInfo.getName() + " into maintenance mode");
                    }
                }
            }

            notifiedVms.addAll(vmInfos);
            // The loop only waits without a timeout while the queue is empty, so a wake-up is
            // needed only on that transition. Otherwise the new entries are seen within
            // logoffNotificationPollDelay.
            if (wasEmpty) {
                notifiedVms.notifyAll();
            }
        }

        // Notify the VMs of the impending logoff. We do this on a separate
        // thread since some VMs may take a while to respond.
        new Thread("SendNotificationThread-" + guid) {
            @Override
            public void run() {
                // Send the logoff message to every VM with an active session
                for (VmInformation vmInfo : vmInfos) {
                    // Send the message using the appropriate sessionId
                    String sessionId = vmInfo.getActiveSessionId();
                    // VMs without an active session receive no message, and their refit-queued
                    // flag is not set.
                    if (sessionId == null) {
                        continue;
                    }
                    log.debug("Sending logoff notification ({}) to {}", logoffMsg, vmInfo.getName());

                    // Send the message to the VM
                    vmInfo.sendMessageBox(sessionId, logoffMsg, 25000);
                    try {
                        // Record in LDAP that a refit is queued to run soon
                        vmInfo.setSviPendingRefitQueuedToRunSoon(true);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to update refit queued information in LDAP for " + vmInfo.getName() + " .Ignoring.");
                        }
                    }

                }
            }
        }.start();

    }

    private int queryNotificationQueueForAdditionalSpace(int refitsScheduled, SVIConstants.SviOperation operation,
        long gracePeriod) {
        // Only refresh and pushImage have an estimated duration. A pushImage counts as half a
        // refresh. Any other operation gets no extra space.
        long defaultOperationTime = 0;
        switch (operation) {
        case refresh:
            defaultOperationTime = timeToDoOneRefresh;
            break;
        case pushImage:
            defaultOperationTime = timeToDoOneRefresh / 2;
            break;
        default:
            break;
        }

        if (defaultOperationTime == 0) {
            return 0;
        }

        long endTime = TimeUtil.getElapsedTimeMillis() + gracePeriod;

        long timeSpanForQueuedOperations;
        int numOfQueuedOperations;

        synchronized (notifiedVms) {
            if (notifiedVms.isEmpty()) {
                // An empty queue allows the full per-window limit.
                return vmAllRefitLimit;
            }

            // The set is ordered by logoff time, so first() is the earliest queued logoff. The
            // span runs from it to the end of the new grace period.
            timeSpanForQueuedOperations = endTime - notifiedVms.first().getTimeForLogoff();
            numOfQueuedOperations = notifiedVms.size() + refitsScheduled;
        }

        // Worked example for a refresh (120000 ms each): a grace period of 300000 ms with the
        // earliest queued logoff 60000 ms from now gives a span of 240000. That is 240000 / 120000
        // * 12 = 24 slots; with 5 queued and 3 scheduled, 16 are returned. A negative span gives a
        // negative size, so the result is 0.
        Double potentialOperationSize = (double) timeSpanForQueuedOperations / defaultOperationTime * vmAllRefitLimit;
        return potentialOperationSize.intValue() > numOfQueuedOperations
            ? potentialOperationSize.intValue() - numOfQueuedOperations : 0;
    }

    @Override
    protected void determineActions(PoolInformation poolInfo) {
        int totalVMsInPool;
        int maxVMs;
        int serverSuffix = -1;

        // First we need to determine if we have enough room to possibly propagate new VMs from the pool - we only
        // do so if it is a VC provisioned pool and the pool max VMs is greater than the current actual VMs
        //
        if (!poolInfo.lockForRead()) {
            log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for read");
            return;
        }
        // A short read-locked snapshot. The lock is released before the VC folder scan below.
        try {
            totalVMsInPool = poolInfo.calculateTotalVMs();
            maxVMs = poolInfo.getVmMaximumCount();
        } finally {
            poolInfo.releaseReadLock();
        }

        // A maxVMs of 0 or less means no maximum. The suffix is read outside the driver write
        // lock, and only for VC-provisioned pools that are not on-request. Otherwise serverSuffix
        // stays -1.
        if ((maxVMs <= 0 || totalVMsInPool < maxVMs) && poolInfo.getPoolType().isVcProvisioned()
            && !poolInfo.getPoolType().isOnRequest()) {
            try {
                serverSuffix = readPoolState(poolInfo.getVmFolder(), poolInfo.getVmNamePrefix());
            } catch (Exception e) {
                if (poolInfo.isProvisioningEnabled()) {
                    log.warn("Could not determine naming suffix for VMs in pool " + poolInfo.getName()
                        + ", reason: " + e.getMessage());
                    log.debug(e, e);
                }

                // If the suffix cannot be read, the pool is flagged with a config error and no
                // actions are determined this time.
                poolInfo.setError("config");
                poolInfo.onCloneError(e, null);
                return;
            }
        }

        log.trace("About to lock VCDriver for write");
        // Lock order is the driver write lock first, then the pool lock. The pool read lock is
        // dropped before its write lock is taken.
        if (!LockForWrite()) {
            // bail
            return;
        }

        try {

            if (!DesktopTracker.getInstance().isInitialized || !isInitialized()) {
                /*
                 * Don't do determineActions for any pools until the DesktopTracker
                 * and VCDriver are initialized.
                 */
                return;
            }

            if (!poolInfo.lockForRead()) {
                log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for read");
                return;
            }

            try {
                resubmitRequiredOperations();

                // When the pool is disabled, use a Delete/Provision ratio of 1 so that
                // pending deletions proceed faster.
                determineDeletingChanges(poolInfo, poolInfo.isDisabled() ? 1.0 : icDelProvRatio);
            } catch (Exception e) {
                log.debug("Unexpected error in determineActions: " + e, e);
                return;
            } finally {
                poolInfo.releaseReadLock();
            }

            // Now, do the pool-specific work
            //
            // ASSERT: Pool needs to be locked for write at this point
            //
            if (!poolInfo.lockForWrite()) {
                log.fatal("Unable to lock pool " + poolInfo.getItemDn() + " for write");
                return;
            }

            try {
                // Pool state may have changed in the gap between the read and write locks, so an
                // inconsistent pool is skipped until its next pass.
                if (!poolInfo.isConsistent()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Pool Info currently inconsistent, skipping determineActions for pool: " + poolInfo.getItemDn());
                    }
                    return;
                }

                PoolInformation.PoolStats stats = poolInfo.buildStats();
                int vmMaximumCount = poolInfo.getVmMaximumCount();
                int vmMinimumCount = poolInfo.getVmMinimumCount();
                int vmHeadroomCount = poolInfo.getVmHeadroomCount();
                String poolDn = poolInfo.getItemDn();

                if (log.isDebugEnabled()) {
                    log.debug("Determine actions for " + poolDn + ": stats=" + stats.toMap() + ", vmMaximumCount="
                        + vmMaximumCount + ", vmMinimumCount=" + vmMinimumCount + ", vmHeadroomCount="
                        + vmHeadroomCount);
                }

                determineImageOperations(poolInfo);

                // Recovery runs before the temporarilyDisabled check below
                determineRecoveryOperations(poolInfo, stats);

                if (temporarilyDisabled) {
                    if (log.isDebugEnabled()) {
                        String msg = ", skipping determineActions for pool: " + poolInfo.getItemDn();
                        log.debug("Temporarily disabled" + msg);
                    }
                    return;
                }

                int headroomVMsToClone = determinePowerChanges(poolInfo, poolDn, vmHeadroomCount, stats);

                // The suffix may be adjusted here before provisioning uses it to name new VMs.
                serverSuffix = determineProvisioningWithUdd(poolInfo, serverSuffix);
                determineProvisioningChanges(poolInfo, headroomVMsToClone, poolDn, vmMinimumCount, vmMaximumCount,
                    serverSuffix, stats);

                determineScheduledOperations(poolInfo, stats);

                // For NGVC pools, run deletion again with a ratio of 1
                if (poolInfo.getPoolType().isNgvcProvisioned()) {
                    determineDeletingChanges(poolInfo, 1.0);
                }
            } catch (Exception e) {
                // Errors are logged only at debug level. The finally blocks still release the pool
                // lock and then the driver lock.
                log.debug("Unexpected error in determineActions: " + e, e);
                return;
            } finally {
                poolInfo.releaseWriteLock();
            }

        } finally {
            ReleaseWriteLock();
        }
    }

    /**
     * Check that the pool is in a state that allows us to do VM recovery
     * @param poolInfo
     * @param stats
     * @return true if the pool should be scanned for VM recovery actions
     */
    private boolean isPoolEligibleForRecovery(PoolInformation poolInfo, PoolInformation.PoolStats stats) {
        int errorCount = stats.getErrorVMs();

        // With no error VMs there is nothing to recover or delete, whatever the pool state.
        if (errorCount == 0) {
            if (log.isTraceEnabled()) {
                log.trace("Pool " + poolInfo.getName() + " recovery: no error VMs found");
            }
            return false;
        }

        if (log.isDebugEnabled()) {
            log.debug("Pool " + poolInfo.getName() + " recovery: " + errorCount + " error VMs found");
        }
        // This check comes before the disabled checks, so error VMs of a pool being deleted are
        // still handled even when the pool is disabled.
        if (poolInfo.getMarkedForDelete()) {
            // If we're in the process of deleting the pool, then we need to delete
            // even errored VMs, but not to recover them.
            //
            if (errorCount != 0 && log.isDebugEnabled()) {
                log.debug("Deleting error VMs in pool " + poolInfo.getName() + " due to pool deletion");
            }
            
            return true; // Yes we need to go to the next step
        } else if (temporarilyDisabled || poolInfo.isDisabled()) {
            // Pool is temporarilyDisabled or disabled
            if (log.isDebugEnabled()) {
                String msg = ", skipping determineActions for pool: " + poolInfo.getItemDn();
                if (temporarilyDisabled) {
                    log.debug("Temporarily disabled" + msg);
                } else if (poolInfo.isDisabled()) {
                    log.debug("Pool is disabled" + msg);
                }
            }
            return false;
        } else if (!poolInfo.getPoolType().isVcProvisioned()) {
            // Pool is not VC provisioned, nothing that we can do to
            // rectify the error
            //
            if (errorCount != 0 && log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool " + poolInfo.getName() + " due to pool type");
            }
            return false;
        } else if (autoRecoveryDisabledGlobal) {
            // Recovery is disabled globally for all VC provisioned pools
            if (log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool as recovery is disabled globally.");
            }
            return false;
        } else if (poolInfo.isRecoveryDisabled()) {
            // Recovery is disabled for this pool
            if (log.isDebugEnabled()) {
                log.debug("Skipping recovery for pool " + poolInfo.getName()
                    + " as recovery is disabled.");
            }
            return false;
        } else {
            return true;
        }
    }
}
