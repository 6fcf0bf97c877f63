package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.linkedmode.vipa.Breadcrumbs;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Class to process the lock session request message.
 *
 */
public class LockSessionVipaRequest extends VipaRequest {
    /** Class logger. */
    private static final Logger logger = Logger.getLogger(LockSessionVipaRequest.class);
    
    /** Message type. */
    public static final String MESSAGE_TYPE = "lockSession";
    
    /** The key for connectionId. */
    private final String connectionIdKey = "connectionId";
    
    /** The connectionId. */
    private String connectionId;
    
    /**
     * Constructor.
     * @param connectionId  the connection id
     * @param breadcrumbTrail  block to set true or false
     * @param target  The (non-null) target of this request dictating where it must be routed to, along with the targetId.
     * @param targetId  The targetId of the endpoint to receive the request, or null if no endpoint id is required.
     * 
     */
    public LockSessionVipaRequest(final String connectionId, final boolean breadcrumbTrail,
            final Target target, final String targetId) {
        super(MESSAGE_TYPE, breadcrumbTrail, target, targetId);
        this.connectionId = connectionId;
    }
    
    /**
     * Constructor used by reflection.
     *
     * @throws VipaException for any exception processing request.
     */
    public LockSessionVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> vipaBody = super.packVipaBody();
        vipaBody.put(this.connectionIdKey, this.connectionId);
        return vipaBody;
    }

    @Override
    protected void unpackVipaBody(final Map<String, Object> vipaBody) throws VipaException {
        super.unpackVipaBody(vipaBody);
        this.connectionId = (String) vipaBody.get(this.connectionIdKey);
    }

    @Override
    public VipaReply processMessage(final IVipaServer vserver) {
        if (logger.isDebugEnabled()) {
            logger.debug("LMV: Processing lock session request");
        }
        LockSessionVipaReply reply = new LockSessionVipaReply(isBreadcrumbTrail());
        Breadcrumbs breadcrumbs = reply.getCrumbs();
        // isEmpty rather than isBlank is used here, so a whitespace-only connectionId passes this
        // check and reaches lockSession.
        if (StringUtils.isEmpty(this.connectionId)) {
            String msg = "connectionId missing";
            breadcrumbs.add(msg);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: " + msg + ". Unable to process lock session request.");
            }
            return reply.markAsFailed(msg);
        }
        
        try {
            // This request extends VipaRequest rather than VipaAuthenticatedRequest, so it uses
            // the server's trusted request instead of one built for a user.
            VipaHttpServletRequest req = vserver.getTrustedRequest();
            // A false result is treated as "session not found". Every message goes through
            // Redact.renderID, so the raw connection id never reaches breadcrumbs or the debug
            // log.
            if (vserver.getServerUtils().lockSession(req, this.connectionId, reply)) {
                String msg = "Successfully locked session with connection ID " + Redact.renderID(this.connectionId);
                breadcrumbs.add(msg);
                if (logger.isDebugEnabled()) {
                    logger.debug("LMV: " + msg);
                }
                reply.setReplyStatus("OK");
            } else {
                String msg = "Unable to lock session with connection ID " + Redact.renderID(this.connectionId) + ". Session not found";
                breadcrumbs.add(msg);
                if (logger.isDebugEnabled()) {
                    logger.debug("LMV: " + msg);
                }
                // The return value is not needed here because the same reply object is returned
                // just below.
                reply.markAsFailed(msg);
            }
          return reply;
        } catch (Exception e) {
            // The breadcrumb gets the "Failed to lockSession" prefix, while the reply status
            // message carries only the exception message.
            String msg = "Failed to lockSession: " + e.getMessage();
            breadcrumbs.add(msg);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: " + msg, e);
            }
            return reply.markAsFailed(e.getMessage());
        }
    }

    @Override
    public String toString() {
      // The connection id is redacted here as well, because toString output may end up in logs.
      return "LockSessionVipaRequest [connectionId=" + Redact.renderID(this.connectionId) + "]";
    }
}
