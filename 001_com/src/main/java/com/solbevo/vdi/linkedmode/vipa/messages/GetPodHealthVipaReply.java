/*
 * Collects health data from remote pods, one reply per pod. Each remote fills a reply with its
 * endpoint states, local time and related settings; packVipaBody sends it and unpackVipaBody reads
 * it back. On the requesting side processMessage turns each extracted pod reply into a
 * PodHealthInfo. It uses request telemetry to estimate round trip time and clock offset, and
 * stores the result in the health map keyed by pod id.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.lmv.natter.natter.Telemetry;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for GetPodHealthVipaRequest replies from VIPA RPC calls.
 *
 */
public class GetPodHealthVipaReply extends VipaReply {
    private static final Logger logger = Logger.getLogger(GetPodHealthVipaReply.class);

    public static final String MESSAGE_TYPE = "getPodHealthReply";

    /**
     * These fields describe one remote pod as read from its body. The health map further down
     * holds the combined per-pod view built by processMessage.
     */
    public String podId;
    private Map<String, EndpointState> endpointHealth = null;
    private long localTime = 0;
    private String endpointId = null;
    private String globalSchemaMasterEndPoint = null;
    private Map<String, Integer> partitionMigrationData = null;
    private boolean globalSslConfigEnabled = false;
    /**
     * Tells whether the remote sent a Boolean for globalSslConfigEnabled at all, so a missing
     * value can be told apart from false. It has no setter and is set only in unpackVipaBody.
     */
    private boolean globalSslConfigEnabledReported = false;

    public String getGlobalSchemaMasterEndPoint() {
        return globalSchemaMasterEndPoint;
    }

    public void setGlobalSchemaMasterEndPoint(String globalSchemaMasterEndPoint) {
        this.globalSchemaMasterEndPoint = globalSchemaMasterEndPoint;
    }

    public Map<String, Integer> getPartitionMigrationData() {
        return partitionMigrationData;
    }

    public void setPartitionMigrationData(Map<String, Integer> partitionMigrationData) {
        this.partitionMigrationData = partitionMigrationData;
    }

    public boolean isGlobalSslConfigEnabled() {
        return globalSslConfigEnabled;
    }

    public void setGlobalSslConfigEnabled(boolean globalSslConfigEnabled) {
        this.globalSslConfigEnabled = globalSslConfigEnabled;
    }

    public boolean isGlobalSslConfigEnabledReported() {
        return globalSslConfigEnabledReported;
    }

    /**
     * Summary of one pod built by processMessage. Each map starts empty, but the setters can
     * replace it with null, as unpackVipaBody leaves partitionMigrationData null when absent.
     */
    public static final class PodHealthInfo {
        private Map<String, EndpointState> endpointHealth = new HashMap<String, EndpointState>();
        private long timeDiff = 0;
        private String endpointId = null;
        private long roundTripTime = 0;
        private String globalSchemaMasterEndPoint = null;
        private Map<String, Integer> partitionMigrationData = new HashMap<>();
        private boolean globalSslConfigEnabled = false;
        private boolean globalSslConfigEnabledReported = false;

        public String getGlobalSchemaMasterEndPoint() {
            return globalSchemaMasterEndPoint;
        }

        public void setGlobalSchemaMasterEndPoint(String globalSchemaMasterEndPoint) {
            this.globalSchemaMasterEndPoint = globalSchemaMasterEndPoint;
        }

        public boolean isGlobalSslConfigEnabled() {
            return globalSslConfigEnabled;
        }

        public void setGlobalSslConfigEnabled(boolean globalSslConfigEnabled) {
            this.globalSslConfigEnabled = globalSslConfigEnabled;
        }

        public boolean isGlobalSslConfigEnabledReported() {
            return globalSslConfigEnabledReported;
        }

        public void setGlobalSslConfigEnabledReported(boolean globalSslConfigEnabledReported) {
            this.globalSslConfigEnabledReported = globalSslConfigEnabledReported;
        }

        public Map<String, Integer> getPartitionMigrationData() {
            return partitionMigrationData;
        }

        public void setPartitionMigrationData(Map<String, Integer> partitionMigrationData) {
            this.partitionMigrationData = partitionMigrationData;
        }

        /**
         * Returns 0 when there is no data, no entry for the id, or a value that is not a number.
         */
        public int getPartitionMigrationCount(String gsmId) {
            if (null == partitionMigrationData) {
                return 0;
            }

            // The map was filled through an unchecked cast, so its values may not really be
            // Integer. Reading through a wildcard map gets them as plain Objects and avoids a
            // ClassCastException; for example a Long 3 gives 3.
            Object pmc = ((Map<?, ?>) partitionMigrationData).get(gsmId);
            return pmc instanceof Number ? ((Number) pmc).intValue() : 0;
        }

