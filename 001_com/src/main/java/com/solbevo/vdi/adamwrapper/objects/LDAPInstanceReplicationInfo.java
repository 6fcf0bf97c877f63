/*
 * Collects the replication health of one LDAP instance: its own error state and message, plus a
 * status for each source it replicates from. getStatus reduces these to a single GREEN or RED
 * value, and toString includes that derived status. An error is marked through setErrorMessage,
 * which sets a flag that no method clears.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Iterator;
import java.util.List;

public class LDAPInstanceReplicationInfo {
    private String instanceName;
    private String message;
    private boolean hasError;
    private List<ReplicationStatusFromSource> replicationStatusBySrcList;

    public LDAPInstanceReplicationInfo(String instanceName) {
        this.instanceName = instanceName;
        this.hasError = false;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    /**
     * RED when the instance has its own error; otherwise RED if any source is RED, else GREEN. A
     * null or empty list gives GREEN, and a source with a null status does not count as RED.
     * Example: sources GREEN, RED, GREEN give RED, and the loop stops at the second one.
     */
    public LDAPInstanceReplicationInfo.ReplicationStatus getStatus() {
        if (this.hasError) {
            return LDAPInstanceReplicationInfo.ReplicationStatus.RED;
        } else {
            LDAPInstanceReplicationInfo.ReplicationStatus status = LDAPInstanceReplicationInfo.ReplicationStatus.GREEN;
            if (this.replicationStatusBySrcList != null) {
                Iterator iterator = this.replicationStatusBySrcList.iterator();

                while (iterator.hasNext()) {
                    LDAPInstanceReplicationInfo.ReplicationStatusFromSource replicationStatusFromSource = (LDAPInstanceReplicationInfo.ReplicationStatusFromSource) iterator.next();
                    if (replicationStatusFromSource.getStatus() == LDAPInstanceReplicationInfo.ReplicationStatus.RED) {
                        status = LDAPInstanceReplicationInfo.ReplicationStatus.RED;
                        break;
                    }
                }
            }

            return status;
        }
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Sets only the text; unlike setErrorMessage it leaves the error flag, and so the status,
     * unchanged.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Once this is called, getStatus returns RED for the rest of this object's life, whatever the
     * sources report.
     */
    public void setErrorMessage(String message) {
        this.hasError = true;
        this.message = message;
    }

    public List<LDAPInstanceReplicationInfo.ReplicationStatusFromSource> getReplicationStatusBySrcList() {
        return this.replicationStatusBySrcList;
    }

    public void setReplicationStatusBySrcList(List<LDAPInstanceReplicationInfo.ReplicationStatusFromSource> replicationStatusBySrcList) {
        this.replicationStatusBySrcList = replicationStatusBySrcList;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("LDAPInstanceReplicationInfo{");
        sb.append("instanceName='").append(this.instanceName).append('\'');
        sb.append(", status=").append(this.getStatus());
        sb.append(", hasError=").append(this.hasError);
        // A null message and a null list are left out of the output instead of being printed as
        // null.
        if (this.message != null) {
            sb.append(", message='").append(this.message).append('\'');
        }

        if (this.replicationStatusBySrcList != null) {
            sb.append(", replicationStatusBySrcList=").append(this.replicationStatusBySrcList);
        }

        sb.append('}');
        return sb.toString();
    }

    /**
     * Result of replication from one source instance; its status comes from the caller and can be
     * changed later with setStatus.
     */
    public static class ReplicationStatusFromSource {
        private String srcInstanceName;
        private LDAPInstanceReplicationInfo.ReplicationStatus status;
        private String message;

        public ReplicationStatusFromSource(String srcInstanceName, LDAPInstanceReplicationInfo.ReplicationStatus status, String message) {
            this.srcInstanceName = srcInstanceName;
            this.status = status;
            this.message = message;
        }

        public String getSrcInstanceName() {
            return this.srcInstanceName;
        }

        public LDAPInstanceReplicationInfo.ReplicationStatus getStatus() {
            return this.status;
        }

        public void setStatus(LDAPInstanceReplicationInfo.ReplicationStatus status) {
            this.status = status;
        }

        public String getMessage() {
            return this.message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String toString() {
            return "ReplicationStatusFromSource{srcInstanceName='" + this.srcInstanceName + '\'' + ", status=" + this.status + (this.message != null ? ", message='" + this.message + '\'' : "") + '}';
        }
    }

    public static enum ReplicationStatus {
        GREEN,
        RED;

        private ReplicationStatus() {
        }
    }
}
