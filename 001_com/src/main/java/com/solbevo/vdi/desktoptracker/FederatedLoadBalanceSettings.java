package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pushes a farm's changed load balancing settings to all of its agents. It runs as a federated
 * task, so one broker of the cluster does the pushing: while it runs it is the tracker's load
 * balancing settings callback.
 */
public class FederatedLoadBalanceSettings extends SimpleLooperFederatedTask implements LBSettingsCallback {

   private static final Logger logger = Logger.getLogger(FederatedLoadBalanceSettings.class);

   /**
    * Starts the task in the cluster (once; later calls find it running).
    */
   public static void startSendLoadBalancingSettingsTask() {
      registerAndStart(new FederatedLoadBalanceSettings());
   }

   @Override
   protected void looperStartup() {
      DesktopTracker.getInstance().registerLBSettingsCallbackClient(this);
   }

   @Override
   protected void looperContents() {
      // nothing to do between pushes: wait until the task is stopped
      looperWait(0);
   }

   @Override
   protected void looperTeardown() {
      DesktopTracker.getInstance().unRegisterLBSettingsCallbackClient(this);
   }

   /**
    * Sends the settings to every machine of the farm in one message; machines that do not answer
    * within the timeout are logged.
    */
   @Override
   public void onLBSettingsChange(String farmDn, long timeoutMs, Map<String, String> lbSettings) {
      PoolInformation farm = DesktopTracker.getInstance().getPoolInformation(farmDn);
      if (farm == null) {
         logger.debug("Farm {} is not tracked, load balancing settings not pushed", farmDn);
         return;
      }
      Set<String> machineDns = new HashSet<>();
      for (MachineInformation machine : farm.getMachines()) {
         machineDns.add(machine.getNormalizedItemDn());
      }
      if (machineDns.isEmpty()) {
         return;
      }
      logger.debug("Pushing load balancing settings of farm {} to {} machines", farmDn, machineDns.size());
      SDMessageManager msg = new SDMessageManager(machineDns, (int) timeoutMs, farmDn);
      Map answers = msg.sendMessage(SDMessageManager.PUSH_LB_SETTINGS, new HashMap<>(lbSettings));
      for (String dn : machineDns) {
         if (answers == null || !answers.containsKey(dn)) {
            logger.warn("Machine {} did not take the load balancing settings of farm {}", dn, farmDn);
         }
      }
   }
}
