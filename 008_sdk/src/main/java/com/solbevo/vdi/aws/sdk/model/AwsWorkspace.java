/*
 * Converts a WorkSpaces SDK Workspace into a plain object with public string fields and stores its
 * state as text. transform sets hasFailures to false and leaves errorCode and errorMessage null.
 * toString prints the identity and state fields only.
 */
package com.solbevo.vdi.aws.sdk.model;

import software.amazon.awssdk.services.workspaces.model.Workspace;

public class AwsWorkspace {
   public String workspaceId;
   public String workspaceName;
   public String directoryId;
   public String bundleId;
   public String userName;
   public String state;
   public String computername;
   /**
    * Goes with errorCode and errorMessage, and is false on every object that transform builds.
    */
   public boolean hasFailures;
   public String errorCode;
   public String errorMessage;

   public static AwsWorkspace transform(Workspace workspace) {
      AwsWorkspace aws = new AwsWorkspace();
      aws.workspaceId = workspace.workspaceId();
      aws.workspaceName = workspace.workspaceName();
      aws.directoryId = workspace.directoryId();
      aws.bundleId = workspace.bundleId();
      // The SDK state enum is kept as its string form, so callers can compare it without SDK
      // types.
      aws.state = workspace.state().toString();
      aws.userName = workspace.userName();
      aws.computername = workspace.computerName();
      aws.hasFailures = false;

      return aws;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Workspace id = ").append(workspaceId).append(", ");
      sb.append("workspace name = ").append(workspaceName).append(", ");
      sb.append("directory id = ").append(directoryId).append(", ");
      sb.append("bundle id = ").append(bundleId).append(", ");
      sb.append("state = ").append(state).append(", ");
      sb.append("userName = ").append(userName).append(", ");
      sb.append("computername = ").append(computername);

      return sb.toString();
   }
}
