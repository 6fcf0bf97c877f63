package com.solbevo.vdi.sessionclientapi.launchcontext;

/**
 * The launch context when neither debug nor trace logging is on: only a failed launch is logged.
 */
class BasicSessionLaunchContext extends AbstractSessionLaunchContext {

    BasicSessionLaunchContext(String launchItemDesc, String username, String domain) {
        super(launchItemDesc, username, domain);
    }
}
