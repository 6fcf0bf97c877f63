/*
 * Console entry point that builds a handler for a fixed test region with empty, non-null
 * credential strings, sends one request through it, and logs when the run starts and ends.
 */
package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

/**
 * Console application for testing
 */
public class App {

    private static final Logger logger = Logger.getLogger(App.class);

    /**
     * Main function
     *
     * @param args command line arguments
     */
    public static void main(String... args) {
        logger.info("Application starts");
        AwsSdkHandler handler = AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings("TestLocation", DestroyableString.empty(), DestroyableString.empty()));
        handler.sendRequest();
        logger.info("Application ends");
    }

}
