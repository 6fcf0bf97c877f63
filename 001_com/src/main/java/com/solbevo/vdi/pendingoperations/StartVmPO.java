package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMOpsTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMTimingProfiler;

/**
 * "Start VM" is a pending operation
 *
 */
public class StartVmPO extends PendingOperation {

   private boolean waitForVm;
   private StartVMTimingProfiler startVMTimings =  null;

   /**
    * @return the startVMTimings
    */
   public StartVMTimingProfiler getStartVMTimings() {
      return startVMTimings;
   }

   /**
    * Create a StartVMPO.
    * @param theController is the PendingOpsController for the pending operation.
    */
   public StartVmPO(VirtualCenterDriver theController) {
      super(theController);
      operationType = "Starting";
   }

   /**
    * A 'factory' method used to create a StartVmPO object and start it.
    *
    * @param theController is the PendingOpsController for this operation
    * @param poolInfo is the pool info of the VM
    * @param vmInfo is the VM info of the VM to start
    * @param wait if true, wait for the VM to power on.
    * @param required if true, then must return or throw exception if deadlock detection stops
    */
   public static void doStart(VirtualCenterDriver theController,
                    PoolInformation poolInfo, VmInformation vmInfo, boolean wait, boolean required) {
      // Timing starts before the operation object exists, so the measured preparation covers
      // canProceed and any extraConfig update. This opens the "brokerStartVmOp" and
      // "prepareVmStart" breakdowns.
      StartVMTimingProfiler timings = prepareTimingStart(vmInfo.getCn());
      if (log.isTraceEnabled()) {
         log.trace("Creating StartVmPO");
      }
      StartVmPO op = new StartVmPO(theController);
      op.vmPath = vmInfo.getVmPath();
      op.moid = vmInfo.getMoid();
      // The lock id is the VM moid, so only one pending operation keyed on this moid runs at a
      // time.
      op.lockId = vmInfo.getMoid();
      op.vmInfo = vmInfo;
      op.waitForVm = wait;
      op.poolInfo = poolInfo;
      op.required = required;
      timings.addAttrib(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
      timings.addAttrib(EventAttribute.PROP_BROKER_NAME, op.owningNodeName);
      op.startVMTimings = timings;
      // When canProceed is false, nothing is started and the breakdowns opened above are never
      // ended.
      if (op.canProceed()) {
         log.info("Pool control for desktop " + poolInfo.getName()
            + " is starting VM " + vmInfo.getName());
         op.Start();
      }
   }

   /**
    * Returns true if we are allowed to proceed with starting the
    * requested VM.
    */
   @Override
   protected boolean canProceed() {
      return super.canProceed();
   }

   /*
    * Actual work of the pending operation.
    */
   @Override
   protected void runTheOp() {
      // If extraConfigs need to be updated, do that right here,
      // before the VM is powered on.
      PendingOperation.ExtraConfigChanges  extraConfig =
            myVcDriver.getUpdatedExtraConfig(vmInfo);

      // The changed extraConfig has to be written here, before startVm powers the VM on.
      if (extraConfig.hasChanges()) {
         if (log.isDebugEnabled()) {
            log.debug("getUpdatedExtraConfig detected updated extraConfig for " +
               vmInfo.getNormalizedItemDn() + ", updating " + vmInfo.getName() +
               " before powering on");
         }
         configureExtraConfig(extraConfig, true);
      }
      // Preparation is ended before startVm, so its duration does not include the power-on itself.
      prepareTimingEnd();
      startVm(waitForVm, startVMTimings);
      finishOperation();
      // The post-op breakdown is only given an end, after finishOperation, and no start.
      startVMTimings.addBreakdown("brokerStartVmPostOp").setEnd();
      // This must come last: it closes the whole profile and hands it to StartVMOpsTimingProfiler.
      startVMTimingsEnd();
      if (log.isTraceEnabled()) {
         log.trace("StartVmPO completes");
      }
   }

   /**
    * This function needs to be called synchronous (so that the timing of preparations can be
    * measured) and StartVMOpsTimingProfiler has to be associated with the desktop launch (ie has
    * a reference to the LaunchTimingProfiler object indicating desktop launch).
    *
    * @param  machineID The CN of the machine being launched (ie the one to be started) by the
    *         StartVMOperation object
    * @return The StartVMTimingProfiler object being used for this StartVM operation being executed
    */
   public static StartVMTimingProfiler prepareTimingStart(String machineID) {
      StartVMTimingProfiler startVMTimings = getTimingProfiler(machineID);
      TimingProfiler vmOpBegin = startVMTimings.addBreakdown("brokerStartVmOp");
      vmOpBegin.setStart();
      TimingProfiler prepareBegin = vmOpBegin.addBreakdown("prepareVmStart");
      prepareBegin.setStart();
      return startVMTimings;
   }

   /**
    * Uses the same breakdown names as prepareTimingStart to end the segment started there.
    * startVMTimings is set only by doStart, so this needs an operation built by doStart.
    */
   public void prepareTimingEnd() {
      TimingProfiler prepareEnd =
         getStartVMTimings().addBreakdown("brokerStartVmOp")
            .addBreakdown("prepareVmStart");
      prepareEnd.setEnd();
   }

   public void startVMTimingsEnd() {
      getStartVMTimings().setEnd();
      // Only a profile taken from a desktop launch is completed into StartVMOpsTimingProfiler.
      if (getStartVMTimings().isAssociatedWithDesktopLaunch()) {
         StartVMOpsTimingProfiler vmOpsTP = new StartVMOpsTimingProfiler();
         vmOpsTP.complete(getStartVMTimings());
      }
   }

   /**
    * If the machine has a launch timing, its power-on profile is reused and marked as part of that
    * launch. Otherwise a standalone profile is created and started here.
    */
   public static StartVMTimingProfiler getTimingProfiler(String machineID) {
      LaunchTimingProfiler launchTiming =
         LaunchTimingProfilerManager.getInstance().getTiming(machineID);
      StartVMTimingProfiler startTimings = null;
      if (launchTiming != null) {
         startTimings = launchTiming.getPowerOnTimings();
         startTimings.setAssociatedWithLaunch(true);
      } else {
         startTimings = new StartVMTimingProfiler();
         startTimings.setStart();
      }
      return startTimings;
   }

}
