/*
 * Gathers the inputs for creating workspaces in public fields: directory, bundle, users, names and
 * running options.
 */
package com.solbevo.vdi.aws.sdk.model;

import java.util.List;

public class AwsWorkspaceCreateSpec {
   public String directoryId;
   public String bundleId;
   public String poolName;
   public List<String> userNames;
   public List<String> workspaceNames;
   public String runningMode;
   public int autoStopDuration;
   public String awsEncryptedWorkspaceKey;
}
