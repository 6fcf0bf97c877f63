package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

/**
 * Finds the VMs of a virtual center's SE sparse pools whose space reclamation baseline has not
 * been taken yet and takes it, so that the controller can later tell how much space each could
 * give back.
 */
public class SeSparseScanTask extends SimpleLooperFederatedTask {

   private static final Logger log = Logger.getLogger(SeSparseScanTask.class);

   private static final int INTERVAL_MS = 60 * 60 * 1000;

   /**
    * Starts the task of a virtual center.
    */
   public static class Factory {

      private Factory() {
      }

      public static void startTask(String vcDn) {
         registerAndStart(new SeSparseScanTask(vcDn));
      }
   }

   private final String vcDn;

   public SeSparseScanTask() {
      this(null);
   }

   public SeSparseScanTask(String vcDn) {
      this.vcDn = vcDn;
   }

   @Override
   protected String getTaskName() {
      return getClass().getSimpleName() + "-" + Util.nameFromDn(vcDn);
   }

   @Override
   public TaskImpl createTaskImpl(String factoryName, String taskName) {
      return new SeSparseScanTask(vcDn);
   }

   @Override
   protected void looperStartup() {
   }

   @Override
   protected void looperContents() {
      VirtualCenterDriver vcd = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
      if (vcd != null) {
         for (PoolInformation pool : DesktopTracker.getInstance().getPoolsForDriver(vcd)) {
            if (!pool.isSeSparseFormatEnabled()) {
               continue;
            }
            for (VmInformation vm : pool.getVms()) {
               if (vm.getSpaceReclamationStatus() == null) {
                  log.debug("Taking SE sparse baseline of " + vm.getName());
                  SeSparseSpaceHeuristic.initSeSparseHeuristicInfo(vm);
               }
            }
         }
      }
      looperWait(INTERVAL_MS);
   }

   @Override
   protected void looperTeardown() {
   }
}
