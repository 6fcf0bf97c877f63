/*
 * Runs one background worker that deletes a user's global pod assignments in the global LDAP when
 * their entitlement is no longer in the user's list. Callers pass a SID and its current
 * entitlement CNs to addToQueue. The worker polls the bounded queue, purges that SID's assignments
 * and records the SID in a set that hasStaleUserAssignmentsCleanedupToday reads and that is
 * emptied about once a day. addToQueue accepts work only after initStaleUserCleanupThread has run,
 * and after stopStaleUserCleanupThread the worker ends once its current poll, which waits up to a
 * minute, returns.
 */
package com.solbevo.vdi.linkedmode.data;

import com.jaldetro.directory.util.LRUCache;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.Attributes;

public class PurgeStaleGlobalPodAssignments {

    private static final Logger logger = Logger.getLogger(PurgeStaleGlobalPodAssignments.class);
    /** daily cleanup activity for each sid  */
    private static final long cleanupIntervalMillis = TimeUnit.DAYS.toMillis(1);

    private static final PurgeStaleGlobalPodAssignments instance = new PurgeStaleGlobalPodAssignments();

    private final LdapUtil ldapUtil;

    /**
     * Volatile so that a start or stop made on one thread is seen by the worker loop and by
     * addToQueue on others; only startCleanupThread sets it true.
     */
    private volatile boolean running;

    /**
     * Start of the current one-day window; init sets it, and the worker moves it forward each time
     * it empties the SID set.
     */
    private long lastCleanupMillis;

    public static PurgeStaleGlobalPodAssignments getInstance() {
        return instance;
    }

    private PurgeStaleGlobalPodAssignments() {
        this.ldapUtil = new LdapUtil();
    }

    /**
     * Every init replaces it with a new queue of capacity 10,000. A worker keeps running only
     * while this field still holds the queue it started with, so a later init retires an older
     * worker.
     */
    LinkedBlockingQueue<Map<String, List<String>>> queue = null;
    private Set<String> cleanedUpSids = null;

    /**
     * True only while a worker's set exists and the SID was purged in the current window; false
     * before init and after the owning worker has exited.
     */
    public boolean hasStaleUserAssignmentsCleanedupToday(String sid) {
        return cleanedUpSids != null && cleanedUpSids.contains(sid);
    }

    public void initStaleUserCleanupThread() {

        // A second call while a worker is running keeps the existing queue and set.
        if (running) {
            return;
        }

        lastCleanupMillis = System.currentTimeMillis();
        // The swap takes the instance lock, the same lock an exiting worker takes before it nulls
        // these fields, so an old worker cannot clear the pair installed here.
        synchronized (this) {
            queue = new LinkedBlockingQueue<>(10_000);
            cleanedUpSids = Collections.newSetFromMap(new LRUCache<String, Boolean>(10_000));
        }
        startCleanupThread();
    }

    public void stopStaleUserCleanupThread() {
        if (!running) {
            return;
        }

        running = false;
    }

    private void startCleanupThread() {

        // The worker keeps its own references, so it goes on using its queue and set after init
        // installs new ones and can tell that it has been replaced.
        final LinkedBlockingQueue<Map<String, List<String>>> ownQueue = queue;
        final Set<String> ownSids = cleanedUpSids;
        running = true;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Exits when stopped or when a newer init has replaced the queue field.
                while (running && queue == ownQueue) {

                    try {
                        // The one-minute wait limit means the stop flag and the daily reset are
                        // checked at least that often, even when no work arrives.
                        Map<String, List<String>> element = ownQueue.poll(1, TimeUnit.MINUTES);
                        if (element == null) {
                            continue;
                        }
                        for (Map.Entry<String, List<String>> e : element.entrySet()) {
                            purgeAssignments(e.getKey(), e.getValue());
                        }
                    } catch (Exception e) {
                        // An exception ends processing of this element only; the loop goes on to
                        // the next poll.
                        logger.debug("Failed to purge stale GE assignments ", e);
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: with init at time T, the first iteration that ends at or after T
                    // plus 86,400,000 ms empties the set, so hasStaleUserAssignmentsCleanedupToday
                    // reports false again for SIDs purged earlier.
                    if ((currentTimeMillis - lastCleanupMillis) >= cleanupIntervalMillis) {
                        // if last cleanup is more than cleanup interval (1 day) old, treat the map be "stale"
                        // clear and start over
                        ownSids.clear();

                        lastCleanupMillis = currentTimeMillis;
                        logger.trace("Stale user SID processed in past 24 hours is cleared successfully.");
                    }
                }

                // Only the worker that owns these nulls them, after its loop ends.
                synchronized (PurgeStaleGlobalPodAssignments.this) {
                    // Skips the reset when a later init has already installed a new queue and set
                    // for its own worker.
                    if (queue == ownQueue) {
                        queue = null;
                        cleanedUpSids = null;
                    }
                }

            }
        };
        
