package com.solbevo.vdi.sessionclientapi;

public class ClientLaunchTimer {

    public static final int LAUNCH_REQUEST_MAX_TIMEOUT = 358;
    public static final int EXPIRED_TTL = 0;
    public static final int START_SESSION_DEFAULT_TIMEOUT = 60;
    public static final int LAUNCH_REQUEST_MIN_THRESHOLD = 3;

    public static final String ATTR_LAUNCH_REQ_REMAINING_TIME = "launchReqRemainingTime";
    private final int overallTimeOut;
    private final int minThreshold;
    private final int startSessionTimeOut;
    /**
     * Once set it is never cleared, so expiry is permanent for this timer.
     */
    private boolean expired = false;
    private final long arrivalTime;

    public ClientLaunchTimer(int overallTimeOut, long arrivalTime, int minThreshold, int startSessionTimeOut) {
        this.overallTimeOut = overallTimeOut;
        this.arrivalTime = arrivalTime;
        this.minThreshold = minThreshold;
        this.startSessionTimeOut = startSessionTimeOut;
    }

    /**
     * Another constructor {@link #ClientLaunchTimer(int, long, int, int)}
     * The arrivalTime will be current time in ms from which {@link #getTimeRemaining()} should be calculated from.
     */
    public ClientLaunchTimer(int overallTimeOut, int minThreshold, int startSessionTimeOut) {
        this(overallTimeOut, System.currentTimeMillis(), minThreshold, startSessionTimeOut);
    }

    /**
     * returns the time remaining in seconds for overall launch and session start
     */
    public int getTimeRemaining() {
        // Expiry status is cached, so an expired timer always returns zero.
        if(expired){
            return EXPIRED_TTL;
        }
        long elapsedTime = System.currentTimeMillis() - this.arrivalTime;
        // The division is on longs, so seconds are truncated before rounding: 2999 ms counts as 2
        // s.
        int diffInSecs = Math.round(elapsedTime / 1000);
        int remainingTime = this.overallTimeOut - diffInSecs;
        // With overallTimeOut 60 and minThreshold 3, 58 s elapsed leaves 2, which is below the
        // threshold, so the timer expires and returns 0.
        if(remainingTime < this.minThreshold) {
            expired = true;
            return EXPIRED_TTL;
        }
        return remainingTime;
    }


    public String getTimeRemainingStr() {
        return String.valueOf(getTimeRemaining());
    }

    /**
     * Returns the minimum of time remaining and {@link #startSessionTimeOut} in milliseconds, or
     * {@link #EXPIRED_TTL} if that minimum is below {@link #minThreshold}.
     */
    public int getSessionStartTTL() {
        final int ttl = Math.min(getTimeRemaining(), this.startSessionTimeOut);
        // With 40 s remaining and startSessionTimeOut 60 the result is 40000 ms; with 2 s
        // remaining and minThreshold 3 it is 0.
        return ttl < this.minThreshold ? EXPIRED_TTL : ttl * 1000;
    }

    /**
     * checks if the overall launch has expired, cannot return true if the start-session TTL is expired (minimum of
     * overall launch timeout and {@link #startSessionTimeOut} is less than {@link #minThreshold} , check
     * {@link #getSessionStartTTL()} for that.
     */
    public boolean isExpired() {

        if (expired) {
            return expired;
        }

        // Called only for its side effect of updating expired.
        getTimeRemaining();
        return expired;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ClientLaunchTimer [overallTimeOut=");
        builder.append(this.overallTimeOut);
        builder.append(", minThreshold=");
        builder.append(this.minThreshold);
        builder.append(", startSessionTimeOut=");
        builder.append(this.startSessionTimeOut);
        // Evaluated first because it may set expired, which decides whether the remaining time is
        // printed.
        boolean isExpired = isExpired();
        if(!isExpired) {
         builder.append(", timeRemaining=");
         builder.append(getTimeRemaining());
        }
        builder.append(", isExpired=");
        builder.append(isExpired);
        builder.append("]");
        return builder.toString();
    }
}
