/*
 * Read-only metrics interface: int session counts per category, each paired with a High getter,
 * plus collaboration, CCU and NU counts with daily and historic highs, long timestamps for peaks
 * and resets, a tracker fetch interval in milliseconds and a DailyCcuPeakHistory.
 */
package com.solbevo.vdi.sessionclientapi;

public interface SessionCounters
{
    int getNumSessions();
    int getNumSessionsHigh();
    int getNumDesktopSessions();
    int getNumDesktopSessionsHigh();
    int getNumApplicationSessions();
    int getNumApplicationSessionsHigh();
    int getNumSviSessions();
    int getNumSviSessionsHigh();
    int getNumFullVmSessions();
    int getNumFullVmSessionsHigh();
    int getNumUnmanagedSessions();
    int getNumUnmanagedSessionsHigh();

    int getNumCollabSessions();
    int getNumCollabSessionsHigh();
    int getNumCollabConnectedSessions();
    int getNumCollabConnectedSessionsHigh();
    
 // historical metrics for CCU
    int getNumCCUCount();
    int getNumCCUCountHigh();
    int getNumNUCount();
    int getNumNUCountHighDaily();
    int getNumCCUCountHighDaily();
    int getNumSessionsHighDaily();
    int getNumDesktopSessionsHighDaily();
    int getNumApplicationSessionsHighDaily();
    /**
     * Timestamps and the fetch interval are returned as long values, unlike the int counters.
     */
    long getMaxHistoricalDailyCCUTimeStamp();
    long getLastCCUResetTimeStamp();
    long getMaxHistoricalDailyNuTimeStamp();
    long getTrackerFetchIntervalMs();
    int getNumCCUCountHistoricHigh();
    int getNumNUCountHistoricHigh();
    long getLastNUResetTimeStamp();
    
    DailyCcuPeakHistory getDailyCcuPeakHistory();
}
