/*
 * Converts a WorkSpaces SDK WorkspaceBundle into a plain object with public fields, turning SDK
 * enums into strings and the update time into a number. toString prints each field on one
 * comma-separated line.
 */
package com.solbevo.vdi.aws.sdk.model;

import software.amazon.awssdk.services.workspaces.model.WorkspaceBundle;

public class AwsBundle {
   public String bundleId;
   public String name;
   public String description;
   public String state;
   /**
    * Milliseconds since the Unix epoch, taken by transform from the bundle's last-updated Instant.
    */
   public long lastUpdateDateTime;
   public String hardware;
   public String operatingSystem;
   public String imageId;

   public static AwsBundle transform(WorkspaceBundle wsBundle){
      AwsBundle bundle = new AwsBundle();
      bundle.bundleId = wsBundle.bundleId();
      bundle.name = wsBundle.name();
      bundle.description = wsBundle.description();
      // state() returns an SDK enum, which is stored by its text form so callers need no SDK
      // types.
      bundle.state = wsBundle.state().toString();
      bundle.lastUpdateDateTime = wsBundle.lastUpdatedTime().toEpochMilli();
      // nameAsString gives the compute type's name as plain text.
      bundle.hardware =  wsBundle.computeType().nameAsString();
      bundle.imageId = wsBundle.imageId();
      return bundle;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Bundle id=").append(bundleId).append(", ");
      sb.append("name=").append(name).append(", ");
      sb.append("description=").append(description).append(", ");
      sb.append("state=").append(state).append(", ");
      sb.append("lastUpdateDateTime=").append(lastUpdateDateTime).append(", ");
      sb.append("hardware=").append(hardware).append(", ");
      sb.append("operatingSystem=").append(operatingSystem).append(", ");
      sb.append("imageId=").append(imageId);
      return sb.toString();
   }
}
