package com.solbevo.vdi.aws.sdk.handler;

/**
 * Represents an AWS Bundle.
 */
public class Bundle {
}
