/*
 * Scans machines that are in error, grouped by pool, and offers to remove them pool by pool.
 * execute fetches a map from PoolHelper whose keys are used as pool DNs and whose values list the
 * error machines. Each pool is filtered through shouldScanPool. For each pool that passes, it
 * checks connectivity, asks to disable the pool, prompts for each machine, and then offers to
 * re-enable provisioning and the pool. A running total of removals across all pools is checked
 * against the limit option before each pool and before each machine.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;
import com.solbevo.vdi.horizondbchk.desktop.MiniVmInformation;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Submode class to scan for errored machines.
 *
 */
public class ScanMachines extends HorizonDbCmd {

   @Override
   public String getCommand() {
      return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdScanMachines);
   }

   @Override
   public String getDescription() {
      return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdScanMachinesDescription);
   }

   @Override
   public LinkedHashSet<String> getRequiredArguments() {
      return new LinkedHashSet<>();
   }

   @Override
   public LinkedHashSet<String> getOptionalArguments() {
      return new LinkedHashSet<>(Arrays.asList(OPT_NAME_DESKTOP, OPT_NAME_LIMIT, OPT_NAME_FORCE));
   }

   /**
    * Returns the pool to scan, or null to skip it. With a desktop option, only the pool of that
    * name passes; without one, only VC-provisioned pools pass. An unknown DN is logged and also
    * yields null, since poolInfo is null in that branch.
    */
   private MiniPoolInformation shouldScanPool(String poolDn) throws Exception {
      MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
      MiniPoolInformation poolInfo = tracker.getPoolInformation(poolDn);
      if (poolInfo == null) {
         log.printMessage(Messages.ErrFailedToFindPool, Util.nameFromDn(poolDn));
      } else if (StringUtils.isNotEmpty(optValueDesktop)) {
         if (!poolInfo.getName().equals(optValueDesktop)) {
            return null;
         }
      } else if (!poolInfo.getPoolType().isVcProvisioned()) {
         return null;
      }
      return poolInfo;
   }

   @Override
   public int execute() throws Exception {
      MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
      HashMap<String, List<MiniVmInformation>> errorMachines =
         PoolHelper.getErrorMachines();
      int totalVmsRemoved = 0;

      // Check if desktop is specified, in which to check if it is a valid desktop
      // and if it is a vc provisioned pool. An error message is shown if it fails either.
      if (StringUtils.isNotEmpty(optValueDesktop)) {
         // When a desktop is named, it is validated once here, so shouldScanPool only needs to
         // compare names later.
         MiniPoolInformation poolInfo = tracker.getPoolByName(optValueDesktop);
         if (poolInfo == null) {
            log.printMessage(Messages.ErrFailedToFindPool, optValueDesktop);
            return -1;
         } else if (!poolInfo.getPoolType().isVcProvisioned()) {
            log.printMessage(Messages.ErrOnlyVcProvisionedPoolsSupported, optValueDesktop);
            return -1;
         }
      }

      for (Map.Entry<String, List<MiniVmInformation>> entry : errorMachines.entrySet()) {
         // Checked before each pool so that a limit reached in an earlier pool stops the scan. For
         // example, with a limit of 3 and pools that remove 2 and then 1 machine, the third pool
         // is never opened.
         if (totalVmsRemoved >= optValueLimit) {
            log.printMessage(Messages.MsgMachineDeleteLimitReached, I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionLimit));
            break;
         }

         String poolDn = entry.getKey();
         List<MiniVmInformation> poolErrorVms = entry.getValue();
         // Skip if no machines were found with errors
         if (poolErrorVms.size() == 0) {
            continue;
         }
         // Check whether to scan pool based on cmd args.
         MiniPoolInformation poolInfo = shouldScanPool(poolDn);
         if (poolInfo == null) {
            continue;
         }

         log.printMessage(Messages.MsgProcessingDesktopPool, Util.nameFromDn(poolDn));
         try (HorizonDbLog.Indent i = log.indent()) {
            log.LogPoolInfo(poolInfo);
         }

         int poolVmsRemoved = 0;
         PoolHelper poolHelper = new PoolHelper(this, poolInfo);

         // A connectivity failure aborts the whole scan with -1, even when earlier pools have
         // already been handled.
         boolean connected = poolHelper.checkConnectivity();
         if (!connected) {
            log.printMessage(Messages.ErrConnectivity);
            return -1;
         }

         // The pool must be disabled before any removal; if the user declines, this pool is
         // skipped and the scan moves on to the next one.
         boolean poolDisabled = poolHelper.promptDisablePool();
         if (!poolDisabled) {
            log.printMessage(Messages.MsgSkippingDesktopPool, poolInfo.getName());
            continue;
         }

         for (MiniVmInformation vmInfo : poolErrorVms) {
            if (totalVmsRemoved >= optValueLimit) {
               log.printMessage(Messages.MsgMachineDeleteLimitReached, I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionLimit));
               break;
            }
            log.printMessage(Messages.MsgMachineHasErrors, vmInfo.getName());
            try (HorizonDbLog.Indent i = log.indent()) {
               log.LogVmInfo(vmInfo);
            }
            // Only confirmed removals count toward the per-pool and overall totals.
            boolean removed = poolHelper.promptRemoveMachine(poolInfo.getName(), vmInfo.getName());
            if (removed) {
               poolVmsRemoved += 1;
               totalVmsRemoved += 1;
            }
         }
         // Provisioning is offered back only when this pool lost at least one machine. Enabling
         // the pool is always offered and is told whether anything was removed.
         if (poolVmsRemoved > 0) {
            poolHelper.promptEnableProvisioning();
         }
         poolHelper.promptEnablePool(poolVmsRemoved > 0);
      }
      return 0;
   }
}
