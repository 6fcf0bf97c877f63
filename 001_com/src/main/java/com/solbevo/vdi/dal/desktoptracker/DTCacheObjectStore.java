package com.solbevo.vdi.dal.desktoptracker;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.dal.AbstractDALObjectStore;
import com.solbevo.vdi.dal.AbstractReadOnlyDALObjectStore;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALPagedResultControls;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.exception.PagedResultNotFound;
import com.solbevo.vdi.dal.exception.SnapshotExpiredException;
import com.solbevo.vdi.dal.util.DALUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache object store implemented as a list of snapshots of cached values.
 * Each snapshot consists of a map of objects, and a map of result IDs for this snapshot used for managing paged results.
 * Each snapshot is considered current for a given duration, after which a new snapshot is computed.
 *
 * This process of creating a new snapshot is triggered by the object requests, which ensures that it is only triggered as needed.
 * The old snapshots are lazily evicted when they have no paged results in flight.
 */
public class DTCacheObjectStore<D> extends AbstractReadOnlyDALObjectStore {

    private static final Logger log = Logger.getLogger(DTCacheObjectStore.class);

    /**
     * Defaults: two snapshots, each current for 5 * 60 * 1000 = 300000 ms (five minutes).
     */
    public static final long DEFAULT_NUM_SNAPSHOTS = 2;
    public static final long DEFAULT_SNAPSHOT_DURATION_MS = 5 * 60 * 1000;
    /**
     * Not final: updateSessionSnapshotConfig changes both under the store lock.
     */
    private long numSnapshots;
    private long snapshotDurationMs;

    public long getNumSnapshots() {
        return numSnapshots;
    }

    public long getSnapshotDurationMs() {
        return snapshotDurationMs;
    }

    private class CachedPartialObject extends AbstractReadOnlyDALPartialObject {

        private CachedPartialObject(String objectId) {
            super(objectId);
        }

        /**
         * Copies every stored attribute at refresh time, so cached values do not change after the
         * snapshot is built.
         */
        private CachedPartialObject(String objectId, D obj) {
            this(objectId);
            for (AttrDefn<?> defn : storedAttrDefns) {
                DTAttrDefn<?, D> dtDefn = toDTAttrDefn(defn);
                attrs.put(defn, dtDefn.getFromObject(obj));
            }
        }

        /**
         * Copies only the requested attributes. Null means all stored attributes.
         */
        private CachedPartialObject(CachedPartialObject other, Collection<AttrDefn<?>> attrDefns) {
            super(other, attrDefns == null ? storedAttrDefns : attrDefns);
        }

        // Looks up this object in the current snapshot.
        private CachedPartialObject findInSnapshot() {
            // Keys are lower-cased, so lookup ignores case. May trigger a refresh if the current
            // snapshot has expired.
            CachedPartialObject cachedObject = currentSnapshot().objects.get(objectId.toLowerCase());
            if (cachedObject == null) {
                throw new ObjectNotFound("Object does not exist");
            }
            return cachedObject;
        }

        @Override
        public void read(Collection<AttrDefn<?>> attrDefns) {
            // Always reads from the current snapshot, which can be newer than the one a paged
            // result came from.
            setAttrs(findInSnapshot(), attrDefns == null ? storedAttrDefns : attrDefns);
        }
    }

    /**
     * The object map is fully built before construction and never modified afterwards, so it can
     * be read without the store lock.
     */
    private class Snapshot {
        private final long id;
        private final long createdMs;

        // Map of lower-case object IDs to objects
        private final Map<String, CachedPartialObject> objects;

        // Map of of result IDs to remaining objects for paged results
        private final Map<String, Iterator<CachedPartialObject>> pagedIterators = new ConcurrentHashMap<>();

        private Snapshot(long id, long createdMs, Map<String, CachedPartialObject> objects) {
            this.id = id;
            this.createdMs = createdMs;
            this.objects = objects;
        }
    }

    /**
     * Holds only ids, not the snapshot itself. An evicted snapshot shows up as
     * SnapshotExpiredException on the next page.
     */
    private class CachedPagedResult extends AbstractDALPagedResult {
        private final long snapshotId;
        private final String resultId;
        private final Collection<AttrDefn<?>> attrDefns;
        private int remaining;

        private CachedPagedResult(long snapshotId, String resultId, Collection<AttrDefn<?>> attrDefns, int remaining) {
            this.snapshotId = snapshotId;
            this.resultId = resultId;
            this.attrDefns = attrDefns;
            this.remaining = remaining;
        }

        private Iterator<CachedPartialObject> getIterator() {
            final Snapshot snapshot = snapshots.get(snapshotId);
            if (snapshot == null) {
                throw new SnapshotExpiredException("Snapshot expired");
            }
            final Iterator<CachedPartialObject> iter = snapshot.pagedIterators.get(resultId);
            if (iter == null) {
                throw new PagedResultNotFound("Result has been deleted");
            }
            return iter;
        }

