package com.solbevo.vdi.aws.sdk.handler;

/**
 * Represents an Active Directory that can be used with Workspaces.
 */
public class Directory {
}
