package com.solbevo.vdi.coreadmin.vccache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A virtual machine of a virtual center, with the parts of its configuration, runtime state and
 * extra config that the desktop controller watches.
 */
public class CachedVirtualMachine extends CachedObject {

   /**
    * The extra config entries the cache keeps, by their key in the VM's configuration.
    */
   public enum ExtraConfig {
      MACHINE_ID_FILTERED("machine.id"),
      GUESTINFO_VDMAGENT_ERRORCODE("guestinfo.vdmagent.errorcode"),
      GUESTINFO_VDMAGENT_ERRORTEXT("guestinfo.vdmagent.errortext"),
      GUESTINFO_VDMAGENT_ACTIVEBROKER("guestinfo.vdmagent.activebroker"),
      GUESTINFO_CUSTOMIZATION_STATE("guestinfo.customization.state"),
      MAX_HEIGHT("svga.maxHeight"),
      MAX_WIDTH("svga.maxWidth"),
      NUM_DISPLAYS("svga.numDisplays"),
      ENABLE_3D("mks.enable3d"),
      USE_3D_RENDERER("mks.use3dRenderer"),
      HPET0_PRESENT("hpet0.present"),
      SCHED_MEM_PSHARE_SALT("sched.mem.pshare.salt"),
      SVGA_ENABLE_SCREEN_DMA("svga.enableScreenDMA");

      private final String key;

      ExtraConfig(String key) {
         this.key = key;
      }

      public String getKey() {
         return key;
      }

      /**
       * @return the constant for the extra config key, null when the cache does not keep it
       */
      public static ExtraConfig fromKey(String key) {
         for (ExtraConfig c : values()) {
            if (c.key.equalsIgnoreCase(key)) {
               return c;
            }
         }
         return null;
      }
   }

   /** The VM's power state, as its runtime reports it. */
   public enum PowerState {
      POWERED_ON("poweredOn"), POWERED_OFF("poweredOff"), SUSPENDED("suspended");

      private final String value;

      PowerState(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return value;
      }
   }

   /** The VM's overall health as the VC rates it; GREY means unknown. */
   public enum Status {
      GREEN, YELLOW, RED, GREY
   }

   private final Map<ExtraConfig, String> extraConfig = new ConcurrentHashMap<>();
   private volatile String parentFolderMoid;
   private volatile String configGuestId;
   private volatile String configVersion;
   private volatile String guestId;
   private volatile Status overallStatus;
   private volatile PowerState runtimePowerState;
   private volatile Long runtimeBootTime;
   private volatile String summaryRuntimeHost;
   private volatile Long svgaVramSize;
   private volatile Long videoCardGraphicsMemorySizeInKB;
   private volatile List<String> virtualDiskIds;
   private volatile long toLastUpdateTime;

   public CachedVirtualMachine(String vcGuid, String moid) {
      super(vcGuid, moid);
   }

   public static CachedVirtualMachine get(String vcGuid, String moid) throws NotInCacheException {
      return get(CachedVirtualMachine.class, vcGuid, moid);
   }

   public static List<String> getMoids(String vcGuid) throws NotInCacheException {
      return getMoids(CachedVirtualMachine.class, vcGuid);
   }

   /**
    * @return the entry's value, null when the VM has none
    */
   public String getExtraConfig(ExtraConfig key) {
      return extraConfig.get(key);
   }

   /**
    * Sets the entry; a null value removes it.
    */
   public void setExtraConfig(ExtraConfig key, String value) {
      if (value == null) {
         extraConfig.remove(key);
      } else {
         extraConfig.put(key, value);
      }
   }

   public String getParentFolderMoid() {
      return parentFolderMoid;
   }

   public void setParentFolderMoid(String parentFolderMoid) {
      this.parentFolderMoid = parentFolderMoid;
   }

   /** @return the guest OS the VM is configured for, e.g. "windows9_64Guest" */
   public String getConfigGuestId() {
      return configGuestId;
   }

   public void setConfigGuestId(String configGuestId) {
      this.configGuestId = configGuestId;
   }

   /** @return the hardware version, e.g. "vmx-19" */
   public String getConfigVersion() {
      return configVersion;
   }

   public void setConfigVersion(String configVersion) {
      this.configVersion = configVersion;
   }

   /** @return the guest OS the tools report, null while they do not run */
   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public Status getOverallStatus() {
      return overallStatus;
   }

   public void setOverallStatus(Status overallStatus) {
      this.overallStatus = overallStatus;
   }

   public PowerState getRuntimePowerState() {
      return runtimePowerState;
   }

   /** @return the power state as the VC names it ("poweredOn", ...), null when unknown */
   public String getRuntimePowerStateString() {
      return runtimePowerState == null ? null : runtimePowerState.toString();
   }

   public void setRuntimePowerState(PowerState runtimePowerState) {
      this.runtimePowerState = runtimePowerState;
   }

   /** @return when the VM last booted, in epoch milliseconds, null when unknown */
   public Long getRuntimeBootTime() {
      return runtimeBootTime;
   }

   public void setRuntimeBootTime(Long runtimeBootTime) {
      this.runtimeBootTime = runtimeBootTime;
   }

   /** @return the moid of the host the VM runs on */
   public String getSummaryRuntimeHost() {
      return summaryRuntimeHost;
   }

   public void setSummaryRuntimeHost(String summaryRuntimeHost) {
      this.summaryRuntimeHost = summaryRuntimeHost;
   }

   /** @return the video card's memory in KB, null when unknown */
   public Long getSvgaVramSize() {
      return svgaVramSize;
   }

   public void setSvgaVramSize(Long svgaVramSize) {
      this.svgaVramSize = svgaVramSize;
   }

   /** @return the video card's 3D graphics memory in KB, null when unknown */
   public Long getVideoCardGraphicsMemorySizeInKB() {
      return videoCardGraphicsMemorySizeInKB;
   }

   public void setVideoCardGraphicsMemorySizeInKB(Long videoCardGraphicsMemorySizeInKB) {
      this.videoCardGraphicsMemorySizeInKB = videoCardGraphicsMemorySizeInKB;
   }

   /** @return the cache ids of the VM's disks (see CachedVirtualDisk) */
   public List<String> getVirtualDiskIds() {
      return virtualDiskIds;
   }

   public void setVirtualDiskIds(List<String> virtualDiskIds) {
      this.virtualDiskIds = virtualDiskIds;
   }

   /** @return when the cache last read the VM, in epoch milliseconds */
   public long getTOLastUpdateTime() {
      return toLastUpdateTime;
   }

   public void setTOLastUpdateTime(long toLastUpdateTime) {
      this.toLastUpdateTime = toLastUpdateTime;
   }

   private volatile String configGuestFullName;

   /** @return the configured guest OS's full name, e.g. "Microsoft Windows 10 (64-bit)" */
   public String getConfigGuestFullName() {
      return configGuestFullName;
   }

   public void setConfigGuestFullName(String configGuestFullName) {
      this.configGuestFullName = configGuestFullName;
   }
}
