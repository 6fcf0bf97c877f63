/*
 * Copies the id, name and alias of a WorkSpaces SDK WorkspaceDirectory into a plain object whose
 * toString prints them on one line.
 */
package com.solbevo.vdi.aws.sdk.model;

import software.amazon.awssdk.services.workspaces.model.WorkspaceDirectory;

public class AwsDirectory{
   public String directoryId;
   public String alias;
   public String directoryName;

   /**
    * Builds a new object on each call and only reads the SDK directory.
    */
   public static AwsDirectory transform(WorkspaceDirectory directory){
      AwsDirectory aws = new AwsDirectory();
      aws.directoryId = directory.directoryId();
      aws.directoryName = directory.directoryName();
      aws.alias = directory.alias();
      return aws;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Directory id = ").append(directoryId).append(", ");
      sb.append("name = ").append(directoryName).append(", ");
      sb.append("alias = ").append(alias);
      return sb.toString();
   }
}
