/*
 * Carries the outcome of a helpdesk operation: a reply status, a status message and an
 * operation-result map. When sending, packVipaBody adds the result map to the body only if one is
 * set. When receiving, unpackVipaBody reads it back only for an OK status. processMessage takes
 * the single wrapped reply from extractReplies and copies its status, message and result onto this
 * object, or turns a general error reply into FAIL. Every path returns this same instance.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * VIPA reply message for helpdesk operation.
 */
public class HelpdeskOperationVipaReply extends VipaReply {

    private static final Logger logger = Logger.getLogger(HelpdeskOperationVipaReply.class);

    /** The VIPA message type for helpdesk operation reply. */
    public static final String MESSAGE_TYPE = "helpdeskOperationReply";

    /**
     * Null until setResult is called or an OK reply is unpacked; a null map is left out of the
     * packed body.
     */
    private Map<String, Object> operationResult;

    public HelpdeskOperationVipaReply(boolean wantBreadcrumb) {
        super(MESSAGE_TYPE, wantBreadcrumb);
    }

    public HelpdeskOperationVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    public VipaReply processMessage() {
        List<VipaReply> replies = this.extractReplies();
        VipaReply unpacked;
        // Exactly one wrapped reply is expected; zero or two or more mark this reply FAIL with an
        // explanatory message and return before any type check.
        if (replies.size() == 1) {
            unpacked = replies.get(0);
        } else {
            logger.error("LMV: Unexpected number of HelpdeskOperation reply messages");
            this.setReplyStatus("FAIL");
            this.setStatusMessage("Unexpected number of replies to HelpdeskOperation reply message");
            return this;
        }
        // A matching reply passes its status, message and result through unchanged, after adding a
        // breadcrumb when the trail is enabled; "ok" in any case counts as success.
        if (unpacked instanceof HelpdeskOperationVipaReply) {
            HelpdeskOperationVipaReply reply = (HelpdeskOperationVipaReply) unpacked;
            if (crumbs.isEnabled()) {
                if ("OK".equalsIgnoreCase(reply.getReplyStatus())) {
                    crumbs.add("HelpDeskOperation request sent successfully");
                } else {
                    crumbs.add("HelpdeskOperation request failed: " + reply.getStatusMessage());
                }
            }
            this.setReplyStatus(reply.getReplyStatus());
            this.setStatusMessage(reply.getStatusMessage());
            this.setResult(reply.getResult());
        } else if (unpacked instanceof GeneralErrorVipaReply) {
            GeneralErrorVipaReply err = (GeneralErrorVipaReply) unpacked;
            logger.error("LMV: Error response for request: " + err.getFaultMessage());
            this.setReplyStatus("FAIL");
            this.setStatusMessage(err.getFaultMessage());
        } else {
            logger.error("LMV: Invalid reply type:" + unpacked.getMessageType());
        }
        return this;
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        if (operationResult != null) {
            body.put("operationResult", operationResult);
        }
        return body;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> body) {
        super.unpackVipaBody(body);

        // The result map is read only when the status is OK, ignoring case; for any other status
        // the field is left untouched and the status message is logged.
        if ("OK".equalsIgnoreCase(replyStatus)) {
            operationResult = (Map<String, Object>) (body.get("operationResult"));
        } else {
            logger.error("LMV: HelpdeskOperation request failed: " + statusMessage);
        }
    }

    @Override
    public String toString() {
        return "HelpdeskOperation [status=" + replyStatus + ", statusMsg=" + statusMessage + "result=" + operationResult
                + "]";
    }

    public void setResult(Map<String, Object> result) {
        operationResult = result;
    }

    public Map<String, Object> getResult() {
        return operationResult;
    }
}
