package com.solbevo.vdi.vlsi.server.util;

/**
 * Holds the pod federation id of this cluster once the pod federation is initialized; federated
 * entity ids embed it. Until then no federation id exists.
 */
public class FederationUtilBase {

   private static volatile String podFederationId;

   public static boolean isPodFederationInitialized() {
      return podFederationId != null;
   }

   public static String getPodFederationId() {
      return podFederationId;
   }

   /**
    * Called by the federation code when the pod federation has been initialized or joined
    * (with its id) or left (with null).
    */
   protected static void setPodFederationId(String id) {
      podFederationId = id;
   }
}
