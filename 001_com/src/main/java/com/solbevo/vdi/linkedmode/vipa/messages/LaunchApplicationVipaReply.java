/*
 * Reply type for application launches; the launch-reply fields and their handling come from
 * AbstractLaunchVipaReply. This class only supplies its message type and wraps the parent's string
 * form.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

/**
 * VIPA reply message for application session.
 */
public class LaunchApplicationVipaReply extends AbstractLaunchVipaReply {

    private static final Logger logger = Logger.getLogger(LaunchApplicationVipaReply.class);

    /** The VIPA message type for launch application request replies. */
    public static final String MESSAGE_TYPE = "launchApplicationReply";

    public LaunchApplicationVipaReply(boolean breadcrumbTrail) {
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    public LaunchApplicationVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    @Override
    public String toString() {
        return "LaunchApplicationVipaReply [" + super.toString() + "]";
    }

}
