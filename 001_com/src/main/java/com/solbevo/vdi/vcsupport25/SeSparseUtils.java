package com.solbevo.vdi.vcsupport25;

import com.solbevo.vim25hic.ArrayOfVirtualDevice;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualDeviceFileBackingInfo;
import com.solbevo.vim25hic.VirtualDisk;

/**
 * Space efficient sparse (SE sparse) disks: their unused space can be given back to the datastore.
 */
public final class SeSparseUtils {

   private SeSparseUtils() {
   }

   /**
    * @return true when a disk of the VM is backed by an SE sparse file ("...-sesparse.vmdk")
    */
   public static boolean vmHasSeSparseDisks(VmController25 vm) throws VmException25 {
      Object devices = vm.getProperties(new String[] { "config.hardware.device" })[0];
      if (!(devices instanceof ArrayOfVirtualDevice)) {
         return false;
      }
      for (VirtualDevice device : ((ArrayOfVirtualDevice) devices).getVirtualDevice()) {
         if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo) {
            String file = ((VirtualDeviceFileBackingInfo) device.getBacking()).getFileName();
            if (file != null && file.toLowerCase().endsWith("-sesparse.vmdk")) {
               return true;
            }
         }
      }
      return false;
   }
}
