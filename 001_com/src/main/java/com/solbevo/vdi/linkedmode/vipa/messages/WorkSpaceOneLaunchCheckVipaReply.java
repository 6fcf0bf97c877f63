/*
 * Reply carrying the map of attribute values for a launch check. When received, its body yields
 * that map only if the status is OK. On the aggregating side, processMessage copies the map from
 * the first matching sub-reply, so callers read the outcome through getWSOneCheckResult rather
 * than the return value.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

public class WorkSpaceOneLaunchCheckVipaReply extends VipaReply {
    private Map<String, Object> wsOneCheckResult;

    public final static String MESSAGE_TYPE = "workSpaceOneLaunchCheckReply";
    private static final Logger logger = Logger.getLogger(WorkSpaceOneLaunchCheckVipaReply.class);

    public WorkSpaceOneLaunchCheckVipaReply() {
        super(MESSAGE_TYPE);
    }

    public WorkSpaceOneLaunchCheckVipaReply(boolean useCrumbs) {
        super(MESSAGE_TYPE, useCrumbs);
    }

    public Map<String, Object> getWSOneCheckResult() {
        return wsOneCheckResult;
    }

    public void setWSOneCheckResult(Map<String, Object> wsOneCheckResult) {
        this.wsOneCheckResult = wsOneCheckResult;
    }

    @Override
    public VipaReply processMessage() throws VipaException {
        // The first reply of this type wins and stops the scan; error replies and other types are
        // only logged, and scanning continues.
        for (VipaReply reply : extractReplies()) {
            if (reply instanceof WorkSpaceOneLaunchCheckVipaReply) {
                this.wsOneCheckResult = ((WorkSpaceOneLaunchCheckVipaReply) reply).getWSOneCheckResult();
                break;
            } else if (reply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply errorReply = (GeneralErrorVipaReply) reply;
                logger.error("LMV: Error response for request: {}", errorReply.getFaultMessage());
            } else {
                logger.error("LMV: Invalid reply type:" + reply.getMessageType());
            }
        }
        return null;
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> bodyMap = super.packVipaBody();
        // The key "wSOneCheckResult" must match the one read in unpackVipaBody.
        bodyMap.put("wSOneCheckResult", wsOneCheckResult);
        return bodyMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(Map<String, Object> map) {
        super.unpackVipaBody(map);

        // The status is compared case-insensitively; a FAIL or missing status leaves the result
        // map null.
        if (OK.equalsIgnoreCase(this.replyStatus)) {
            if (map.containsKey("wSOneCheckResult")) {
                this.wsOneCheckResult = (Map<String, Object>) map.get("wSOneCheckResult");
            } else {
                logger.error("LMV: WS1LaunchCheckVipaReply doesn't contain any check result");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: WS1LaunchCheckVipaReply message request failed: " + this.statusMessage);
            }
        }
    }
}