        public Map<String, EndpointState> getEndpointHealth() {
            return endpointHealth;
        }
        public void setEndpointHealth(Map<String, EndpointState> endpointHealth) {
            this.endpointHealth = endpointHealth;
        }
        public long getTimeDiff() {
            return timeDiff;
        }
        public void setTimeDiff(long timeDiff) {
            this.timeDiff = timeDiff;
        }
        public String getEndpointId() {
            return endpointId;
        }
        public void setEndpointId(String endpointId) {
            this.endpointId = endpointId;
        }
        public long getRoundTripTime() {
            return roundTripTime;
        }
        public void setRoundTripTime(long roundTripTime) {
            this.roundTripTime = roundTripTime;
        }
    }


    /**
     * Keyed by pod id, so a later reply for the same pod replaces an earlier one.
     */
    private final Map<String, PodHealthInfo> health = new HashMap<>();

    public GetPodHealthVipaReply() {
        super(MESSAGE_TYPE);
    }

    public GetPodHealthVipaReply(boolean crumbTrailEnabled) {
        super(MESSAGE_TYPE, crumbTrailEnabled);
    }

    public Map<String, PodHealthInfo> getHealth() {
        return health;
    }

    /**
     * A null map is ignored; duplicate pod ids are overwritten by the incoming entries.
     */
    public void addHealth(Map<String, PodHealthInfo> health) {
        if (null != health) {
            this.health.putAll(health);
        }
    }

    /**
     * A null pod id or null info is ignored, so replies without a podId never appear in the health
     * map.
     */
    public void addHealth(String podId, PodHealthInfo health) {
        if (null != podId && null != health) {
            this.health.put(podId, health);
        }
    }

    public Map<String, EndpointState> getEndpointHealth() {
        return endpointHealth;
    }

    public void setEndpointHealth(Map<String, EndpointState> eh) {
        endpointHealth = eh;
    }

    public long getLocalTime() {
        return localTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String newEpid) {
        this.endpointId = newEpid;
    }

    /**
     * globalSslConfigEnabledReported is not sent; the receiver works it out from whether a Boolean
     * arrives under globalSslConfigEnabled.
     */
    @Override
	protected Map<String, Object> packVipaBody() {
		Map<String, Object> body = super.packVipaBody();
        body.put("podId", podId);
        body.put("endpointId", endpointId);
        body.put("health", endpointHealth);
        body.put("localTime", localTime);
        body.put("globalSchemaMasterEndPoint", globalSchemaMasterEndPoint);
        body.put("partitionMigrationData", partitionMigrationData);
        body.put("globalSslConfigEnabled", globalSslConfigEnabled);
        return body;
	}

    /**
     * Tells the base class not to report timeouts for pod health requests.
     */
    @Override
    protected boolean reportTimeouts() {
        return false;
    }

	/**
	 * Turns each pod reply into a PodHealthInfo and adds it to the health map.
	 */
	@Override
    public VipaReply processMessage() throws VipaException {
        List<VipaReply> replies = extractReplies();
        for (VipaReply vipaReply : replies)	{
            if (vipaReply instanceof GetPodHealthVipaReply) {
                final GetPodHealthVipaReply getPodHealthReply = (GetPodHealthVipaReply) vipaReply;
                final PodHealthInfo healthInfo = new PodHealthInfo();

                // Only the first Completed sub-request is used. If there is none, or no telemetry
                // at all, round trip time and time difference stay 0.
                Telemetry.NatterRequestTelemetry nrt = getPodHealthReply.getRequest().getNatterRequest().getTelemetry();
                long rtt = 0, timeDiff = 0;
                if (null != nrt) {
                    for (Telemetry.SubRequestTelemetry t : nrt.getSubRequestTelemetries()) {
                        if (t.getOutcome()==Telemetry.SubRequestTelemetry.Outcome.Completed) {
                            // Round trip time is total time minus connection, send and server
                            // processing time, kept at 0 or more; for example 120 - (10 + 5 + 25)
                            // gives 80.
                            rtt = Math.max(0, t.getTotalInterval()
                                    - (t.getConnectionInterval() + t.getSendInterval() + t.getServerProcessingInterval()));
                            // Clock offset is the local completion time minus the remote's
                            // reported time minus half the round trip; with completion 1000500,
                            // remote time 1000000 and rtt 80 this gives 500 - 40 = 460.
                            timeDiff = t.getCompletedTime()
                                    - getPodHealthReply.getLocalTime() - rtt / 2;
                            break;
                        }
                    }
                } else {
                    logger.debug("LMV: No telemetry received for target "
                            + getPodHealthReply.getRequest().getTarget().toString() + ":"
                            + getPodHealthReply.getRequest().getTargetId());
                }

                healthInfo.setEndpointId(getPodHealthReply.getEndpointId());
                healthInfo.setEndpointHealth(getPodHealthReply.getEndpointHealth());
                healthInfo.setRoundTripTime(rtt);
                healthInfo.setTimeDiff(timeDiff);
                healthInfo.setGlobalSchemaMasterEndPoint(getPodHealthReply.getGlobalSchemaMasterEndPoint());
                healthInfo.setPartitionMigrationData(getPodHealthReply.getPartitionMigrationData());
                healthInfo.setGlobalSslConfigEnabled(getPodHealthReply.isGlobalSslConfigEnabled());
                healthInfo.setGlobalSslConfigEnabledReported(getPodHealthReply.isGlobalSslConfigEnabledReported());
                addHealth(getPodHealthReply.getPodId(), healthInfo);
            } else if (vipaReply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply generalErrorReply = (GeneralErrorVipaReply) vipaReply;
                logger.error("LMV: Error response for request: " + generalErrorReply.getFaultMessage());
                if (crumbs.isEnabled()) {
                    crumbs.add("Received error response when processing getPodHealth message: " + generalErrorReply.getFaultMessage());
                }
            } else {
                if (crumbs.isEnabled()) {
                    crumbs.add("Invalid reply type when processing getPodHealth message: " + vipaReply.getMessageType());
                }

                logger.error("LMV: Invalid reply type:" + vipaReply.getMessageType());
                throw new VipaException("LMV: Invalid reply type:" + vipaReply.getMessageType());
            }
        }

        return this;
    }

