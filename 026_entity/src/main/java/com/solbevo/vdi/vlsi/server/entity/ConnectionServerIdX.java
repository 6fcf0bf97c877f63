/*
 * Identifies a connection server by its computer name, upper-cased when built from a string, and
 * converts between these ids and the plain name strings stored in object attributes. The private
 * transformer maps in both directions and passes null through unchanged. The three nested
 * transform classes pass that one shared TRANSFORMER to bases for a single-valued attribute, a Set
 * attribute and a ChangeTrackingSet attribute. getLocalInternalId supplies the name of the machine
 * this code runs on.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;
import com.solbevo.vdi.vlsi.server.util.FaultUtilBase;

import java.util.Set;

/**
 * Connection server Id construction and parsing.
 */
public class ConnectionServerIdX extends LocalEntityIdX implements ConnectionServerId {
   private static final long serialVersionUID = 1L;

   protected String getEntityType() {
      return "ConnectionServer";
   }

   public ConnectionServerIdX(String internalId) {
      // Upper-cases the name so that differently cased names give the same id; "cs-01" becomes
      // internal id "CS-01". A null name throws NullPointerException here.
      super(internalId.toUpperCase());
   }

   public ConnectionServerIdX(ConnectionServerId id) {
      super(id);
   }

   public static String getLocalInternalId() {
      try {
         // Any failure in the lookup, checked or unchecked, is rethrown as an unexpected fault, so
         // callers never see the raw exception.
         return WinAuthUtils.getNetBIOSComputerName().toUpperCase();
      } catch (Exception e) {
         throw FaultUtilBase.createUnexpectedFault(e, "Failed to get the local computer name");
      }
   }
   
   private static class ConnectionServerIdTransformer implements EntityIdTransformer<ConnectionServerId> {
      public ConnectionServerIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new ConnectionServerIdX(objectId);
      }

      public String fromEntityIdtoObjectId(ConnectionServerId entityId) {
         if (entityId == null) {
            return null;
         } else {
            ConnectionServerIdX idX;
            // An instance of this class is used as it is. Any other ConnectionServerId
            // implementation is rebuilt from its id string so that its internal id can be read.
            if (entityId instanceof ConnectionServerIdX) {
               idX = (ConnectionServerIdX)entityId;
            } else {
               idX = new ConnectionServerIdX(entityId);
            }
            return idX.getInternalId();
         }
      }
   }

   public static EntityIdTransformer<ConnectionServerId> TRANSFORMER = new ConnectionServerIdTransformer();

   public static class ConnectionServerIdTransform extends ObjectIdToEntityIdTransform<ConnectionServerId> {
      public ConnectionServerIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   public static class ConnectionServerIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ConnectionServerId> {

      public ConnectionServerIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }

   }

   public static class ConnectionServerIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ConnectionServerId> {

      public ConnectionServerIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }

   }

}
