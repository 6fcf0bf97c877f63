package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.common.taskframework.LocalTaskImpl;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Provisioning of a pool on request: a task of type {@link #TASK_TYPE}, with the pool's DN as
 * parameter {@link #PARAM_POOL_DN}, has the driver of the pool's vCenter look at the pool now
 * (clone machines up to its size, power them as its policy says) instead of at its next change.
 */
public class ProvisioningTaskImpl implements LocalTaskImpl {

   private static final Logger log = Logger.getLogger(ProvisioningTaskImpl.class);

   public static final String TASK_TYPE = "ProvisioningTask";

   public static final String PARAM_POOL_DN = "poolDn";

   private String poolDn;
   private TaskManager manager;

   /**
    * Makes the task type known to this broker's task controller.
    */
   public static void register() {
      TaskController controller = TaskUtil.getTaskController();
      try {
         controller.registerTaskImplFactory(TASK_TYPE, new TaskImplFactory() {
            @Override
            public TaskImpl createTaskImpl(String taskId, String taskType) {
               return new ProvisioningTaskImpl();
            }
         });
      } catch (TaskImplException e) {
         log.error("Cannot register the provisioning task: " + e.getMessage());
      }
   }

   @Override
   public Map<String, String> initialize(Map<String, String> parameters) {
      poolDn = parameters == null ? null : parameters.get(PARAM_POOL_DN);
      return parameters;
   }

   @Override
   public void setTaskManager(TaskManager taskManager) {
      this.manager = taskManager;
   }

   @Override
   public void run() {
      Result result;
      PoolInformation pool = poolDn == null ? null : DesktopTracker.getInstance().getPoolInformation(poolDn);
      Driver driver = pool == null || pool.getVmVCDN() == null ? null
            : PoolManager.GetPoolManager().GetVirtualCenterDriver(pool.getVmVCDN());
      if (pool == null) {
         result = new Result(Result.ResultCode.ERROR, "No pool " + poolDn);
      } else if (driver == null) {
         result = new Result(Result.ResultCode.ERROR, "No driver for the vCenter of pool " + poolDn);
      } else {
         log.debug("Provisioning pool {} on request", poolDn);
         driver.addDirtyPool(pool);
         result = new Result(Result.ResultCode.OK, "Pool " + poolDn + " queued for provisioning");
      }
      try {
         manager.setResult(result);
         manager.hasFinished();
      } catch (TaskException e) {
         log.warn("Cannot record the result of provisioning pool " + poolDn + ": " + e.getMessage());
      }
   }

   @Override
   public void cancel() {
      // one short step: nothing to cancel
   }

   @Override
   public int getTaskLoad() {
      return 1;
   }

   @Override
   public void requestFinish() {
      // finishes by itself
   }
}
