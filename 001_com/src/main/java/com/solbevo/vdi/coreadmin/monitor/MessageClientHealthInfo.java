/*
 * Collects, for one message client ID, one connect/disconnect record per server and an optional
 * deletion mark. From these it derives an overall status and the latest disconnect time. The list
 * getter returns the internal list itself, so changes made through it alter this object.
 */
package com.solbevo.vdi.coreadmin.monitor;

import java.util.ArrayList;
import java.util.List;

public class MessageClientHealthInfo {
    public enum MCHealthStatus {
        CONNECTED,
        DISCONNECTED,
        REGISTERED
    }

    static class CSStatus {
        private final String csName;
        private final Long connectTime;
        private final Long disconnectTime;

        public CSStatus(String csName, Long connectTime, Long disconnectTime) {
            this.csName = csName;
            this.connectTime = connectTime;
            this.disconnectTime = disconnectTime;
        }

        @Override
        public String toString() {
            return "CSStatus{" +
                "csName='" + csName + '\'' +
                ", connectTime=" + connectTime +
                ", disconnectTime=" + disconnectTime +
                '}';
        }
    }

    private final String clientID;

    private final List<CSStatus> clientStatus = new ArrayList<>();

    /**
     * Stays null until setMarkedForDeletion is called, so callers must handle null as well as true
     * and false.
     */
    private Boolean isMarkedForDeletion;

    public MessageClientHealthInfo(String clientID) {
        this.clientID = clientID;
    }

    public String getClientID() {
        return clientID;
    }

    public List<CSStatus> getClientStatus() {
        return clientStatus;
    }

    public void addCSStatus(CSStatus cs) {
        clientStatus.add(cs);
    }

    /**
     * No records gives REGISTERED. Any record whose disconnect time is 0 gives CONNECTED.
     * Otherwise the result is DISCONNECTED. For records with disconnect times 500 and 0, the
     * second record returns CONNECTED.
     */
    public MCHealthStatus getMessageClientStatus(){
        MCHealthStatus status = clientStatus.size() > 0 ? MCHealthStatus.DISCONNECTED : MCHealthStatus.REGISTERED;
        for(CSStatus csStatus: clientStatus){
            if(csStatus.disconnectTime == 0){
                return MCHealthStatus.CONNECTED;
            }
        }
        return status;
    }

    /**
     * Starts from -1, so an empty list returns -1. Otherwise the largest disconnect time wins:
     * records with 500 and 0 give 500.
     */
    public long getLastDisconnectTime(){
        long lastDisconnectTime = -1; // never connected
        for(CSStatus status: clientStatus){
            lastDisconnectTime = Math.max(lastDisconnectTime, status.disconnectTime);
        }
        return lastDisconnectTime;
    }

    public Boolean getMarkedForDeletion() {
        return isMarkedForDeletion;
    }

    public void setMarkedForDeletion(Boolean markedForDeletion) {
        this.isMarkedForDeletion = markedForDeletion;
    }
}
