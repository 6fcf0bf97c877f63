/*
 * Sends launch timing data for one action to a linked broker's endpoint and feeds it into the
 * local LaunchTimingProfilerManager on receipt. The sending constructor fixes the target to
 * ENDPOINT. packVipaBody and unpackVipaBody move the action id, type and the attribs and
 * timingsMap maps through the body. processMessage checks the two strings, passes all four values
 * to onLmvMessage, and reports OK or a failure naming the action id in a TimingProfilerVipaReply.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Called to send timing data details to linked broker
 */
public class TimingProfilerVipaRequest extends VipaRequest {
    private static final Logger logger              = Logger.getLogger(TimingProfilerVipaRequest.class);
    
    public  static final String MESSAGE_TYPE        = "timingProfiler";

    private final String actionIdKey         = "actionId";
    
    private final String typeKey             = "type";

    private final String attribsKey          = "attribs";
    private final String timingsMapKey       = "timingsMap";
    
    private String actionId;

    private String type;
    private Map<String, Object> attribs;
    private Map<String, Object> timingsMap;

    public TimingProfilerVipaRequest(String actionId, String type, Map<String, Object> attribs, Map<String, Object> timingsMap, String targetId) {
        // The caller chooses only the target id; isRequestNeeded is always false and the target
        // always ENDPOINT.
        super(MESSAGE_TYPE, false, Target.ENDPOINT, targetId);
        this.actionId = actionId;
        this.type = type;
        this.attribs = attribs;
        this.timingsMap = timingsMap;
    }

    public TimingProfilerVipaRequest() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> map = super.packVipaBody();
        map.put(actionIdKey, actionId);
        map.put(typeKey, type);
        map.put(attribsKey, attribs);
        map.put(timingsMapKey, timingsMap);
        return map;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        super.unpackVipaBody(map);
        actionId = (String) map.get(actionIdKey);
        type = (String) map.get(typeKey);
        // Unchecked casts, so a body entry that is not a map fails here with ClassCastException. A
        // missing key leaves the field null, and it is handed to the manager as null.
        attribs = (Map<String, Object>) map.get(attribsKey);
        timingsMap = (Map<String, Object>) map.get(timingsMapKey);
    }
    
    @Override
    public VipaReply processMessage(IVipaServer vipaServer) {        
    	// The reply gets false for its flag instead of this request's breadcrumb setting.
    	TimingProfilerVipaReply reply = new TimingProfilerVipaReply(false);

    	// Only actionId and type are checked; null attribs or timingsMap are allowed through.
    	if (StringUtils.isEmpty(actionId)) {
    		return reply.markAsFailed("actionId missing");
    	}
    	if (StringUtils.isEmpty(type)) {
    		return reply.markAsFailed("type missing");
    	}

    	try {
    		// A false return from the manager becomes a failure naming the action id.
    		boolean success = LaunchTimingProfilerManager.getInstance().onLmvMessage(actionId, type, attribs, timingsMap);
    		if (success) {
    			reply.setReplyStatus("OK");
    		}
    		else {
    			reply.markAsFailed("Failed to process TimingProfilerVipaRequest, actionId: " + actionId);
    		}
        }
        catch (Exception e) {
    		// Example: actionId a1 and exception text boom give the failure message "Failed to
    		// process TimingProfilerVipaRequest, actionId: a1. boom".
    		logger.warn("Failed to process TimingProfilerVipaRequest, " + e.getMessage());
    		return reply.markAsFailed("Failed to process TimingProfilerVipaRequest, actionId: " + actionId + ". " + e.getMessage());
        }
    	return reply;
    }
    
    @Override
    public String toString() {
        return "TimingProfilerVipaMessage [actionId=" + actionId + "]";
    }
}
