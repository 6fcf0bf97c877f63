package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.vipa.VipaClient;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.linkedmode.vipa.messages.WorkSpaceOneLaunchCheckVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.WorkSpaceOneLaunchCheckVipaRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Brokering operations that the local pod has another pod of the federation carry out over
 * VIPA.
 */
public class LinkedModeBrokeringService {

    private static final Logger logger = Logger.getLogger(LinkedModeBrokeringService.class);

    private static final LinkedModeBrokeringService instance = new LinkedModeBrokeringService();

    /**
     * The session counts of one pod, as shown by monitoring.
     */
    public static class PodMonitorView {
        private String podId;
        private String podName;
        private boolean localPod = false;
        private int brokeredSessionCount = 0;
        private int hostedSessionCount = 0;

        public String getPodId() {
            return podId;
        }

        public void setPodId(String podId) {
            this.podId = podId;
        }

        public String getPodName() {
            return podName;
        }

        public void setPodName(String podName) {
            this.podName = podName;
        }

        public boolean isLocalPod() {
            return localPod;
        }

        public void setLocalPod(boolean localPod) {
            this.localPod = localPod;
        }

        /**
         * @return sessions this pod brokered, on any pod
         */
        public int getBrokeredSessionCount() {
            return brokeredSessionCount;
        }

        public void setBrokeredSessionCount(int brokeredSessionCount) {
            this.brokeredSessionCount = brokeredSessionCount;
        }

        /**
         * @return sessions running on this pod's machines
         */
        public int getHostedSessionCount() {
            return hostedSessionCount;
        }

        public void setHostedSessionCount(int hostedSessionCount) {
            this.hostedSessionCount = hostedSessionCount;
        }
    }

    private final TopologyManager topologyManager = new TopologyManager();

    protected LinkedModeBrokeringService() {
    }

    public static LinkedModeBrokeringService getInstance() {
        return instance;
    }

    /**
     * Has the given pod redeem a Workspace ONE artifact and return the SAML attributes asked for.
     *
     * @param artifact the artifact to redeem
     * @param attributes names of the attributes wanted, each flagged as required or not
     * @param podId the pod that issued the artifact
     * @return the attribute values, or null when the pod did not answer
     */
    public Map<String, Object> resolveArtifactAndGetAttributes(String artifact, Map<String, Boolean> attributes, String podId) {
        Pod localPod = topologyManager.getCurrentPod();
        boolean crumbs = localPod != null && localPod.isBreadcrumbsEnabled();
        WorkSpaceOneLaunchCheckVipaRequest request = new WorkSpaceOneLaunchCheckVipaRequest(crumbs, VipaRequest.Target.POD, podId,
                artifact, attributes);
        WorkSpaceOneLaunchCheckVipaReply reply = new WorkSpaceOneLaunchCheckVipaReply(crumbs);
        try {
            reply.addRequest(request);
        } catch (LdapAccessException | VipaException e) {
            logger.error("LMV: Unable to send artifact resolution to pod " + podId + ": " + e.getMessage());
            return null;
        }
        return new VipaClient().getAttributesFromArtifact(reply);
    }
}
