/*
 * Holds a desktop's directory attributes: identity, display text, pool and admin-folder DNs, user
 * SID DNs, protocol and Flash settings, tags, category folder and session options. Most values
 * arrive through one constructor, and the getters add fallbacks: an empty description instead of
 * null, and the cn when no display name is set. getDesktopId builds a DN from the cn and the
 * context's desktop base DN, and ID_COMPARATOR orders desktops by id, then by display name.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Desktop {
   public enum Protocols {
      RDP,
      RGS,
      PCOIP,
      BLAST,
      ICA,
      CONSOLE,
      LOCALVM,
      UNKNOWN,
      ULTRA
   };

   /*
    *  Flash quality levels
    */
   public enum FlashQuality {
      NO_CONTROL,
      LOW,
      MEDIUM,
      HIGH
   }

   /*
    *  Flash throttling levels
    */
   public enum FlashThrottling {
      DISABLED,
      CONSERVATIVE,
      MODERATE,
      AGGRESSIVE
   }


   /* Attributes */
   private String cn = null;
   private String description = null;
   private String displayName = null;
   private boolean disabled = false;
   private String poolDN = null;
   /**
    * Holds the list reference passed to the constructor; no copy is made, so later changes to that
    * list show through getUserSidDNs.
    */
   private List<String> userSidDNs = null;
   private int markedForDelete;
   private String adminFolderDN;
   /**
    * Not set by the constructor; stays null until setSupportedProtocols is called.
    */
   private List<String> supportedProtocols = null;
   private Protocols defaultProtocol;
   private boolean allowOverrideProtocol;
   private FlashQuality flashQualityLevel;
   private FlashThrottling flashThrottlingLevel;
   private List<String> tags;
   private String categoryFolderName;
   private boolean clientRestrictions;
   private boolean multiSessionAllowed;

   private List<String> shortcutCreationLocations;
   private String objectGUID = null;


   /**
    * The id argument is stored as cn and allowMultiSessionPerUser as multiSessionAllowed; list
    * arguments are kept by reference, and supportedProtocols is left null.
    */
   public Desktop(String id, String description, String displayName, boolean disabled, String poolDN, List<String> userSIDs, int markedForDelete,
                  Protocols defaultProtocol, boolean allowOverrideProtocol, FlashQuality flashQuality, FlashThrottling flashThrottlingLevel,
                  String adminFolderDN, List<String> tags, String categoryFolderName, boolean clientRestrictions, List<String> shortcutCreationLocations,
                  boolean allowMultiSessionPerUser, String objectGUID) {
      this.cn = id;
      this.description = description;
      this.displayName = displayName;
      this.disabled = disabled;
      this.poolDN = poolDN;
      this.userSidDNs = userSIDs;
      this.markedForDelete = markedForDelete;
      this.defaultProtocol = defaultProtocol;
      this.allowOverrideProtocol = allowOverrideProtocol;
      this.flashQualityLevel = flashQuality;
      this.flashThrottlingLevel = flashThrottlingLevel;
      this.adminFolderDN = adminFolderDN;
      this.tags = tags;
      this.categoryFolderName = categoryFolderName;
      this.clientRestrictions = clientRestrictions;
      this.shortcutCreationLocations = shortcutCreationLocations;
      this.multiSessionAllowed = allowMultiSessionPerUser;
      this.objectGUID = objectGUID;
   }


   public String getId() {
      return cn;
   }


   public void setId(String id) {
   }


   public String getDescription() {
      // Never returns null: a null description reads as an empty string.
      return (description == null) ? "" : description;
   }


   public void setDescription(String description) {
   }


   public String getDisplayName() {
      // isNotEmpty treats both null and "" as missing, so an unset or empty display name falls
      // back to the cn, e.g. cn "pool1" with displayName "" returns "pool1".
      if (StringUtils.isNotEmpty(displayName)) {
         return displayName;
      }
      return cn;
   }


   public void setDisplayName(String displayName) {

   }


   public String getPoolDN() {
      return poolDN;
   }



   public boolean isDisabled() {
      return disabled;
   }


   public void setDisabled(boolean disabled) {
   }


   public List<String> getUserSidDNs() {
      return userSidDNs;
   }


   public int getMarkedForDelete() {
      return markedForDelete;
   }


   public void setMarkedForDelete(int markedForDelete) {
      this.markedForDelete = markedForDelete;
   }

   /**
    * @return  e.g. "CN=pool1,OU=Applications,OU=Desktops,DC=corp,DC=example"
    */
   public String getDesktopId(VDIContext ctx) {
      // ctx must be non-null because its desktop base DN is appended after the comma; a null cn is
      // appended by StringBuilder as the text "null".
      StringBuilder desktopId = new StringBuilder();
      desktopId.append("CN=");
      desktopId.append(cn);
      desktopId.append(",");
      desktopId.append(ctx.getDesktopBaseDN());
      return desktopId.toString();
   }


   public boolean isAllowOverrideProtocol() {
      return allowOverrideProtocol;
   }


   public Protocols getDefaultProtocol() {
      return defaultProtocol;
   }


   public FlashQuality getFlashQualityLevel() {
      return flashQualityLevel;
   }


   public FlashThrottling getFlashThrottlingLevel() {
      return flashThrottlingLevel;
   }


   public String getAdminFolderDN() {
      return adminFolderDN;
   }


   /**
    * Holds no state, so the single shared ID_COMPARATOR instance can be reused across sorts.
    */
   private static class IdComparator implements Comparator<Desktop> {

      @Override
      public int compare(Desktop desktop1, Desktop desktop2) {
         // The id is the primary key; only ties fall through to the display name, and both
         // comparisons pass the same true flag to Utility.compare.
         int comp = Utility.compare(desktop1.getId(), desktop2.getId(), true);
         if (comp != 0) {
            return comp;
         }

         // When both display names are empty, getDisplayName returns the cn for each, so this
         // compares the already-equal ids again.
         comp = Utility.compare(desktop1.getDisplayName(), desktop2.getDisplayName(), true);
         return comp;
      }
   }

   public static IdComparator ID_COMPARATOR = new IdComparator();

   public List<String> getTags() {
      return tags;
   }

   public List<String> getSupportedProtocols() {
      return supportedProtocols;
   }

   public void setSupportedProtocols(List<String> supportedProtocols) {
      this.supportedProtocols = supportedProtocols;
   }

   public String getCategoryFolderName() {
      return categoryFolderName;
   }

   public void setCategoryFolderName(String categoryFolderName) {
      this.categoryFolderName = categoryFolderName;
   }

   public boolean isClientRestrictions() {
      return clientRestrictions;
   }

   public void setClientRestrictions(boolean clientRestrictions) {
      this.clientRestrictions = clientRestrictions;
   }

   public List<String> getShortcutCreationLocations() {
      return shortcutCreationLocations;
   }

   public void setShortcutCreationLocations(List<String> shortcutCreationLocations) {
      this.shortcutCreationLocations = shortcutCreationLocations;
   }

   public boolean isMultiSessionAllowed() {
      return multiSessionAllowed;
   }

   public void setMultiSessionAllowed(boolean multiSessionAllowed) {
      this.multiSessionAllowed = multiSessionAllowed;
   }

	public String getObjectGUID() {
		return objectGUID;
	}

}
