package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * VIPA request for a helpdesk operation to be done on a session.
 */
public class HelpdeskOperationVipaRequest extends VipaRequest {

    private static final Logger logger = Logger.getLogger(HelpdeskOperationVipaRequest.class);

    /** The VIPA message type for helpdesk operation. */
    public static final String MESSAGE_TYPE = "helpdeskOperation";

    /*
     * HelpdeskOperation VIPA message fields.
     */
    private final String sessionIdKey = "sessionId";
    /**
     * Key names are the contract between packVipaBody and unpackVipaBody; renaming one on a single
     * side drops that field.
     */
    private final String userSidKey = "userSid";
    private final String opcodeKey = "opcode";
    private final String parametersKey = "parameters";
    private final String timeoutKey = "timeout";
    /**
     * Session Id
     */
    private String sessionId;
    /**
     * User sid
     */
    private String userSid;
    /**
     * Operation code
     */
    private HelpdeskOperationCode operationCode;
    /**
     * Parameters for the respective operation codes
     */
    private HashMap<String, Object> parameters;
    /**
     * The timeout for the operation
     */
    private int timeout = 0;

    /**
     * Create a helpdesk operation VIPA request.
     *
     * @param sessionId the session Id
     * @param userSid the user sid
     * @param opcode the HelpdeskOperationCode object.
     * @param opParameters the parameters for respective operation Codes
     * @param timeout the timeout for the operation
     * @param wantBreadcrumbs whether breadcrumbs should be requested
     * @param target the target for the request
     * @param targetId the targetId for the request
     */
    public HelpdeskOperationVipaRequest(String sessionId, String userSid, HelpdeskOperationCode opcode, HashMap<String, Object> opParameters, int timeout,
            boolean wantBreadcrumbs, Target target, String targetId) {
        super(MESSAGE_TYPE, wantBreadcrumbs, target, targetId);
        this.sessionId = sessionId;
        this.userSid = userSid;
        this.operationCode = opcode;
        this.parameters = opParameters;
        this.timeout = timeout;
    }

    public HelpdeskOperationVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> body = super.packVipaBody();
        body.put(sessionIdKey, sessionId);
        // The opcode travels as its string form and is restored with
        // HelpdeskOperationCode.fromString, so it must be non-null when packing.
        body.put(opcodeKey, operationCode.toString());
        body.put(parametersKey, parameters);
        // Timeout is packed as an int; the receiver parses it back from its text form.
        body.put(timeoutKey, timeout);
        body.put(userSidKey, userSid);
        return body;

    }

    @Override
    protected void unpackVipaBody(Map<String, Object> inMap) throws VipaException {
        super.unpackVipaBody(inMap);
        sessionId = (String) inMap.get(sessionIdKey);
        try {
            // An opcode that fromString rejects with UnsupportedOperationException becomes a
            // VipaException, so the message is refused before processing.
            operationCode = HelpdeskOperationCode.fromString((String) inMap.get(opcodeKey));
            parameters = (HashMap<String, Object>) inMap.get(parametersKey);
            // Parsing via toString accepts a number or a numeric string, e.g. 30 or "30"; text
            // such as "30.0" raises NumberFormatException and is rejected as a VipaException.
            timeout = Integer.parseInt(inMap.get(timeoutKey).toString());
        } catch (UnsupportedOperationException e) {
            logger.error("LMV: Invalid operation code for HelpdeskOperation", e);
            throw new VipaException("Invalid operation code for HelpdeskOperation");
        } catch (NumberFormatException e) {
            logger.error("LMV: Invalid timeout value for HelpdeskOperation", e);
            throw new VipaException("Invalid timeout value for HelpdeskOperation");
        }
    }

    @Override
    public VipaReply processMessage(IVipaServer server) {
        // Owner of the VipaRequest should set the destination for the reply
        HelpdeskOperationVipaReply reply = new HelpdeskOperationVipaReply(this.isBreadcrumbTrail());
        // Basic checks
        if (StringUtils.isEmpty(sessionId)) {
            // An empty sessionId fails the reply before the server is touched; a null opcode is
            // treated the same way below.
            return reply.markAsFailed("sessionId missing");
        }
        if (operationCode == null) {
            return reply.markAsFailed("opcode missing");
        }
        try {
            VipaHttpServletRequest request = server.getTrustedRequest();
            // The operation runs under the server's trusted request, not one built from userSid.
            Map<String, Object> result = server.getServerUtils().helpdeskOperation(request, sessionId, operationCode, parameters, timeout, reply);
            // A null result from helpdeskOperation counts as failure even though no exception was
            // thrown.
            if (result != null) {
                reply.setReplyStatus("OK");
                reply.setResult(result);
            } else {
                String errorMessage = "The helpdeskOperation result is null for session " + sessionId;
                reply.markAsFailed(VipaReplyStatus.FAIL, errorMessage);
            }
            return reply;
        } catch (NoSuchSessionException nsse) {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Unable to locate session, session Id:" + sessionId);
            }
            // Only a missing session maps to NO_SESSION; every other exception below becomes FAIL
            // carrying the exception's message, which may be null.
            return reply.markAsFailed(VipaReplyStatus.NO_SESSION, "Unable to locate session");
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Failed to do helpdeskOperation for session " + sessionId);
            }
            return reply.markAsFailed(VipaReplyStatus.FAIL, e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "helpdeskOperation [sessionId=" + sessionId + ",userSid=" + userSid + ",opcode=" + operationCode.toString() + "parameters=[" + parameters
                + "],timeout=" + timeout + "]";
    }
}