        new Thread(runnable, "StaleGEPodAssignmentsPurge").start();
    }

    /**
     * Searches one level under OU=POD,OU=Assignments with the filter
     * (&(objectClass=pae-GlobalAssignment)(pae-SIDString=<sid>)). It deletes every match that has
     * no entitlement DN, and every match whose entitlement CN, as taken by Utility.getCnFromDn, is
     * not in gids.
     */
    private void purgeAssignments(final String sid, List<String> gids) {

        StringBuilder gdaFilterStr = new StringBuilder("(&");
        gdaFilterStr.append('(')
                .append("objectClass")
                .append('=')
                .append("pae-GlobalAssignment")
                .append(')');

        gdaFilterStr
                .append('(')
                .append("pae-SIDString")
                .append('=')
                .append(sid)
                .append(')');

        gdaFilterStr.append(')');

        try {
            long assignementsPreviousLookupTime = System.currentTimeMillis();
            List<Attributes> serverSearchResults = ldapUtil.searchOneLevelFromGlobalLdap(
                    "OU=POD,OU=Assignments",
                    gdaFilterStr.toString());

            long assignmentsSearchTime = System.currentTimeMillis() - assignementsPreviousLookupTime;
            logger.debug("Get all global desktop pod assignments for {} took {} ms, ", sid, assignmentsSearchTime);

            if (serverSearchResults != null) {

                // Counts deletions tried for entitlements outside gids, including ones that then
                // fail; removals for a blank entitlement reference are not counted.
                int gdaCount = 0;
                for (Attributes serverAttrs : serverSearchResults) {
                    // Creating GlobalDesktopAssignment POJO to handle properties.
                    GlobalMapping.GlobalDesktopAssignment gda = LinkedModeDataUtil.GlobalDesktopAssignmentUtil.fromAttributes(serverAttrs);

                    if (gda == null) {
                        continue;
                    }

                    String ge = gda.getGlobalEntitlementDN();
                    if (ge == null || ge.isBlank()) {
                        logger.trace("Deleting invalid Global desktop assignment with no GE reference.  {}", gda.getId());
                        try {
                            String dnGda = LdapUtil.constructGlobalDesktopAssignmentRDN(gda.getId());
                            ldapUtil.deleteInGlobalLdap(dnGda);
                        } catch (LdapAccessException e) {
                            logger.warn("Failed to delete Global desktop assignment for GDA: {}, {}", gda.getId(), e.getMessage());
                        }
                        continue;
                    }

                    String geCn = Utility.getCnFromDn(ge);
                    // Example: gids is ["ge1"] and the SID has assignments that reference CN ge1
                    // and CN ge2; only the ge2 assignment is deleted, and the logged count is 1.
                    if (!gids.contains(geCn)) {
                        gdaCount++;
                        // A failed delete is logged, and the loop moves on to the next assignment.
                        try {
                            String dnGda = LdapUtil.constructGlobalDesktopAssignmentRDN(gda.getId());
                            ldapUtil.deleteInGlobalLdap(dnGda);
                        } catch (LdapAccessException e) {
                            logger.warn("Failed to delete Global desktop assignment for GE: {}, {}", geCn, e.getMessage());
                        }
                    }
                }
                logger.debug("Purge stale dedicated global user assignments ({}) completed for {}", gdaCount, sid);
                // The SID is recorded once the search has succeeded, even if some deletes failed;
                // a search exception or a null result leaves it unrecorded.
                cleanedUpSids.add(sid);
            }

        } catch (LdapAccessException e) {
            logger.error("Could not access pod assignments in Global LDAP");
            logger.debug("Could not access pod assignments in Global LDAP", e);
        }
    }

    public void addToQueue(String sid, List<String> gids) {
        // Work offered while the worker is stopped is dropped, not kept for a later start.
        if (!running) {
            // ignore jobs if thread is not running
            return;
        }

        // offer does not block: when 10,000 jobs are already waiting, this one is dropped and only
        // logged. Map.of throws a NullPointerException for a null sid or gids.
        if (!queue.offer(Map.of(sid, gids))) {
            logger.debug("Capacity exceeded for staleGlobalDesktopAssignmentsQueue, ignoring the user {}", sid);
        }
    }
}
