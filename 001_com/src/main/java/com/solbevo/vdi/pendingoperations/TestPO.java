package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.desktopcontroller.IPendingOpsController;
import com.solbevo.vdi.desktopcontroller.PendingOperation;

/**
 * Pending operation for testing pending ops functionality.
 */
public class TestPO extends PendingOperation {

   /**
    * Used only by toString, to tell test operations apart in the logs.
    */
   private String id;

   /**
    * Create a TestPO.
    * @param theController is the PendingOpsController for the pending operation.
    */
   public TestPO(IPendingOpsController theController) {
      super(theController);
      operationType = "Testing_PendingOps";
   }

   /**
    * A 'factory' method used to create a TestPO object and start it.
    *
    * @param theController is the PendingOpsController for this operation
    * @param lockId Each pending operation has a lock associated with it. This is used by the
    * PendingOpsManager to guarantee that only one pending operation is running for any
    * lock.
    * @param required if true, then must return or throw exception if deadlock detection stops
    */
   public static void doStart(IPendingOpsController theController,
         String lockId, String id, boolean required) {
      TestPO op = new TestPO(theController);
      // No VM path or moid is set, so lockId alone decides which operations are serialized with
      // this one.
      op.lockId = lockId;
      op.required = required;
      op.id = id;
      if (op.canProceed()) {
         log.debug("Starting Test PendingOp " + op);
         op.Start();
      } else {
         log.debug("Stopped Test PendingOp " + op);
      }
   }

   /**
    * Returns true if we are allowed to proceed with the
    * test operation.
    */
   @Override
   protected boolean canProceed() {
      return super.canProceed();
   }

   /**
    * Run the pending operation.
    */
   @Override
   protected void runTheOp() {
      testOp();
   }

   private void testOp() {
      log.debug("Running Test PendingOp " + this);
      try {
         // Keeps the operation running for 120000 ms, which is two minutes, before it finishes.
         Thread.sleep(120000);
      } catch (InterruptedException e) {
         // The interrupt is logged and not rethrown, and the thread's interrupt flag is not
         // restored. finishOperation still runs.
         log.debug(e, e);
      }
      finishOperation();
      log.debug("Finished Test PendingOp " + this);
   }

   @Override
   public String toString() {
      return super.toString() + "(id: " + id + ")";
   }

}
