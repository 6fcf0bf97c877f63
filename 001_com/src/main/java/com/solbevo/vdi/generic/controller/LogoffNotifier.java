package com.solbevo.vdi.generic.controller;

import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktoptracker.InformationBase;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.Constants;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds VMs whose users were sent a logoff message until their grace period runs out or their
 * session ends on its own.
 */
public class LogoffNotifier
{
    private static final Logger log = Logger.getLogger(LogoffNotifier.class);

    private static LogoffNotifier instance = new LogoffNotifier();

    private LogoffNotifier()
    {
    }

    public static LogoffNotifier getInstance()
    {
        return instance;
    }

    private static final ExecutorService notificationExecutor = Executors.newCachedThreadPool();

    /**
     * VMs waiting for logoff, sorted by logoff time, then by name and then by normalized DN.
     */
    private final SortedSet<VmInformation> notifiedVms =
        Collections.synchronizedSortedSet(new TreeSet<>(
            Comparator.comparingLong(VmInformation::getTimeForLogoff)
                .thenComparing(MachineInformation::getName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(InformationBase::getNormalizedItemDn, String.CASE_INSENSITIVE_ORDER)));

    public void addVmsToNotify(List<VmInformation> vmInfos, long gracePeriod, final String logoffMsg)
    {
        // All VMs in one call share one deadline on the elapsed-time clock. For example, now
        // 1,000,000 ms plus a grace of 300,000 ms gives 1,300,000. Order among them then falls
        // back to name and DN.
        long timeForLogoff = TimeUtil.getElapsedTimeMillis() + gracePeriod;

        synchronized (notifiedVms)
        {
            // Checked before adding because the loop only waits while the set is empty. Notifying
            // on the empty-to-non-empty change is enough, and later additions are picked up by the
            // timed poll wait.
            boolean wasEmpty = notifiedVms.isEmpty();
            for (VmInformation vmInfo : vmInfos)
            {
                // Set before addAll because the comparator reads it. A VM equal to one already
                // queued (same time, name and DN) is not added again.
                vmInfo.setTimeForLogoff(timeForLogoff);
                vmInfo.setInNotificationQueue(true);
            }
            notifiedVms.addAll(vmInfos);
            // notify waiter if the list was empty last time we checked
            if (wasEmpty)
            {
                notifiedVms.notifyAll();
            }
        }

        // Messages go out on the executor after the lock is released, so slow message-box calls
        // never hold notifiedVms or stall the loop.
        notificationExecutor.submit(() -> {
            vmInfos.forEach(vmInfo -> sendLogoffNotification(vmInfo, logoffMsg));
        });
    }

    private void sendLogoffNotification(final VmInformation vmInfo, String logoffMsg)
    {
        String sessionId = vmInfo.getActiveSessionId();
        // A VM with no active session gets no message, but it stays queued.
        if (sessionId == null)
        {
        }
        else
        {
            log.debug("Sending logoff notification ({}) to {}", logoffMsg, vmInfo.getName());
            vmInfo.sendMessageBox(sessionId, logoffMsg, Constants.SESSION_REQUEST_TIMEOUT);
            try
            {
                // The message has already been sent at this point, so a failure here is only
                // logged.
                vmInfo.setSviPendingRefitQueuedToRunSoon(true);
            }
            catch (Exception e)
            {
                log.debug("Unable to update refit queued information in LDAP for {}. Ignoring.", vmInfo.getName());
            }
        }
    }

    /**
     * Runs a single pass. It blocks until at least one VM is queued, processes the queue once,
     * then waits one poll delay, so callers must invoke it repeatedly.
     */
    public void runLogoffNotificationLoop() throws InterruptedException
    {
        synchronized (notifiedVms)
        {
            // wait until we have at least 1 VM to look at
            while (notifiedVms.isEmpty())
            {
                notifiedVms.wait();
            }
            processLogoffNotificationQueue();

            // wait releases the monitor so addVmsToNotify can add VMs meanwhile. It returns after
            // the delay, or earlier on notifyAll.
            notifiedVms.wait(Constants.logoffNotificationPollDelay);
        }
    }

    private void processLogoffNotificationQueue() throws InterruptedException
    {
        // The queue is ordered by logoff time: overdue VMs come first, and once a VM that is not yet due is seen,
        // the remaining VMs are only checked for a voluntary logoff
        Iterator<VmInformation> iter = notifiedVms.iterator();
        boolean logoffTimeNotReached = false;

        while (iter.hasNext())
        {
            VmInformation vmInfo = iter.next();

            if (isPastLogoffTime(vmInfo, logoffTimeNotReached))
            {
                handleLogoffOverdue(vmInfo);
                // Removal must go through the iterator. The caller holds the set's monitor, which
                // iterating a synchronized set requires.
                iter.remove();
                continue;
            }

            // If logoff time is not reached then do not check next task so mark it as set
            logoffTimeNotReached = true;
            // A VM that is not yet due leaves early only when its session has ended.
            if (vmInfo.isEmptyOrNoSessions())
            {
                handleUserLogoff(vmInfo);
                iter.remove();
            }
        }
    }

    /**
     * When the flag is true, the clock is not read and the result is false.
     */
    private boolean isPastLogoffTime(VmInformation vmInfo, boolean logoffPastCurrentTime)
    {
        // Use log off time only when no task before current time otherwise wait for logoff time
        if (!logoffPastCurrentTime && TimeUtil.getElapsedTimeMillis() > vmInfo.getTimeForLogoff())
        {
            // we've waited long enough
            log.debug(
                "VM {} waited enough. Out of logoff notification queue. Extra time waited {} secs",
                vmInfo.getName(),
                (TimeUtil.getElapsedTimeMillis() - vmInfo.getTimeForLogoff()) / 1000);

            return true;
        }
        return false;
    }

    private void handleLogoffOverdue(VmInformation vmInfo)
    {
        // user has been notified by admin.  They have been good.  Now time to bring down the hammer.
        if (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
            || vmInfo.localSviPendingAutoRefreshPolicy() != null)
        {
            // Only VMs with a scheduled SVI operation or a pending auto-refresh policy are marked;
            // the others just leave the queue.
            vmInfo.setMarkedForLogoff(true);

            // this VM should go higher in the scheduling chain
            vmInfo.raiseSchedulingPriority();
        }
        vmInfo.setInNotificationQueue(false);
    }

    private void handleUserLogoff(VmInformation vmInfo)
    {
        // user volunteered to log off
        log.debug(
            "VM {} session logged off voluntarily. Out of logoff notification queue {} secs before time",
            vmInfo.getName(),
            (vmInfo.getTimeForLogoff() - TimeUtil.getElapsedTimeMillis()) / 1000);

        // reset the logoff mark so it won't show up as an overdue VM
        vmInfo.setMarkedForLogoff(false);
        vmInfo.setInNotificationQueue(false);

        // this VM should go higher in the scheduling chain
        if (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
            || vmInfo.localSviPendingAutoRefreshPolicy() != null)
        {
            vmInfo.raiseSchedulingPriority();
        }
    }

}
