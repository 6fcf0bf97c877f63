/*
 * Mutable report of one refresh run, filled in by the refresher and handed to the alert callback.
 * Status stays null and every number stays zero until set. Domain and exception counts grow
 * through their add methods, while user, group and time values are replaced by their setters.
 */
package com.jaldetro.directory.api;

/**
 * The outcome of one user cache refresh over all domains.
 */
public class AdRefreshCacheResult {

    public enum Status {
        SUCCESS,
        /** Every domain was read, but some users or groups failed. */
        PARTIAL,
        FAILED
    }

    private Status status;
    private int totalDomainCount;
    private int successfulDomainCount;
    private int exceptionCount;
    private int userCount;
    private int groupCount;
    private long timeTakenMs;

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public int getTotalDomainCount() { return totalDomainCount; }
    public void setTotalDomainCount(int totalDomainCount) { this.totalDomainCount = totalDomainCount; }
    public int getSuccessfulDomainCount() { return successfulDomainCount; }
    /**
     * Adds to the running total rather than setting it, so a caller can count each domain as it
     * finishes, and several partial counts can be summed.
     */
    public void addSuccessfulDomainCount(int count) { this.successfulDomainCount += count; }
    public int getExceptionCount() { return exceptionCount; }
    public void addExceptionCount(int count) { this.exceptionCount += count; }
    public int getUserCount() { return userCount; }
    public void setUserCount(int userCount) { this.userCount = userCount; }
    public int getGroupCount() { return groupCount; }
    public void setGroupCount(int groupCount) { this.groupCount = groupCount; }
    public long getTimeTakenMs() { return timeTakenMs; }
    public void setTimeTakenMs(long timeTakenMs) { this.timeTakenMs = timeTakenMs; }

    @Override
    public String toString() {
        // Domains print as successful over total: 3 of 5 domains read gives domains=3/5.
        return "AdRefreshCacheResult [status=" + status + ", domains=" + successfulDomainCount + "/" + totalDomainCount
                + ", exceptions=" + exceptionCount + ", users=" + userCount + ", groups=" + groupCount
                + ", timeTakenMs=" + timeTakenMs + "]";
    }
}