        @Override
        public boolean hasMore() {
            // Starts at the filtered size after limits and drops by one per object returned.
            return remaining != 0;
        }

        @Override
        public List<DALPartialObject> next(int max) {
            Iterator<CachedPartialObject> iter = getIterator();
            List<DALPartialObject> next = new ArrayList<>();
            // A max of zero or less returns an empty list.
            for (int k = 0; k < max; k++) {
                if (!iter.hasNext()) {
                    break;
                } else {
                    next.add(new CachedPartialObject(iter.next(), attrDefns));
                    // Consumed objects are removed, so the stored iterator always points at what
                    // is left.
                    iter.remove();
                    remaining--;
                }
            }
            // A drained result closes itself. A later next() then throws PagedResultNotFound, or
            // SnapshotExpiredException if its snapshot was evicted.
            if (!iter.hasNext()) {
                close();
            }
            return next;
        }

        @Override
        public void close() {
            // Idempotent: a missing snapshot or result id is ignored.
            final Snapshot snapshot = snapshots.get(snapshotId);
            if (snapshot != null) {
                snapshot.pagedIterators.remove(resultId);
                // Same lock as refreshSnapshot, so currentSnapshotId cannot change mid-check. The
                // current snapshot is kept even with no paged results.
                synchronized (DTCacheObjectStore.this) {
                    if (snapshot.pagedIterators.isEmpty() && snapshotId != currentSnapshotId) {
                        snapshots.remove(snapshotId);
                    }
                }
            }
        }

        @Override
        public Integer remainingCount() {
            return remaining;
        }
    }

    // Id of the most recent snapshot; incremented for each new snapshot.
    private long currentSnapshotId = 0;

    /**
     * Concurrent because paged results read and close without holding the store lock.
     */
    private final Map<Long, Snapshot> snapshots = new ConcurrentHashMap<>();

    /**
     * Used when the constructor receives null callbacks.
     */
    private static final DTObjectStore.DTProcessingCallbacks<Object> NO_OP_CALLBACKS = new DTObjectStore.DTProcessingCallbacks<Object>() {
        @Override
        public void beginProcessing(Object obj) {
        }

        @Override
        public void endProcessing(Object obj) {
        }
    };
    private final DTAttrDefn<String, D> idAttr;
    private final DTObjectStore.DTRefresher<D> refresher;
    private final DTObjectStore.DTProcessingCallbacks<? super D> callbacks;
    private final Collection<AttrDefn<?>> storedAttrDefns;

    public DTCacheObjectStore(AttrDefn<String> idAttr, DTObjectStore.DTRefresher<D> refresher, Collection<AttrDefn<?>> attrDefns) {
        this(idAttr, refresher, null, attrDefns, DEFAULT_NUM_SNAPSHOTS, DEFAULT_SNAPSHOT_DURATION_MS);
    }

    public DTCacheObjectStore(AttrDefn<String> idAttr, DTObjectStore.DTRefresher<D> refresher,
            DTObjectStore.DTProcessingCallbacks<? super D> callbacks, Collection<AttrDefn<?>> attrDefns,
            long numSnapshots, long snapshotDurationMs) {
        this.idAttr = toDTAttrDefn(idAttr);
        this.refresher = refresher;
        // Only these definitions are copied into cached objects and returned when no attributes
        // are requested.
        this.storedAttrDefns = DALUtils.getStoredAttrDefns(attrDefns);
        if (callbacks == null) {
            this.callbacks = NO_OP_CALLBACKS;
        } else {
            this.callbacks = callbacks;
        }
        this.numSnapshots = numSnapshots;
        this.snapshotDurationMs = snapshotDurationMs;
    }

    @SuppressWarnings("unchecked")
    private <T> DTAttrDefn<T, D> toDTAttrDefn(AttrDefn<T> defn) {
        // Throws IllegalArgumentException for definitions with no desktop tracker counterpart. The
        // cast to D is unchecked.
        DTAttrDefn<?, ?> dtDefn = defn.getDTAttrDefn();
        if (dtDefn == null) {
            throw new IllegalArgumentException("Defn is not a desktop tracker definition");
        }
        return (DTAttrDefn<T, D>)dtDefn;
    }