    public String getPodId() {
        return podId;
    }

    public void setPodId(String podId) {
        this.podId = podId;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [status=" + replyStatus + ", statusMsg=" + statusMessage
                + ", podId=" + podId + "]";
    }

	@Override
	protected void unpackVipaBody(Map<String, Object> argBody)
	{
		super.unpackVipaBody(argBody);


        // A failed reply returns early, so every field below keeps its default, such as null ids
        // and localTime 0.
        if (!"OK".equalsIgnoreCase(this.replyStatus))
        {
            logger.error("LMV: getPodHealth message request failed: " + this.statusMessage);
            return;
        }
        

        // Type checks mean a value of the wrong type becomes null instead of throwing.
        final Object eid = argBody.get("endpointId");
        this.endpointId = (eid instanceof String) ? (String) eid : null;

        final Object pid = argBody.get("podId");
        this.podId = (pid instanceof String) ? (String) pid : null;
        
       
	
    	this.endpointHealth = parseEndpointHealth(
    			argBody.get("health"));

        final Object localtime = argBody.get("localTime");
        // Any Number type is accepted for localTime; anything else gives 0, which then enters the
        // clock offset in processMessage.
        this.localTime = localtime instanceof Number ? ((Number) localtime).longValue() : 0;
        
        this.globalSchemaMasterEndPoint = (String) argBody.get ("globalSchemaMasterEndPoint");
        final Object pmd = argBody.get("partitionMigrationData");
        // Any Map is accepted without checking its entry types; getPartitionMigrationCount copes
        // with that when reading counts.
        this.partitionMigrationData = (pmd instanceof Map) ? (Map<String, Integer>) pmd : null;
        
        final Object globalSslConfigEnabled = argBody.get("globalSslConfigEnabled");
        // reported is true whenever a Boolean arrives, even false; enabled is true only for a
        // Boolean true.
        this.globalSslConfigEnabledReported = globalSslConfigEnabled instanceof Boolean;
        this.globalSslConfigEnabled = (globalSslConfigEnabled instanceof Boolean) && (Boolean) globalSslConfigEnabled;
	}

	/**
	 * Always returns a map, empty when the body value is not a map, so callers never get null from
	 * here.
	 */
	private Map<String, EndpointState> parseEndpointHealth(Object healthobj)
	{
		Map<String, EndpointState> h = new HashMap<>(); 
		Map<String, String> eps = ((healthobj instanceof Map) ? 
				(Map<String, String>) healthobj : null);
    	if (null != eps)
    	{
    		for (String ep : eps.keySet())
    		{
    			String es = eps.get(ep);
    			// Names that are null or not a known constant become UNCHECKED, so each endpoint
    			// still gets an entry.
    			EndpointState ps = EndpointState.UNCHECKED;
    			try
				{
    				ps = EndpointState.valueOf(es);
				}
    			catch (Exception e)
				{
    				if (logger.isDebugEnabled())
    				{
    					logger.debug("LMV: Invalid EndpointState: " + es);
    				}
				}
    			
    			h.put(ep, ps);
    		}
    	}
		
		return h;
	}
}
