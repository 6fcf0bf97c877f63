package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.logger.Logger;

import java.util.TimerTask;

/**
 * A simple handler which will get called at a timed interval. In this case the task is to call 
 * onTimerTrigger on the vmInfo object. The reference to the vmInfo object is reset manually.
 */
public class VmInfoTimerHandler extends TimerTask {

   /** Standard static log instance. */
   static Logger log = Logger.getLogger(VmInfoTimerHandler.class);

   /**
    * Fixed at construction and passed unchanged to every trigger.
    */
   private final String vmPowerPolicy;

   /** We will clear this instance variable during cleanup */
   private VmInformation vmInfo;                   

   /**
    * 
    *@param vmInfo - vmInfo object that, if still present at the time of tick, will
    * have its onTimerTrigger run on it.
    * 
    *@param vmPowerPolicy - power policy passed to onTimerTrigger
    */
   public VmInfoTimerHandler(VmInformation vmInfo, String vmPowerPolicy) {
      super();
      this.vmInfo = vmInfo;
      this.vmPowerPolicy = vmPowerPolicy;

   }

   @Override
   public void run() {

      VmInformation info = this.vmInfo;
      if (info == null) {
         return;
      }

      try {
         // After a successful trigger the reference is dropped so the timer queue does not keep
         // the VmInformation alive.
         info.onTimerTrigger(this.vmPowerPolicy);

         // release the reference once the action has run
         this.vmInfo = null;

      } catch (Throwable t) {

         // On failure the reference is still held, which lets the DN be logged.
         log.warn("Time triggered action failed: " + info.getItemDn() + ": " + t, t); //$NON-NLS-1$
      }
   }

   /**
    * @see java.util.TimerTask#cancel()
    */
   @Override
   public boolean cancel() {
      // release the reference to the vmInfo object
      this.vmInfo = null;
      // Clearing vmInfo before cancelling releases the VmInformation even if the timer still holds
      // this task.
      return super.cancel();
   }
}
