/*
 * Shared constants: message bundle name and guest shutdown timeout in milliseconds.
 */
package com.solbevo.vdi.horizondbchk;

public class Constants {
    public static final String MESSAGE_BUNDLE = "com.solbevo.vdi.horizondbchk.MessageBundle";


    // 60 seconds
    public static final long GUEST_SHUTDOWN_TIMEOUT_DEFAULT = 60 * 1000;
}
