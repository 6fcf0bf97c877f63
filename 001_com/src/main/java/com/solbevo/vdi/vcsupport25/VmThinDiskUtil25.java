package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.ArrayOfGuestDiskInfo;
import com.solbevo.vim25hic.GuestDiskInfo;

import java.util.List;

/**
 * How full the OS disk of a thin-provisioned (instant clone) VM is, from the guest's own view of
 * its file systems.
 */
public class VmThinDiskUtil25 {

   private final VmController25 vm;
   private final String vmName;
   private final ServiceConnection25 connection;
   private final List<Integer> osDiskKeys;
   private final int osDiskIndex;

   /**
    * @param vmPath inventory path of the VM
    * @param vmName its name, for messages
    * @param resourcePool its resource pool (unused for the guest view)
    * @param osDiskKeys device keys of its OS disks, null when unknown
    * @param osDiskIndex which of the guest's disks is the OS disk, -1 for the system drive
    */
   public VmThinDiskUtil25(String vmPath, String vmName, String resourcePool, ServiceConnection25 connection,
         List<Integer> osDiskKeys, int osDiskIndex) {
      this.vm = new VmController25(vmPath, connection);
      this.vmName = vmName;
      this.connection = connection;
      this.osDiskKeys = osDiskKeys;
      this.osDiskIndex = osDiskIndex;
   }

   /**
    * @return the percentage of the OS disk in use, 0 when the guest does not report its disks
    */
   public Double getOSDiskUsage() throws VmException25 {
      Object disks = connection.getPropertyValue(vm.getReference(), "guest.disk");
      if (!(disks instanceof ArrayOfGuestDiskInfo)) {
         return 0.0;
      }
      List<GuestDiskInfo> list = ((ArrayOfGuestDiskInfo) disks).getGuestDiskInfo();
      GuestDiskInfo os = null;
      if (osDiskIndex >= 0 && osDiskIndex < list.size()) {
         os = list.get(osDiskIndex);
      } else {
         for (GuestDiskInfo d : list) {
            String path = d.getDiskPath();
            if (path != null && (path.equalsIgnoreCase("C:\\") || path.equals("/"))) {
               os = d;
               break;
            }
         }
      }
      if (os == null || os.getCapacity() <= 0) {
         return 0.0;
      }
      return 100.0 * (os.getCapacity() - os.getFreeSpace()) / os.getCapacity();
   }

   @Override
   public String toString() {
      return "VmThinDiskUtil25[" + vmName + ", osDiskKeys=" + osDiskKeys + "]";
   }
}
