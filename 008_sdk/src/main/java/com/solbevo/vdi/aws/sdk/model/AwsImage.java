/*
 * Copies the fields of an SDK WorkspaceImage into public strings through transform, and toString
 * prints all five on one line.
 */
package com.solbevo.vdi.aws.sdk.model;

import software.amazon.awssdk.services.workspaces.model.WorkspaceImage;

/**
 * Holds a WorkSpaces image as plain strings. Values the image does not carry stay null.
 */
public class AwsImage {
   public String imageId;
   public String name;
   public String description;
   public String state;
   public String operatingSystem;

   public static AwsImage transform(WorkspaceImage wsImage) {
      AwsImage image = new AwsImage();
      image.imageId = wsImage.imageId();
      image.name = wsImage.name();
      image.description = wsImage.description();
      // stateAsString keeps the service's raw text, so a state the SDK enum lacks is still shown
      // as sent.
      image.state = wsImage.stateAsString();
      // An image without an operating system leaves the field null instead of throwing.
      image.operatingSystem = wsImage.operatingSystem() != null ? wsImage.operatingSystem().typeAsString() : null;
      return image;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Image id=").append(imageId).append(", ");
      sb.append("name=").append(name).append(", ");
      sb.append("description=").append(description).append(", ");
      sb.append("state=").append(state).append(", ");
      sb.append("operatingSystem=").append(operatingSystem);
      return sb.toString();
   }
}
