/*
 * Ids for entities shared across clusters. Turning on hasClusterId makes the shared build and
 * parse logic insert and check the pod federation's id after the type, so each id carries the
 * cluster it belongs to.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.server.util.FaultUtilBase;
import com.solbevo.vdi.vlsi.server.util.FederationUtilBase;

import java.util.List;

/**
 * Common entity id implementation adding clusterId to the entity Id which is
 * federated across clusters .
 */
public abstract class FederatedEntityIdX extends EntityIdX {

   private static final long serialVersionUID = 1L;

   protected FederatedEntityIdX() {
      super();
   }

   protected FederatedEntityIdX(List<String> typeHierarchy) {
      super(typeHierarchy);
   }

   protected FederatedEntityIdX(List<String> typeHierarchy, String internalId) {
      super(typeHierarchy, internalId);
   }

   protected FederatedEntityIdX(String internalId) {
      super(internalId);
   }

   protected FederatedEntityIdX(EntityId id) {
      super(id);
   }

   @Override
   protected boolean hasClusterId() {
      return true;
   }

   @Override
   protected final String getClusterId() {
      return getFederatedClusterId();
   }

   /**
    * Synchronized and static, so concurrent id construction reads the federation id one call at a
    * time. It throws an invalid-request fault when federation is not initialized. If the
    * federation code cannot be linked, the literal string "null" becomes the cluster id instead.
    */
   protected static synchronized String getFederatedClusterId() {
      String federatedClusterId = null;
      try {
         if (!FederationUtilBase.isPodFederationInitialized()) {
            throw FaultUtilBase
                  .createInvalidRequest("Federated ClusterId cannot be obtained as PodFederation has not been initialized.");
         }
         federatedClusterId = FederationUtilBase.getPodFederationId();
      } catch (LinkageError e) {
         // pod federation code could not be linked
         federatedClusterId = "null";
      }
      return federatedClusterId;
   }
}
