/*
 * Carries how many sessions a disconnect request closed. unpackVipaBody reads one remote count
 * from a body and uses 0 for a failed or missing count. processMessage adds up the counts from all
 * extracted replies onto this instance and then marks the combined reply OK. packVipaBody writes
 * the count back under the same key.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

public class DisconnectSessionVipaReply extends VipaReply {
    private static final Logger logger = Logger.getLogger(DisconnectSessionVipaReply.class);

    public static final String MESSAGE_TYPE = "disconnectSessionReply";

    /**
     * The key must match on both sides; a body without it is read as a count of 0.
     */
    private final String disconnectedSessionsCountKey = "disconnectedSessionsCounts";

    /**
     * Starts at 0 because processMessage adds each remote count to the current value.
     */
    private Integer disconnectedSessionsCount = new Integer(0);

    public DisconnectSessionVipaReply(boolean crumbTrailEnabled) {
        super(MESSAGE_TYPE, crumbTrailEnabled);
    }

    public DisconnectSessionVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        body.put(disconnectedSessionsCountKey, disconnectedSessionsCount);
        return body;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void unpackVipaBody(Map<String, Object> argBody) {
        super.unpackVipaBody(argBody);

        // Any non-OK status, in any letter case, sets the count to 0, so a failed remote never
        // adds sessions to the total.
        if ("OK".equalsIgnoreCase(this.replyStatus)) {
            // Any Number type is accepted and cut down with intValue, so a count sent as 3.0 is
            // read as 3.
            Number sessionCount = (Number) argBody.get(disconnectedSessionsCountKey);

            if (null == sessionCount) {
            	logger.error("LMV: disconnectSessionReply doesn't contain any count information");
                this.disconnectedSessionsCount = 0;
            } else {
                this.disconnectedSessionsCount = sessionCount.intValue();
            }
        } else {
        	logger.error("LMV: disconnectSessionReply message request failed: " + this.statusMessage);

            this.disconnectedSessionsCount = 0;
        }
    }

    /**
     * Adds the counts of all disconnect replies; for example counts of 2 and 3 from two remotes
     * give 5. Error replies and unknown reply types are only logged, not thrown.
     */
    @Override
    public VipaReply processMessage() {
        if (crumbs.isEnabled()) {
            crumbs.add("Received disconnectSessionReply for all " + getRequests().size() + " remote requests");
        }

        List<VipaReply> replies = extractReplies();

        for (VipaReply vipaReply : replies) {
            if (vipaReply instanceof DisconnectSessionVipaReply) {
                DisconnectSessionVipaReply disconnectSessionReply = (DisconnectSessionVipaReply) vipaReply;
                disconnectedSessionsCount += disconnectSessionReply.getDisconnectedSessionsCount();
            } else if (vipaReply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply generalErrorReply = (GeneralErrorVipaReply) vipaReply;
                logger.error("LMV: Error response for request: " + generalErrorReply.getFaultMessage());
            } else {
                logger.error("LMV: Invalid reply type:" + vipaReply.getMessageType());
            }
        }
        
        // The combined status is set to OK even if some or all remotes failed; the count is the
        // only sign of how much was disconnected.
        setReplyStatus("OK");

        if (crumbs.isEnabled()) {
            int disconCount = getDisconnectedSessionsCount();

            if (disconCount > 0) {
                crumbs.add("Disconnected " + disconCount + " sessions");
            } else {
                crumbs.add("No sessions found");
            }
        }

        return this;
    }

    @Override
    public String toString() {
        return "DisconnectSessionVipaReply [status=" + replyStatus + ", disconnectedSessionsCount="
                + disconnectedSessionsCount + ", statusMsg=" + this.statusMessage + "]";
    }

    public Integer getDisconnectedSessionsCount() {
        return disconnectedSessionsCount;
    }

    public void setDisconnectedSessionsCount(Integer argDisconnectedSessionsCount) {
        this.disconnectedSessionsCount = argDisconnectedSessionsCount;
    }
}