    // Builds a new snapshot from the refresher's data and evicts old snapshots that are no longer in use.
    private synchronized Snapshot refreshSnapshot() {


        long startTime = TimeUtil.getPrecisionDurationStart();
        // Runs under the store lock, so concurrent requests wait for one refresh rather than each
        // building its own.
        final Collection<D> data = refresher.refresh();

        // Ids differing only in case collapse to one entry; the later object wins.
        final Map<String, CachedPartialObject> newObjects = new TreeMap<>();
        D next = null;
        for (D obj : data) {
            // endProcessing runs in finally, so every begin is matched. An exception aborts the
            // refresh, and the previous snapshot stays current.
            callbacks.beginProcessing(next = obj);
            try {
                final String id = idAttr.getFromObject(obj);
                newObjects.put(id.toLowerCase(), new CachedPartialObject(id, obj));
            } finally {
                callbacks.endProcessing(next);
            }
        }
        // createdMs is taken after building, so the duration counts from the end of the refresh.
        Snapshot snapshot = new Snapshot(++currentSnapshotId, TimeUtil.getElapsedTimeMillis(), newObjects);
        snapshots.put(currentSnapshotId, snapshot);

        // drop the snapshot that has aged out, then any older snapshots with no paged results in flight
        snapshots.remove(currentSnapshotId - numSnapshots);
        // With numSnapshots 2 and new id 5: id 3 has just been dropped even if in use. This loop
        // checks ids 3 and 4 and drops 4 if it has no paged results.
        for (long i = currentSnapshotId - numSnapshots; i < currentSnapshotId; i++) {
            // remove old snapshots if there are no remaining paged results
            Snapshot s = snapshots.get(i);
            if (s != null && s.pagedIterators.isEmpty()) {
                snapshots.remove(i);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("DTObjectStore.refresh took: " + TimeUtil.getPrecisionDurationAsString(startTime, TimeUtil.Units.MICROSECONDS));
        }

        return snapshot;
    }

    private synchronized Snapshot currentSnapshot() {
	long now = TimeUtil.getElapsedTimeMillis();
	Snapshot snapshot = snapshots.get(currentSnapshotId);

        // Refresh the cache if it has expired
        if (snapshot == null || snapshot.createdMs + snapshotDurationMs < now) {
            // Also runs when the current id has no snapshot, as on first use. With duration 300000
            // and createdMs 1000, the snapshot is reused through 301000 and rebuilt after that.
            snapshot = refreshSnapshot();
        }

	return snapshot;
    }

    @Override
    public DALPagedResult filter(AttrFilter filter, DALPagedResultControls controls) {
        // Keep track of the paged result info in the snapshot so we can access the appropriate snapshot state throughout
        // the paged result lifetime.
        String resultId = UUID.randomUUID().toString();
        final Collection<CachedPartialObject> filtered = DALUtils.createCollection(controls);
        final Snapshot snapshot;
        // The placeholder iterator marks the snapshot as in use before the lock is released. The
        // eviction loop in refreshSnapshot then skips it while filtering runs unlocked.
        synchronized (this) {
            // Note that the currentSnapshot is used here only to locate and return the latest snapshot, but not
            // to perform the main loop (see below) over the objects.
            snapshot = currentSnapshot();
            final Iterator<CachedPartialObject> iter = Collections.emptyIterator();
            snapshot.pagedIterators.put(resultId, iter);
        }

        // Note that the main loop is performed on the snapshot that was returned, NOT the current snapshot
        for (CachedPartialObject obj : snapshot.objects.values()) {
            if (filter == null || filter.evaluate(obj)) {
                filtered.add(obj);
            }
        }
        DALUtils.enforceLimits(filtered, controls);

        // Replaces the placeholder. A random result id keeps concurrent filters on one snapshot
        // apart.
        snapshot.pagedIterators.put(resultId, filtered.iterator());

        final Collection<AttrDefn<?>> pagedAttrDefns = controls == null ? null : controls.getAttrDefns();
        // Size is taken after limits, so remainingCount reflects offset and limit.
        return new CachedPagedResult(snapshot.id, resultId, pagedAttrDefns, filtered.size());
    }

    @Override
    public int countWithFilter(AttrFilter filter) {
        // Creates no paged result, so it does not keep the snapshot from eviction.
        Snapshot snapshot = currentSnapshot();
        if (filter == null) {
            return snapshot.objects.size();
        } else {
            int count = 0;
            for (CachedPartialObject obj : snapshot.objects.values()) {
                if (filter.evaluate(obj)) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public DALPartialObject createPartialObject(String objectId) {
        // No lookup here; a missing object surfaces as ObjectNotFound on read(Collection).
        return new CachedPartialObject(objectId);
    }

// TEST hook only
    @Deprecated
    public void refreshDataForTest() {
        refreshSnapshot();
    }

    /**
     * The new duration applies at the next expiry check, including to the snapshot already built.
     */
    public synchronized void updateSessionSnapshotConfig(long timeoutMillis, long maxReqs) {
        // The new snapshot count is applied at the next snapshot refresh
        this.snapshotDurationMs = timeoutMillis;
        this.numSnapshots = maxReqs;
    }
}
