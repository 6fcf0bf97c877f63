package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * This class is used to unpack the LMV launchShadowSessionReply message, process it, and pack the response (if any) 
 * for launchShadowSessionReply responses. 
 */
public class LaunchShadowSessionVipaReply extends VipaReply {
    
    /** Class logger. */
    private static final Logger logger = Logger.getLogger(LaunchShadowSessionVipaReply.class);
    
    /** Message type. */
    public static final String MESSAGE_TYPE = "launchShadowSessionReply";
    
    /** A key for launchinfo object. */
    private final String launchInfoKey = "launchInfo";
    
    /** A launchinfo object. */
    private Map<String, Object> launchInfo;
    
    /**
     * Constructor that breadcrumbs.
     * @param breadcrumbTrail true to turn Breadcrumbs on, false otherwise.
     */
    public LaunchShadowSessionVipaReply(final boolean breadcrumbTrail) {
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    /**
     * 
     * Constructor.
     *
     * @throws VipaException for any exception processing request.
     */
    public LaunchShadowSessionVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }
    
    /**
     * Get the launch shadow session info.
     *
     * @return the launch shadow session info.
     */
    public Map<String, Object> getLaunchInfo() {
        return this.launchInfo;
    }
  
    /**
     * Sets the launch shadow session info.
     *
     * @param launchInfo   the launch shadow session info.
     */
    public void setLaunchInfo(final Map<String, Object> launchInfo) {
        this.launchInfo = launchInfo;
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> bodyMap = super.packVipaBody();
        // The key is always written, so a reply without launch data carries launchInfo with a null
        // value rather than leaving the key out.
        bodyMap.put(this.launchInfoKey, this.launchInfo);
        return bodyMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(final Map<String, Object> body) {
        super.unpackVipaBody(body);
        
        // Only an OK reply is read for launchInfo. On any other status launchInfo is left as it
        // was, which is null for a reply built by the reflection constructor, and only the status
        // message is logged.
        if ("OK".equalsIgnoreCase(this.replyStatus)) {
           // This is an unchecked cast. A missing key leaves launchInfo null, but a value that is
           // not a map fails here with ClassCastException.
           this.launchInfo = (Map<String, Object>) body.get(this.launchInfoKey);
           if (null == this.launchInfo) {
               logger.error("LMV: launchShadowSessionReply doesn't contain any shadow session launch information");
           }
        } else {
            logger.error("LMV: launchShadowSessionReply message request failed: " + this.statusMessage);
        }
    }
    
    /**
     * Process the incoming message.
     * 
     * @return VipaReply this reply, updated from the single remote reply.
     * 
     * @throws VipaException for any exception processing request.
     **/
    @Override
    public VipaReply processMessage() throws VipaException {
        
        if (this.crumbs.isEnabled()) {
            this.crumbs.add("Received " + MESSAGE_TYPE + " for all " + this.getRequests().size() + " remote requests");
        }
        
        List<VipaReply> resolvedReplies = extractReplies();
        // Exactly one remote reply is expected. Zero or several replies turn this reply into FAIL
        // and return it without throwing.
        if (resolvedReplies.size() != 1) {
            logger.error("LMV: Unexpected number of " + LaunchShadowSessionVipaRequest.MESSAGE_TYPE + " reply messages");
            this.setReplyStatus("FAIL");
            this.setStatusMessage("Unexpected number of replies to " + LaunchShadowSessionVipaRequest.MESSAGE_TYPE
                    + " message");
            return this;
        }
        VipaReply r = resolvedReplies.get(0);
        if (r instanceof LaunchShadowSessionVipaReply) {
            LaunchShadowSessionVipaReply rp = (LaunchShadowSessionVipaReply) r;
            // A null launchInfo from the remote reply never overwrites a value already held here.
            if (null != rp.getLaunchInfo()) {
                this.setLaunchInfo(rp.getLaunchInfo());
            }
            // Status and message are copied whatever they are, so a remote failure passes through
            // unchanged.
            this.setReplyStatus(rp.getReplyStatus());
            this.setStatusMessage(rp.getStatusMessage());
        } else if (r instanceof GeneralErrorVipaReply) {
            GeneralErrorVipaReply rp = (GeneralErrorVipaReply) r;
            logger.error("LMV: Error response for request: " + rp.getFaultMessage());
            if (this.crumbs.isEnabled()) {
                this.crumbs.add("Received error response when processing " + LaunchShadowSessionVipaRequest.MESSAGE_TYPE
                        + " message: " + rp.getFaultMessage());
            }
            this.setReplyStatus("FAIL");
            this.setStatusMessage(rp.getFaultMessage());
        } else {
            if (this.crumbs.isEnabled()) {
                this.crumbs.add("Invalid reply type when processing " + LaunchShadowSessionVipaRequest.MESSAGE_TYPE
                        + " message: " + r.getMessageType());
            }
            logger.error("LMV: Invalid reply type:" + r.getMessageType());
            throw new VipaException("LMV: Invalid reply type:" + r.getMessageType());
        }
        return this;
    }

    @Override
    public String toString() {
        return "LaunchShadowSessionVipaReply [status=" + this.replyStatus
                + ", statusMsg=" + this.statusMessage + "launchInfo=" + this.launchInfo + "]";
    }
}
