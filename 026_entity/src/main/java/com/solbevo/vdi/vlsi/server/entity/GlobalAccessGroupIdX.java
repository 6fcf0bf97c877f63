/*
 * Identifies a folder in a global access group tree whose entries are LDAP distinguished names
 * below ROOT_DN. The id stores only the DN part in front of the folder suffix, or "Root" for the
 * root itself, and getInternalId rebuilds the full DN, so toInternalId and toFolderDn undo each
 * other. getName and getAdamFolderId derive a short folder name from the first RDN value. The
 * transformer maps a null object id to the root folder and the root folder back to null.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;
import com.solbevo.vdi.vlsi.server.util.FederationUtilBase;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GlobalAccessGroupIdX extends FederatedEntityIdX implements GlobalAccessGroupId, FolderIdX {
   private static final long serialVersionUID = 1L;

   /**
    * Read during class initialisation, so LdapPartitionUtil must be usable before this class is
    * first loaded.
    */
   private static String getDnSuffixGlobal() {
       return LdapPartitionUtil.getInstance().getLowercaseGlobalApplicationPartition();
   }

   /**
    * Static initialisers run in textual order, so ROOT_DN must stay above FOLDER_SUFFIX, which is
    * built from it.
    */
   public static final String ROOT_DN = "OU=Groups," + getDnSuffixGlobal();
   public static final String ROOT_FOLDER_NAME = "Root";
   public static final String ADAM_ROOT_ID = "/";
   
   /**
    * With partition suffix P this is ",OU=Groups,P"; toInternalId strips exactly
    * FOLDER_SUFFIX_LENGTH trailing characters.
    */
   private static final String FOLDER_SUFFIX = "," + ROOT_DN; 
   private static final int FOLDER_SUFFIX_LENGTH = FOLDER_SUFFIX.length(); 
   
   /**
    * Inverse of toInternalId: "Root" becomes ROOT_DN, and "OU=Sales" becomes
    * "OU=Sales,OU=Groups,P".
    */
   public static final String toFolderDn(String internalId) {
       if (StringUtils.equals(ROOT_FOLDER_NAME, internalId)) {
           return ROOT_DN;
       } else {
           return String.format("%s,%s", internalId, ROOT_DN);
       }
   }
   
   /**
    * "Root" or "/" give ROOT_DN, and "sales" gains an "OU=" prefix to become
    * "OU=sales,OU=Groups,P". folderId must not be null, since past the root checks it reaches
    * startsWith.
    */
   public static final String getDnFromAdamFolderId(String folderId) {
       if (StringUtils.equals(ROOT_FOLDER_NAME, folderId) || StringUtils.equals(ADAM_ROOT_ID, folderId)) {
           return ROOT_DN;
       } else if (ADAM_ROOT_ID.equals(folderId)) {
           return ROOT_DN;
       } else {
           if (!folderId.startsWith("OU=")) {
               folderId = "OU=" + folderId;
           }
           return String.format("%s,%s", folderId, ROOT_DN);
       }
   }
   
   public static final String toInternalId(String folderDn) {
       // Null and the root DN, compared ignoring case, both map to the stored name "Root".
       if (folderDn == null || ROOT_DN.equalsIgnoreCase(folderDn)) {
           return ROOT_FOLDER_NAME;
       } else {
            // For "OU=Sales,OU=Groups,P" the prefix ends just before the suffix, leaving
            // "OU=Sales". The suffix match ignores case, but the prefix keeps its original case. A
            // DN outside the groups root throws.
            int prefixLength  = folderDn.length() - FOLDER_SUFFIX_LENGTH; 
            if (prefixLength > 0 && FOLDER_SUFFIX.equalsIgnoreCase(folderDn.substring(prefixLength))) {
                return folderDn.substring(0, prefixLength);
            } else {
                throw new IllegalArgumentException("Invalid folder DN");
            }
       }
   }
   
   @Override
   protected String getEntityType() {
      return "GlobalAccessGroup";
   }

   /**
    * Without pod federation this id reports no cluster id; otherwise the base class decides.
    */
   @Override
   protected boolean hasClusterId() {
       if (FederationUtilBase.isPodFederationInitialized()) {
           return super.hasClusterId();
       } else {
           return false;
       }
   }
   
   /**
    * Takes a full folder DN, not an internal id; only its prefix is stored.
    */
   public GlobalAccessGroupIdX(String folderDn) {
      super(toInternalId(folderDn));
   }

   public GlobalAccessGroupIdX(GlobalAccessGroupId id) {
      super(id);
   }
   
   /**
    * Turns the stored prefix back into the full DN, so isRoot, getName and the transformer all
    * work on DNs.
    */
   @Override
   public String getInternalId() {
       return toFolderDn(super.getInternalId());
   }

   /**
    * Plain equals works because toFolderDn returns the ROOT_DN constant itself for the stored
    * "Root".
    */
   public boolean isRoot() {
       return ROOT_DN.equals(getInternalId());
   }

   public String getName() {
       if (isRoot()) {
           return ROOT_FOLDER_NAME;
       }
       String dn = getInternalId();
       String cn;
       // Takes the value of the first RDN, so "OU=Sales,OU=Groups,P" gives "Sales" and a nested
       // "OU=A,OU=B,…" gives only "A". Without an '=' before the first ',' the whole DN is
       // returned.
       int begin = dn.indexOf("=");
       int end = dn.indexOf(",");
       if ((begin > 0) && (end > begin)) {
           cn = dn.substring(begin + 1, end);
       } else {
           cn = dn;
       }
       return cn;
   }
   
    @Override
    public String getAdamFolderId() {
        // The root maps to "/" and any other name is lower-cased, both forms that
        // getDnFromAdamFolderId accepts.
        String folderName = getName();
        return (ROOT_FOLDER_NAME.equals(folderName)) ? ADAM_ROOT_ID : folderName.toLowerCase();
    }
   
   private static class GlobalAccessGroupIdTransformer implements EntityIdTransformer<GlobalAccessGroupId> {
       @Override
       public GlobalAccessGroupIdX fromObjectIdToEntityId(String objectId) {
           // A missing object id means the root folder, so this never returns null.
           return objectId == null ? new GlobalAccessGroupIdX(ROOT_DN) : new GlobalAccessGroupIdX(objectId);
       }

       @Override
       public String fromEntityIdtoObjectId(GlobalAccessGroupId entityId) {
           if (entityId == null) {
               return null;
           }
           GlobalAccessGroupIdX idX;
           if (entityId instanceof GlobalAccessGroupIdX) {
               idX = (GlobalAccessGroupIdX)entityId;
           } else {
               idX = new GlobalAccessGroupIdX(entityId);
           }
           // The root is written back as null, the mirror of the null handling above.
           if (idX.isRoot()) {
               return null;
           } else {
               return idX.getInternalId();
           }
       }
   }

   /**
    * Private, so the nested transform classes below are its only users.
    */
   private static EntityIdTransformer<GlobalAccessGroupId> TRANSFORMER = new GlobalAccessGroupIdTransformer();

   public static class GlobalAccessGroupIdTransform extends ObjectIdToEntityIdTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, GlobalAccessGroupIdX.TRANSFORMER);
      }
   }

   public static class GlobalAccessGroupIdSetTransform extends ObjectIdSetToEntityIdSetTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, GlobalAccessGroupIdX.TRANSFORMER);
      }
   }

   public static class GlobalAccessGroupIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, GlobalAccessGroupIdX.TRANSFORMER);
      }
   }
   
   /**
    * Prints what toInternalId keeps of a sample DN ending in the groups suffix, that is,
    * everything before ",OU=Groups,".
    */
   public static void main(String[] args) {
       String s = GlobalAccessGroupIdX.toInternalId("GlobalAccessGroup/NDMxNTY5YTMtZmU5My00ZTIyLWFlOGQtNTY3NDZhMmU4ODJj/T1U9dGVzdDU1NQ,OU=Groups,"
               + getDnSuffixGlobal());
       System.out.println(s);
   }
}
