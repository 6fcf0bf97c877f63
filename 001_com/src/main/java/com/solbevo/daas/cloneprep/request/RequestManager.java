/*
 * Keeps the requests of the process in one concurrent map keyed by a random UUID, starts their
 * tasks, and answers progress queries by delegating to the request's waitForProgress. Completed
 * requests past their retention are removed lazily, only when a new request is created.
 */
package com.solbevo.daas.cloneprep.request;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestProgressListener;
import com.solbevo.daas.cloneprep.service.RequestType;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Creates and runs requests and answers progress queries about them. Completed requests are kept
 * for RETENTION_MS so their outcome can still be read.
 */
public class RequestManager {
    private static final CPLogger logger = new CPLogger(RequestManager.class);

    /** How long a completed request stays queryable. */
    public static final long RETENTION_MS = TimeUnit.HOURS.toMillis(1);

    private static final RequestManager INSTANCE = new RequestManager();

    /**
     * Shared by service threads; ConcurrentHashMap allows creation, lookup and purging without
     * extra locking.
     */
    private final Map<String, Request> requests = new ConcurrentHashMap<>();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public Request createNewRequest(String requestName, RequestType requestType) {
        purgeExpired();
        // A fresh random UUID string serves as the request id.
        Request request = new Request(UUID.randomUUID().toString(), requestName, requestType);
        requests.put(request.getRequestId(), request);
        logger.debug("Created request {} ({})", request.getRequestId(), requestName);
        return request;
    }

    /**
     * Starts the task as the request's work.
     */
    public void runRequest(Request request, Task task, RequestProgressListener listener) throws CPException {
        Assert.notNull(request, "Null request");
        Assert.notNull(task, "Null task");
        // Only requests still held by this manager can run; a request removed by clear or created
        // elsewhere is rejected.
        if (!requests.containsKey(request.getRequestId())) {
            throw new CPException("Unknown request " + request.getRequestId());
        }
        request.start(task, listener);
    }

    public Request getRequest(String requestId) {
        // A null id returns null directly, because ConcurrentHashMap.get throws on a null key.
        return requestId == null ? null : requests.get(requestId);
    }

    /**
     * Progress of a request once it is newer than the given version; waits up to waitTimeSecs.
     */
    public RequestProgress getRequestProgress(String requestId, int version, int waitTimeSecs)
            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault {
        Request request = getRequest(requestId);
        if (request == null) {
            // Unknown ids, null and purged ones included, become an invalid-parameter fault that
            // names requestId.
            throw new ClonePrepInvalidParamFault("Unknown request id: " + requestId, "requestId", null);
        }
        return request.waitForProgress(version, waitTimeSecs);
    }

    /** Forgets every request. */
    public void clear() {
        // Only drops the references; tasks already started keep running.
        requests.clear();
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Request> it = requests.values().iterator(); it.hasNext();) {
            Request request = it.next();
            // Running requests have endTime 0 and are never purged.
            long endTime = request.getEndTime();
            // Retention is strict: a request that ended at time T is removed at the first creation
            // after T plus 3,600,000 ms, for example at T + 3,600,001.
            if (endTime != 0 && now - endTime > RETENTION_MS) {
                it.remove();
            }
        }
    }
}
