/*
 * Carries the reply to a launch request: connection details, a result map and optional license
 * data, moved to and from a message body map. On receipt, unpackVipaBody reads one reply's body.
 * It keeps launch details only when the status is OK and turns numeric fields into Integer.
 * processMessage then copies the fields of the single extracted reply onto this instance.
 * packVipaBody writes the same keys for sending, and getAggregationTimeout makes the wait for
 * replies follow the first request's own timeout.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;

import java.util.List;
import java.util.Map;

/**
 * Abstract reply for launch requests
 */
public class AbstractLaunchVipaReply extends VipaReply {
    private static final Logger logger = Logger.getLogger(AbstractLaunchVipaReply.class);

    /**
     * Body keys shared by packVipaBody and unpackVipaBody; both sides must use the same names or
     * fields arrive as null.
     */
    private final String launchInfoKey = "launchInfo";
    private final String resultKey = "result";
    private final String licenseDataIssuedKey = "licenseDataIssued";
    private final String agentRepliedOkKey = "agentRepliedOk";

    /**
     * Stays null when the reply status is not OK or the body has no launchInfo entry, so callers
     * must check for null.
     */
    private Map<String, Object> launchInfo;
    private Map<String, Object> result = null;
    private RdsLicenseInfo licenseInfo;

    public AbstractLaunchVipaReply(String messageType, boolean crumbTrailEnabled) {
        super(messageType, crumbTrailEnabled);
    }

    public AbstractLaunchVipaReply(String messageType) throws VipaException {
        super(messageType);
    }

    /**
     * The launchInfo and result keys are always written, even with null values; the two license
     * keys are written only when licenseInfo is set.
     */
    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        body.put(launchInfoKey, this.launchInfo);
        body.put(resultKey, result);

        if (licenseInfo != null) {
            body.put(licenseDataIssuedKey, licenseInfo.licenseDataIssued);
            body.put(agentRepliedOkKey, licenseInfo.agentRepliedOK);
        }

