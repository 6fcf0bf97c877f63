/*
 * Copies the answer to a timingProfiler request into this reply's status and message.
 * processMessage sets FAIL with a fixed message when extractReplies is empty and otherwise looks
 * only at the first reply. When that reply is a TimingProfilerVipaReply, its status and message
 * are copied and noted in breadcrumbs; any other type leaves this reply unchanged.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;

import java.util.List;

/**
 * Reply for the TimingProfilerVipaRequest message
 */
public class TimingProfilerVipaReply extends VipaReply {

    public  static final String MESSAGE_TYPE = "timingProfilerReply";

    public TimingProfilerVipaReply(boolean isRequestNeeded) {
        super(MESSAGE_TYPE, isRequestNeeded);
    }

    public TimingProfilerVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }
    
    @Override
    public VipaReply processMessage() {
        List<VipaReply> replies = extractReplies();
        // The empty check has to come before get(0), which would throw on an empty list.
        if (replies.isEmpty()) {
            setReplyStatus("FAIL");
            setStatusMessage("No timing profiler reply received");
            return this;
        }
        // We should only ever have a single result
        VipaReply reply = replies.get(0);
        // Replies after the first, and a first reply of another type, are not looked at.
        if (reply instanceof TimingProfilerVipaReply) {
            TimingProfilerVipaReply scReply = (TimingProfilerVipaReply) reply;
	        if (crumbs.isEnabled()) {
	            if ("OK".equalsIgnoreCase(scReply.getReplyStatus())) {
	            	crumbs.add("Timing profiler request sent successfully");
	            }
	            else {
	            	crumbs.add("Timing profiler request failed: " + scReply.getStatusMessage());
	            }
	        }
	        setReplyStatus(scReply.getReplyStatus());
	        setStatusMessage(scReply.getStatusMessage());
       } 
        return this;
    }

    @Override
    public String toString() {
        return "TimingProfilerVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
