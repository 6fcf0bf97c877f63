package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;
import com.solbevo.vdi.horizondbchk.desktop.MiniVmInformation;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Submode class to remove machine.
 *
 */
public class RemoveMachine extends HorizonDbCmd {

   @Override
   public String getCommand() {
      return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdRemoveMachine);
   }

   @Override
   public String getDescription() {
      return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdRemoveMachineDescription);
   }

   @Override
   public LinkedHashSet<String> getRequiredArguments() {
      return new LinkedHashSet<>(Arrays.asList(OPT_NAME_MACHINE));
   }

   @Override
   public LinkedHashSet<String> getOptionalArguments() {
      return new LinkedHashSet<>(Arrays.asList(OPT_NAME_DESKTOP, OPT_NAME_FORCE, OPT_NAME_NO_ERROR_CHECK));
   }

   @Override
   public int execute() throws Exception {
      MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
      // Looked up by name in the tracker cache. Null means no cached machine has that name, which
      // sends the command to the desktop option branch.
      MiniVmInformation vmInfo = tracker.getMachineInfoByName(optValueMachine);
      MiniPoolInformation poolInfo = null;
      if (vmInfo != null) {
         // We found it in LDAP
         MiniPoolInformation vmPoolInfo = tracker.getPoolInformation(vmInfo.getPoolDn());
         // The machine names a pool DN that is not cached, so the command fails because nothing
         // can be removed without its pool.
         if (vmPoolInfo == null) {
            log.printMessage(Messages.ErrFailedToFindPool, vmInfo.getPoolDn());
            return -1;
         }
         // We attempt to retrieve the full pool information.
         poolInfo = PoolHelper.findPoolInformation(vmPoolInfo.getName(), optValueMachine, vmInfo);
         // When full pool information is not found, the missing and error checks are skipped and
         // poolInfo stays null, so nothing below runs and 0 is returned.
         if (poolInfo != null) {
            // We found the full pool information
            MachineHelper machineHelper = new MachineHelper(this, poolInfo);
            String moid = machineHelper.getVmMoid(vmInfo.getVmPath());
            if (StringUtils.isEmpty(moid)) {
               // No moid for the vm path, so treat the machine as missing.
               vmInfo.setMissing(true);
            }

            // At this point, if we still havent confirmed a missing machine,
            // we perform an error check on the machine unless the option
            // for no error check is provided.
            if (!optValueNoErrorCheck) {
               VM.VmState state = vmInfo.getVmState();
               // Only a missing machine or one in CLONINGERROR or ERROR state may be removed. A
               // healthy one is refused with a hint naming the no-error-check option.
               if (!vmInfo.isMissing() && state != VM.VmState.CLONINGERROR && state != VM.VmState.ERROR) {
                  log.printMessage(Messages.MsgMachineHasNoErrors
                     , vmInfo.getName()
                     , com.solbevo.vdi.commonutils.I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.OptionNoErrorCheck));
                  return -1;
               }
            }
         }
      } else if (optValueDesktop != null) {
         // We didnt find it, but we got a desktop defined
         poolInfo = PoolHelper.findPoolInformation(optValueDesktop, optValueMachine, null);
      } else {
         // Unknown machine and no desktop given, so there is nothing to work with.
         log.printMessage(Messages.ErrNotFound);
         return -1;
      }

      // poolInfo is null when no usable pool was found. Then nothing is changed and 0 is still
      // returned.
      if (poolInfo != null) {
         PoolHelper poolHelper = new PoolHelper(this, poolInfo);
         boolean connected = poolHelper.checkConnectivity();
         if (!connected) {
            log.printMessage(Messages.ErrConnectivity);
            return -1;
         }

         // Prompt for confirmation
         boolean poolDisabled = poolHelper.promptDisablePool();
         if (!poolDisabled) {
            log.printMessage(Messages.MsgSkippingMachine, optValueMachine);
         } else {
            if (vmInfo != null) {
               // Found from LDAP
               log.printMessage(Messages.MsgFoundMachine, optValueMachine);
               try (HorizonDbLog.Indent i = log.indent()) {
                  log.LogVmInfo(vmInfo);
               }
            }

            // optValueDesktop may be null here when the machine was found in LDAP.
            boolean removed = poolHelper.promptRemoveMachine(optValueDesktop, optValueMachine);
            if (removed) {
               poolHelper.promptEnableProvisioning();
            }
            // Offered whether or not removal succeeded, so a pool disabled above can be
            // re-enabled. Provisioning is only offered after a removal.
            poolHelper.promptEnablePool(removed);
         }
      }

      return 0;
   }
}
