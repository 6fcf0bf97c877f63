/*
 * Identifies an access group folder under the "OU=Groups" branch of the LDAP application
 * partition. The stored internal id is only the DN prefix above that branch, or "Root" for the
 * branch itself, and getInternalId rebuilds the full DN on every call, so toInternalId and
 * toFolderDn must stay inverses. The nested transformer maps a null object id to the root folder
 * and back. The Transform classes apply it to single, set and change-tracking-set attributes.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AccessGroupIdX extends LocalEntityIdX implements AccessGroupId, FolderIdX {
   private static final long serialVersionUID = 1L;

   public static final String ROOT_FOLDER_NAME = "Root";
   public static final String ADAM_ROOT_ID = "/";
   public static String getDnsSuffix() {
      return LdapPartitionUtil.getInstance().getLowercaseApplicationPartition();
   }

   /**
    * Recomputed on each call from the current lowercase application partition, so every derived DN
    * follows that value.
    */
   public static String getRootDn() {
      return "OU=Groups," + getDnsSuffix();
   }

   private static String getFolderSuffix() {
      return "," + getRootDn();
   }

   private static int getFolderSuffixLength() {
      return getFolderSuffix().length();
   }

   public static String toFolderDn(String internalId) {
      if (StringUtils.equals(ROOT_FOLDER_NAME, internalId)) {
         return getRootDn();
      } else {
         return String.format("%s,%s", internalId, getRootDn());
      }
   }

   /**
    * Matches the suffix case-insensitively and returns the text before it; for
    * "OU=sales,OU=Groups,<partition>" the result is "OU=sales". A null DN or the root DN itself
    * gives "Root". A DN that is not strictly longer than the suffix, or does not end with it,
    * throws.
    */
   public static String toInternalId(String folderDn) {
      if (folderDn == null || folderDn.equalsIgnoreCase(getRootDn())) {
         return ROOT_FOLDER_NAME;
      }
      int prefixLength = folderDn.length() - getFolderSuffixLength();
      if (prefixLength > 0 && getFolderSuffix().equalsIgnoreCase(folderDn.substring(prefixLength))) {
         return folderDn.substring(0, prefixLength);
      } else {
         throw new IllegalArgumentException("Invalid folder DN");
      }
   }


   /**
    * Adam klasör id'sini DN formatına cevirir.
    *
    * Örnek:
    *
    * folderId = /
    * dnFormatı = OU=Groups,DC=horizon,DC=local
    *
    * folderId = acl_name1
    * dnFormatı = OU=acl_name1,OU=Groups,DC=horizon,DC=local
    *
    * folderId = OU=acl_name1
    * dnFormatı = OU=acl_name1,OU=Groups,DC=horizon,DC=local
    *
    */
   public static String getDnFromAdamFolderId(String folderId) {
      if ( StringUtils.equals(ROOT_FOLDER_NAME, folderId) || StringUtils.equals(ADAM_ROOT_ID, folderId)) {
         return getRootDn();
      } else if (ADAM_ROOT_ID.equals(folderId)) {
         return getRootDn();
      } else {
         // A bare name gains the "OU=" prefix here, and a name that already has it is used as is,
         // so both spellings give one DN.
         if (!folderId.startsWith("OU=")) {
            folderId = "OU=" + folderId;
         }
         return String.format("%s,%s", folderId, getRootDn());
      }
   }

   @Override
   protected String getEntityType() {
      return "AccessGroup";
   }

   public AccessGroupIdX(String folderDn) {
      super(toInternalId(folderDn));
   }

   public AccessGroupIdX(AccessGroupId id) {
      super(id);
   }

   @Override
   public String getInternalId() {
      return toFolderDn(super.getInternalId());
   }

   /**
    * A case-sensitive comparison is enough here because an id stored as "Root" rebuilds through
    * toFolderDn to exactly getRootDn().
    */
   public boolean isRoot() {
      return getRootDn().equals(getInternalId());
   }

   public String getName() {
      if (isRoot()) {
         return ROOT_FOLDER_NAME;
      } else {
         String dn = this.getInternalId();
         // Takes the text between the first "=" and the first ","; for "OU=sales,OU=Groups,..."
         // begin is 2 and end is 8, giving "sales". If either marker is missing or they are out of
         // order, the whole DN is returned.
         int begin = dn.indexOf("=");
         int end = dn.indexOf(",");
         String cn;
         if (begin > 0 && end > begin) {
            cn = dn.substring(begin + 1, end);
         } else {
            cn = dn;
         }

         return cn;
      }
   }

   @Override
   public String getAdamFolderId() {
      String folderName = getName();
      // The root folder becomes "/" and any other name is lowercased.
      return ROOT_FOLDER_NAME.equals(folderName) ? ADAM_ROOT_ID : folderName.toLowerCase();
   }

   private static class AccessGroupIdTransformer implements EntityIdTransformer<AccessGroupId> {
      public AccessGroupIdTransformer() {
      }

      @Override
      public AccessGroupIdX fromObjectIdToEntityId(String objectId) {
         // A null object id stands for the root folder, and fromEntityIdtoObjectId turns the root
         // back into null, so the root round-trips as null rather than as a DN string.
         return (objectId == null) ? new AccessGroupIdX(getRootDn()) : new AccessGroupIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(AccessGroupId entityId) {
         if (entityId == null) return null;
         AccessGroupIdX idX;
         if (entityId instanceof AccessGroupIdX) {
            idX = (AccessGroupIdX)entityId;
         } else {
            idX = new AccessGroupIdX(entityId);
         }
         if (idX.isRoot()) {
            return null;
         } else {
            return idX.getInternalId();
         }
      }

   }

   private static EntityIdTransformer<AccessGroupId> TRANSFORMER = new AccessGroupIdTransformer();

   public static class AccessGroupIdTransform extends ObjectIdToEntityIdTransform<AccessGroupId> {
      public AccessGroupIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class AccessGroupIdSetTransform extends ObjectIdSetToEntityIdSetTransform<AccessGroupId> {
      public AccessGroupIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class AccessGroupIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<AccessGroupId> {
      public AccessGroupIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static void mian(String[] args) {
      String s = toInternalId("AccessGroup/NDMxNTY5YTMtZmU5My00ZTIyLWFlOGQtNTY3NDZhMmU4ODJj/T1U9dGVzdDU1NQ,OU=Groups,"+getDnsSuffix());
      System.out.println(s);
   }
}
