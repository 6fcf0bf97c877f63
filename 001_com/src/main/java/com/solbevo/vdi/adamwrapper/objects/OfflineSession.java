/*
 * Wraps a VM together with the pool it belongs to and exposes its offline checkout state, reading
 * most values from the VM on each call. A few values are held locally. Display names, the user SID
 * and the checkout expiry are set by the caller. A hostname or IP address set here overrides the
 * VM's value when it is not blank. The class also derives values: the elapsed checkout time in
 * words, whether a replication request is still outstanding, and whether the session is a CVP or a
 * plain offline one.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class OfflineSession {

   public enum OfflineSessionType {
      UNKNOWN, OFFLINE, CVP
   };

   /**
    * Used to cut the elapsed checkout time down to whole minutes.
    */
   private final long msecInMin = 60 * 1000; // 1 minute in millisecond
   /**
    * Returned when less than one minute has passed or when the checkout time lies in the future.
    */
   private final String ZERO_MINUTE = "0D,0H,0M";

   private VM vm = null;
   private String poolId = null;
   private String userDisplayName = null;
   private String userSid = null;
   private String desktopDisplayName = null;
   private Date checkoutExpirationTime = null;
   private String offlineHostname = null;
   private String offlineIPAddress = null;

   /**
    * Nearly every getter dereferences the VM, so it must not be null.
    */
   public OfflineSession(VM vm, String poolId) {
      this.vm = vm;
      this.poolId = poolId;
   }

   public Date getCheckoutExpirationTime() {
      return checkoutExpirationTime;
   }

   public void setCheckoutExpirationTime(Date checkoutExpirationTime) {
      this.checkoutExpirationTime = checkoutExpirationTime;
   }

   public String getDesktopDisplayName() {
      return desktopDisplayName;
   }

   public void setDesktopDisplayName(String desktopDisplayName) {
      this.desktopDisplayName = desktopDisplayName;
   }

   public String getCheckoutDuration() {
      long checkoutTimeLong = 0L;
      Date checkoutTime = vm.getCheckoutTime();
      // With no checkout time, the start stays at 0, so the duration is measured from the epoch.
      if (null != checkoutTime) {
         checkoutTimeLong = checkoutTime.getTime();
      }
      long duration = System.currentTimeMillis() - checkoutTimeLong;

      if (duration < 0)
         return ZERO_MINUTE;

      // Truncate to whole minutes
      duration = Math.round(duration / msecInMin) * msecInMin;
      // The long division in the previous step already drops the remainder before rounding, so
      // 150000 ms becomes 2 and then 120000 ms, while 59000 ms becomes 0 and returns the zero
      // string here.
      if (duration == 0)
         return ZERO_MINUTE;

      // Both flags drop zero-valued leading and trailing units, so 120000 ms reads as 2 minutes
      // rather than a padded day, hour and minute string.
      return DurationFormatUtils.formatDurationWords(duration, true, true);
   }

   public String getVmId() {
      return vm.getId();
   }

   public String getOfflineUser() {
      return vm.getOfflineUser();
   }

   public String getOfflineUserDisplayName() {
      return userDisplayName;
   }

   public void setOfflineUserDisplayName(String userDisplayName) {
      this.userDisplayName = userDisplayName;
   }

   public String getOfflineUserSid() {
      return userSid;
   }

   public void setOfflineUserSid(String userSid) {
      this.userSid = userSid;
   }

   public void setOfflineHostname(String hostname) {
      this.offlineHostname = hostname;
   }

   /**
    * A blank local value, meaning null, empty or whitespace only, falls back to the VM's hostname;
    * the IP address getter below follows the same rule.
    */
   public String getOfflineHostname() {
      if (StringUtils.isNotBlank(offlineHostname))
         return offlineHostname;
      else
         return vm.getOfflineHostname();
   }

   public String getPoolId() {
      return poolId;
   }

   public String getOfflineState() {
      return vm.getOfflineState();
   }

   public String getOfflineCheckinType() {
      return vm.getOfflineCheckinType();
   }

   public boolean getOfflinePendingRollback() {
      return vm.getOfflinePendingRollback();
   }

   public Date getOfflineLastPing() {
      return vm.getOfflineLastPing();
   }

   public Date getOfflineRequestedReplicationTime() {
      return vm.getOfflineRequestedReplicationTime();
   }

   public Date getOfflineLastBackup() {
      return vm.getOfflineLastBackup();
   }
   
   /**
    * Replication counts as pending only when both dates exist and the last backup is strictly
    * earlier than the request. Equal times, or a missing date, count as not pending.
    */
   public boolean getReplicationPending() {
      boolean pending = false;
      Date lastSync = vm.getOfflineLastBackup();
      Date request = vm.getOfflineRequestedReplicationTime();
      if (lastSync != null && request != null) {
         pending = lastSync.before(request);
      }
      return pending;
   }

   public Date getCheckoutTime() {
      return vm.getCheckoutTime();
   }

   public String getOfflineAuthKey() {
      return vm.getOfflineAuthKey();
   }

   public String getOfflineDataKey() {
      return vm.getOfflineDataKey();
   }

   public String getOfflineObfuscationKey() {
      return vm.getOfflineObfuscationKey();
   }

   public String getOfflineGUID() {
      return vm.getOfflineGUID();
   }

   public void setOfflineIPAddress(String ip) {
      this.offlineIPAddress = ip;
   }

   public String getOfflineIPAddress() {
      if (StringUtils.isNotBlank(offlineIPAddress))
         return offlineIPAddress;
      else
         return vm.getOfflineIPAddress();
   }

   public String getOfflineAnchorSnapshotMOID() {
      return vm.getOfflineAnchorSnapshotMOID();
   }

   public List<String> getOfflinePrevAnchorSnapshotMOID() {
      return vm.getOfflinePrevAnchorSnapshotMOID();
   }

   public String getOfflineAnchorDiskCIDs() {
      return vm.getOfflineAnchorDiskCIDs();
   }

   public String getIpHostNumber() {
      return vm.getIpHostNumber();
   }

   public String getVmDisplayName() {
      return vm.getDisplayName();
   }

   public String getAdminFolderDn() {
      return vm.getAdminFolderDN();
   }

   /**
    * This returns only CVP or OFFLINE, never UNKNOWN: a non-blank endpoint DN on the VM marks a
    * CVP session, and anything else is an offline one.
    */
   public OfflineSessionType getOfflineSessionType() {
      if (StringUtils.isNotBlank(vm.getOfflineEndpointDN()))
         return OfflineSessionType.CVP;
      else
         return OfflineSessionType.OFFLINE;
   }
}