        return body;
    }

    /**
     * The base class fills replyStatus and statusMessage first, and the branches below depend on
     * them. The status check ignores case, so "ok" also counts as success.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void unpackVipaBody(Map<String, Object> argBody) {
        super.unpackVipaBody(argBody);

        if ("OK".equalsIgnoreCase(this.replyStatus)) {
            if (argBody.containsKey(launchInfoKey)) {
                this.launchInfo = (Map<String, Object>) argBody.get(launchInfoKey);
                // A launchInfo key that maps to null leaves launchInfo null; the guard keeps the
                // lookup from failing.
                Object portObj = this.launchInfo != null ? this.launchInfo.get("localPort") : null;

                if (portObj != null) {
                    // Any Number is rewritten in place as an Integer in the map taken from the
                    // body, so readers can rely on one type; for example 4172.0 becomes Integer
                    // 4172. Other types are logged and left unchanged.
                    if (portObj instanceof Number) {
                        this.launchInfo.put("localPort", Integer.valueOf(((Number) portObj).intValue()));
                    } else {
                    	logger.error("LMV: error parsing launch reply");
                    	
                    	if (logger.isDebugEnabled())
                        {
                    		logger.debug("LMV: error parsing launch reply: " + portObj.getClass().getName() + " is not a supported type for localPort");
                        }
                    }
                }

                // licenseInfo is created only when licenseDataIssued is present. Otherwise it
                // keeps its earlier value, which is null on a fresh reply.
                if (argBody.containsKey(licenseDataIssuedKey)) {
                    this.licenseInfo = new RdsLicenseInfo();
                    this.licenseInfo.licenseDataIssued = (String) argBody.get(licenseDataIssuedKey);

                    // A missing agentRepliedOk entry is read as false rather than left unset.
                    if (argBody.containsKey(agentRepliedOkKey)) {
                        this.licenseInfo.agentRepliedOK = (Boolean) argBody.get(agentRepliedOkKey);
                    } else {
                        this.licenseInfo.agentRepliedOK = false;
                    }
                }
            } else {
            	logger.debug("LMV: launch reply doesn't contain any launch information");
                this.launchInfo = null;
            }
        } else {
        	
        	if (logger.isDebugEnabled())
            {
                logger.debug("LMV: launch request failed: " + this.statusMessage);
            }
        	
            this.launchInfo = null;
        }

        // Unlike launchInfo, result is read whatever the reply status, so a failed reply can still
        // carry a result map.
        if (argBody.containsKey(resultKey)) {
            this.result = (Map<String, Object>) argBody.get(resultKey);

            Object successObj = this.result != null ? this.result.get("success") : null;

            // The success entry gets the same Integer rewrite as localPort; for example Long 1
            // becomes Integer 1.
            if (successObj != null) {
                if (successObj instanceof Number) {
                    this.result.put("success", Integer.valueOf(((Number)successObj).intValue()));
                } else {
                	logger.error("LMV: error parsing launch reply");
                	
                	if (logger.isDebugEnabled())
                    {
                		logger.debug("LMV: error parsing launch reply: " + successObj.getClass().getName() + " is not a supported number type");
                    }
                }
            }
        }
    }

    /**
     * @return Launch connection information (may be null...)
     */
    public Map<String, Object> getLaunchInfo() {
        return launchInfo;
    }

    public void setLaunchInfo(Map<String, Object> launchInfo) {
        this.launchInfo = launchInfo;
    }

    public RdsLicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(RdsLicenseInfo licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    /**
     * @return Result - possibly null...
     */
    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    /**
     * Merges the remote answer into this reply. launchInfo is cleared first, so it is null unless
     * exactly one launch reply arrives. result and licenseInfo are only overwritten in that case
     * and otherwise keep their earlier values.
     */
    @Override
    public VipaReply processMessage() throws VipaException {
        launchInfo = null;

        List<VipaReply> replies = extractReplies();

        // No replies or more than one is only logged, not thrown, and the method still returns
        // this with launchInfo null.
        if (replies.size() == 0) {
            logger.debug("LMV: No response received for launch");
        } else {
            if (replies.size() > 1) {
                logger.error("LMV: Unexpected number of launch reply messages");
            } else {
                VipaReply vipaReply = replies.get(0);

                // Status and message are copied along with the data so callers see the remote
                // outcome on this object.
                if (vipaReply instanceof AbstractLaunchVipaReply) {
                    AbstractLaunchVipaReply launchReply = (AbstractLaunchVipaReply) vipaReply;
                    launchInfo = launchReply.getLaunchInfo();
                    result = launchReply.getResult();
                    licenseInfo = launchReply.getLicenseInfo();
                    replyStatus = launchReply.getReplyStatus();
                    statusMessage = launchReply.getStatusMessage();
                } else if (vipaReply instanceof GeneralErrorVipaReply) {
                    GeneralErrorVipaReply generalErrorReply = (GeneralErrorVipaReply) vipaReply;
                    logger.error("LMV: Error response for request: " + generalErrorReply.getFaultMessage());
                } else {
                    // Any other reply type is treated as a protocol error and thrown to the
                    // caller.
                    throw new VipaException("LMV: Invalid reply type:" + vipaReply.getMessageType());
                }
            }
        }

        return this;
    }

    /**
     * Only the first request's timeout counts; with no requests the base class default is used.
     */
    @Override
    public long getAggregationTimeout() {
        List<VipaRequest> requests = getRequests();

        if (requests.isEmpty()) {
            logger.debug("LMV: No requests when aggregation timeout requested.");
            return super.getAggregationTimeout();
        }

        VipaRequest request = requests.get(0);
        // A fixed one-second margin over the request timeout gives the remote side time to answer;
        // for example a 30000 ms request timeout gives 31000 ms.
        final long DEFAULT_TIMEOUT_BUFFER_MILLIS = 1000;

        return request.getRequestTimeout() + DEFAULT_TIMEOUT_BUFFER_MILLIS;
    }

    @Override
    public String toString() {
        return "status=" + this.replyStatus + ", statusMsg=" + this.statusMessage;
    }
}
