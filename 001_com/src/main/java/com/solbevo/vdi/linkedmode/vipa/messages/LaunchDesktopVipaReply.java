package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

/**
 * VIPA reply message for desktop session.
 */
public class LaunchDesktopVipaReply extends AbstractLaunchVipaReply {

    private static final Logger logger = Logger.getLogger(LaunchDesktopVipaReply.class);

    /** The VIPA message type for launch desktop request replies. */
    public static final String MESSAGE_TYPE = "launchDesktopReply";

    /**
     * Create a LaunchDesktop VIPA reply.
     */
    public LaunchDesktopVipaReply(boolean breadcrumbTrail) {
        // Adds nothing to AbstractLaunchVipaReply except MESSAGE_TYPE and toString; only the
        // no-argument constructor can throw VipaException.
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    public LaunchDesktopVipaReply() throws VipaException {

        super(MESSAGE_TYPE);
    }

    @Override
    public String toString() {
        return "LaunchDesktopReplyVipaMessage [" + super.toString() + "]";
    }
}
