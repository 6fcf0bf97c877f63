package com.solbevo.daas.cloneprep.service;

/**
 * Snapshot of a request's progress. The version grows with every change, so a caller can wait for
 * the next one (see getRequestProgress).
 */
public class RequestProgress {

    public enum RequestProgressState {
        QUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    public String requestId;
    public String requestName;
    public RequestType requestType;
    public int version;
    public RequestProgressState state;
    public int overallPercentage;
    public long startTime;
    public long endTime;
    /** Set when the request failed. */
    public Fault fault;
    /** One entry per clone the request works on; null when it works on no single clone. */
    public CloneProgress[] cloneProgress;
    /** Set for priming requests. */
    public PrimeResourcesProgress primeResourcesProgress;

    @Override
    public String toString() {
        return "RequestProgress{requestId=" + requestId + ", type=" + requestType + ", version=" + version
                + ", state=" + state + ", overallPercentage=" + overallPercentage + ", fault=" + fault + "}";
    }
}
