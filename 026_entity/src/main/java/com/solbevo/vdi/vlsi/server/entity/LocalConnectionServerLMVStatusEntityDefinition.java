/*
 * Declares the attributes of a connection server's linked-mode status record and groups them into
 * one entity definition stored through the SERVER_LMV_PROPERTIES factory. Each AttrDefn pairs a
 * field name with its LDAP attribute and value transform.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

public class LocalConnectionServerLMVStatusEntityDefinition {

   /**
    * The class holds only constants, so it is never instantiated.
    */
   private LocalConnectionServerLMVStatusEntityDefinition() {}

   /**
    * Reuses the shared CN attribute definition, so the record's name is its common name.
    */
   public static final AttrDefn<String>  LMV_NAME = new AttrDefn<>("name", LDAPAttrDefn.CN_ATTR_DEFN);
   public static final AttrDefn<Integer> LMV_STATUS =
         new AttrDefn<>("status", "pae-LinkedModeEnabled", LDAPAttrTransform.INT, 0);
   public static final AttrDefn<Integer> LMV_OP_PENDING_PERCENTAGE = new AttrDefn<>("pendingPercentage",
         "pae-LinkedModeEnabledPercent", LDAPAttrTransform.INT, null);
   public static final AttrDefn<String> LMV_LAST_ERROR = new AttrDefn<>(
         "errorMessageId", "pae-LinkedModeLastError", LDAPAttrTransform.STRING, null);

   public static final DALEntityDefinition CONNECTION_SERVER_LMV_STATUS_ENTITY =
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_LMV_PROPERTIES,
               LMV_NAME, LMV_STATUS, LMV_OP_PENDING_PERCENTAGE, LMV_LAST_ERROR);
}
