/*
 * Holds one data disk record with its owning VM, pool, user SID, folder and other DN references,
 * and splits its bracketed datastore path into datastore, folder path, file name and short name.
 * The four derived fields are recomputed whenever the datastore path is set, through the full
 * constructor or setDatastorePath, and have no setters of their own, so they always match the
 * current path.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataDisk {

   /* Attributes */
   private String id = null;
   /**
    * Source of dataStore, name, path and shortName; change it only through setDatastorePath so
    * those fields are derived again.
    */
   private String datastorePath = null;
   private String vmDN = null;
   private String lastPoolDN = null;
   private DataDiskType diskType = null;
   private String controllerType = null;
   private String description = null;
   private String userSID = null;
   private String adminFolderDN = null;
   private String vcDN = null;
   private String dataCenter = null;
   private String diskError = null;
   private Date lastArchiveTime = null;
   /**
    * Derived by parseDatastorePath; null when the path is null or does not match the bracket
    * pattern.
    */
   private String dataStore = null;
   private String name = null;
   private String path = null;
   private String shortName = null;
   private String objectGuid;

   public enum DataDiskType {
      UNATTACHED,
      PRIMARY,
      SECONDARY,
      DELETING
   }


   /**
    * No-arg constructor
    */
   public DataDisk() {
   }


   /**
    * Constructor
    */
   public DataDisk(String id, String description, DataDiskType diskType, String controllerType, String datastorePath,
                   String lastPoolDN, String vmDN, String userSID, String vcDN, String dataCenter, String diskError, Date lastArchiveTime,
                   String adminFolderDn, String objectGUID) {
      this.id = id;
      this.description = description;
      this.controllerType = controllerType;
      this.datastorePath = datastorePath;
      // Runs right after datastorePath is assigned because parseDatastorePath reads that field;
      // called before the assignment it would see null and leave all four derived fields null.
      this.parseDatastorePath();
      this.diskType = diskType;
      this.lastPoolDN = lastPoolDN;
      this.vmDN = vmDN;
      this.userSID = userSID;
      this.vcDN = vcDN;
      this.dataCenter = dataCenter;
      this.diskError = diskError;
      this.lastArchiveTime = lastArchiveTime;
      this.adminFolderDN = adminFolderDn;
      this.objectGuid = objectGUID;
   }


   public String getId() {
      return id;
   }


   public void setId(String id) {
      this.id = id;
   }


   public String getDescription() {
      return description;
   }


   public void setDescription(String description) {
      this.description = description;
   }


   public String getDatastorePath() {
      return datastorePath;
   }


   public void setDatastorePath(String datastorePath) {
      this.datastorePath = datastorePath;
      // Derives the fields again so getDataStore, getName, getPath and getShortName match the new
      // path; a null path clears them.
      this.parseDatastorePath();
   }


   private void parseDatastorePath() {
      // Cleared first so a path that is null or fails to match keeps no values left over from an
      // earlier path.
      this.dataStore = null;
      this.name = null;
      this.path = null;
      this.shortName = null;
      if (this.datastorePath != null) {
         // Parse the datastore path into data store, path and name
         Pattern dsPattern = Pattern.compile("\\[(.+)\\](.+)");
         Matcher matcher = dsPattern.matcher(this.datastorePath);
         if (matcher.matches() && matcher.groupCount() == 2) {
            this.dataStore = matcher.group(1).trim();
            this.name = matcher.group(2).trim();
         }
         // name stays null when the match fails, so path and shortName stay null as well.
         if (this.name != null) {
            int lastSlash = this.name.lastIndexOf("/");
            // Splits at the last slash, e.g. "vm01/disk.vmdk" gives path "vm01" and name
            // "disk.vmdk"; with no slash or a slash only at index 0 the else branch keeps name
            // whole, leading slash included, and sets path to "/".
            if (lastSlash > 0) {
               this.path = this.name.substring(0, lastSlash);
               this.name = this.name.substring(lastSlash + 1, this.name.length());
            }
            else {
               this.path = "/";
            }
            // A name longer than 42 characters gives a shortName of its first length-42
            // characters, e.g. a 50-character name yields its first 8; names of 42 or fewer are
            // used unchanged.
            if (this.name.length() > 42) {
               this.shortName = this.name.substring(0, this.name.length() - 42);
            }
            else {
               this.shortName = this.name;
            }
         }
      }
   }


   public String getVmDN() {
      return vmDN;
   }


   public void setVmDN(String vmDN) {
      this.vmDN = vmDN;
   }


   public String getLastPoolDN() {
      return lastPoolDN;
   }


   public void setLastPoolDN(String lastPoolDN) {
      this.lastPoolDN = lastPoolDN;
   }


   public DataDiskType getDiskType() {
      return diskType;
   }


   public void setDiskType(DataDiskType diskType) {
      this.diskType = diskType;
   }


   public String getControllerType() {
      return controllerType;
   }


   public void setControllerType(String controllerType) {
      this.controllerType = controllerType;
   }


   public String getUserSID() {
      return userSID;
   }


   public void setUserSID(String userSID) {
      this.userSID = userSID;
   }


   public String getAdminFolderDN() {
      return adminFolderDN;
   }


   public void setAdminFolderDN(String adminFolderDN) {
      this.adminFolderDN = adminFolderDN;
   }


   public String getVcDN() {
      return vcDN;
   }


   public void setVcDN(String vcDN) {
      this.vcDN = vcDN;
   }


   public String getDataCenter() {
      return dataCenter;
   }


   public void setDataCenter(String dataCenter) {
      this.dataCenter = dataCenter;
   }


   public String getDiskError() {
      return diskError;
   }


   public void setDiskError(String diskError) {
      this.diskError = diskError;
   }


   public Date getLastArchiveTime() {
      return lastArchiveTime;
   }


   public void setLastArchiveTime(Date lastArchiveTime) {
      this.lastArchiveTime = lastArchiveTime;
   }


   /**
    * This and the next three getters return values set only by parseDatastorePath, and any of them
    * may be null.
    */
   public String getDataStore() {
      return dataStore;
   }


   public String getName() {
      return name;
   }


   public String getPath() {
      return path;
   }


   public String getShortName() {
      return shortName;
   }


   /**
    * Set only by the full constructor; there is no setter.
    */
   public String getObjectGuid() {
      return objectGuid;
   }

}
