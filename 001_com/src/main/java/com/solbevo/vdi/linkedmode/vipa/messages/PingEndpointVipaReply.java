package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to unpack the LMV pingEndpointReply message, process it, and pack the response (if any) 
 * for pingEndpointReply responses. 
 */
public class PingEndpointVipaReply extends VipaReply {
    
    /** Class logger. */
    private static final Logger logger = Logger.getLogger(PingEndpointVipaReply.class);
    
    /** Message type. */
    public static final String MESSAGE_TYPE = "pingEndpointReply";

    /** Map of endpoint ID to current time. */
    private Map<String, Long> endpoints = new HashMap<String, Long>();

    /**
     * Constructor that breadcrumbs.
     * @param breadcrumbTrail true to turn Breadcrumbs on, false otherwise.
     */
    public PingEndpointVipaReply(final boolean breadcrumbTrail) {
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    /**
     * Constructor.
     */
    public PingEndpointVipaReply() {
        super(MESSAGE_TYPE);
    }

    /**
     * Gets the endpoints map.
     *
     * @return Map<String, Long>  A map of endpoint IDs to current time estimates.
     */
    public Map<String, Long> getEndpoints() {
        return this.endpoints;
    }
  
    /**
     * Sets the endpoints map. 
     *
     * @param endpoints  A map of endpoint IDs to current time estimates.
     */
    public void setEndpoints(final Map<String, Long> endpoints) {
        // Passing null is not allowed, because addEndpoint and processMessage both write into this
        // map.
        this.endpoints = endpoints;
    }

    /**
     * Adds an endpoint info to the map.
     *
     * @param endpointId  The endpoint ID to add to the message.
     * @param currentTime  The current time for this endpoint ID.
     */
    public void addEndpoint(final String endpointId, final Long currentTime) {
        // The time is in whole seconds, as produced by PingEndpointVipaRequest. Adding an id that
        // is already present replaces its time.
        this.endpoints.put(endpointId, currentTime);
    }
    
    @Override
    protected Map<String, Object> packVipaBody() {
        final Map<String, Object> bodyMap = super.packVipaBody();
        bodyMap.put("endpoints", this.endpoints);
        return bodyMap;
    }
    
    /**
     * Processes the replies to a pingEndpoint request from remote endpoints.
     * Merges the endpoint ids and times of each pingEndpoint reply into this reply.
     *
     * @return VipaReply this reply.
     * 
     * @throws VipaException for any exception processing request.
     */
    @Override
    public VipaReply processMessage() throws VipaException {
        
        List<VipaReply> resolvedReplies = extractReplies();
            
        // Unlike the lock and launch replies, any number of replies is accepted, including none.
        // Errors and unknown types are logged and skipped, and the status of this reply is never
        // changed.
        for (VipaReply r : resolvedReplies) {
            if (r instanceof PingEndpointVipaReply) {
                PingEndpointVipaReply rp = (PingEndpointVipaReply) r;
                if (null != rp.getEndpoints()) {
                    // Merging by key means a later reply for the same endpoint id overwrites the
                    // time from an earlier one.
                    this.endpoints.putAll(rp.getEndpoints());
                }
            } else if (r instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply rp = (GeneralErrorVipaReply) r;
                logger.error("LMV: Error response for request: " + rp.getFaultMessage());
            } else {
                logger.error("LMV: Invalid reply type:" + r.getMessageType());
            }
        }

        return this;
    }

    @Override
    protected void unpackVipaBody(final Map<String, Object> body) {
        super.unpackVipaBody(body);
        
        // Endpoints are read only from an OK reply. A failed reply keeps the empty map created
        // with the object.
        if ("OK".equalsIgnoreCase(this.replyStatus)) {
           if (body.containsKey("endpoints")) {
               // The received map replaces the current one instead of being merged into it.
               this.endpoints = (Map<String, Long>) body.get("endpoints");
           } else {
                logger.error("LMV: " + MESSAGE_TYPE + " doesn't contain any session information");
                // An OK reply without the key still gets an empty, writable map, so callers never
                // see null here.
                this.endpoints = new HashMap<String, Long>();   
           }
           
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: " + PingEndpointVipaRequest.MESSAGE_TYPE + " message request failed: " 
                           + this.statusMessage);
            }
        }
    }
    
    @Override
    public String toString() {
      return "pingEndpointVipaReply [status=" + this.replyStatus + ", statusMsg=" + this.statusMessage 
              + "]";
    }
}
