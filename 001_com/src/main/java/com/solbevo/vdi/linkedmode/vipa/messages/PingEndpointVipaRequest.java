package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

/**
 * This class creates a pingEndpoint request message and handles the response.
 */
public class PingEndpointVipaRequest extends VipaRequest {

    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(PingEndpointVipaRequest.class);

    /** Message type. */
    public static final String MESSAGE_TYPE = "pingEndpoint";

    /**
     * Constructor.
     * 
     * @param breadcrumbTrail true if we want to enable message breadcrumbs, false
     *                        otherwise.
     * @param target          The (non-null) target of this request dictating where
     *                        it must be routed to.
     * @param targetId        The targetId of the endpoint to receive this request,
     *                        or null if no endpoint id is required
     * 
     */
    public PingEndpointVipaRequest(final boolean breadcrumbTrail, final Target target, final String targetId) {
        super(MESSAGE_TYPE, breadcrumbTrail, target, targetId);
    }

    /**
     * Constructor used by reflection.
     */
    public PingEndpointVipaRequest() {
        super(MESSAGE_TYPE);
    }

    /**
     * Used to process the individual endpoints requests.
     * Tries to put the endpointId and time in the reply.
     * 
     * @param vServer the server processing the request
     * @return Vipa reply
     */
    @Override
    public VipaReply processMessage(final IVipaServer vServer) throws VipaException {
        final PingEndpointVipaReply reply = new PingEndpointVipaReply(isBreadcrumbTrail());

        if (logger.isDebugEnabled()) {
            logger.debug("LMV: " + this.toString());
        }
        // This call sits outside the try block, so a failure here propagates as an exception
        // instead of becoming a FAIL reply.
        final VipaHttpServletRequest req = vServer.getTrustedRequest();

        try {
            if (vServer.getServerUtils().pingEndpoint(req, reply)) {
                reply.setReplyStatus("OK");
                // The time is epoch seconds, truncated by integer division; for example, 5999 ms
                // becomes 5. The endpoint is added only when the ping was accepted.
                reply.addEndpoint(vServer.getTopologyManager().getCurrentPodEndpoint().getId(), 
                        Long.valueOf(System.currentTimeMillis() / 1000));
            } else {
                reply.markAsFailed("ping was rejected");
            }
            return reply;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Exception in " + PingEndpointVipaRequest.MESSAGE_TYPE);
            }
            // Only the exception message reaches the reply. At debug level only the message type
            // is logged, without the exception.
            return reply.markAsFailed(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " []";
    }
}
