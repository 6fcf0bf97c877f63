/*
 * Watches a fixed machine-id file and hands its trimmed content to a caller-supplied event
 * handler. start() sets the running flag, stores the handler, registers this object as a Runnable
 * with a FileMonitor on that path, and creates the reader task. Each run() launches that task on a
 * new thread and waits up to 180 seconds; if it is still alive, run() interrupts it repeatedly and
 * then calls InterruptUpdatingMachineId. The task reads the file up to four times until it is
 * non-blank, masks the private-key value in debug logs, and passes the content to UpdateMachineId.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class UpdateMachineIdHandler implements Runnable {
   private static Logger log = Logger.getLogger(UpdateMachineIdHandler.class);
   
   /**
    * Volatile because run() reads it without taking the lock that start and stop hold.
    */
   private volatile boolean running = false;
   private FileMonitor fileMonitor;

   private Thread updateMachineIdMonitorThread = null;
   /**
    * Stays -1 whenever no reader thread is tracked.
    */
   private long updateMachineIdMonitorThreadId = -1;
   private UpdateMachineIdMonitor updateMachineIdImpl;
   UpdateMachineIdEventHandler updateMachineIdEventHandler;

   private static String MACHINE_ID_DIRECTORY = "/var/run/solbevo/viewagent/";
   private static String MACHINE_ID_FILE = "machineId";
   private Path machineIdPath;

   /**
    * 1000 * 1024 = 1,024,000 characters; exceeding it only logs a warning and the content is still
    * delivered.
    */
   private static long MAX_MACHINEID_SIZE = 1000 * 1024;
   private static String AGENT_PRIVATE_KEY = "agentPrivateKey";

   // 3 minutes to update the machine id
   private static long UPDATE_MACHINE_ID_TIMEOUT = 180 * 1000;

   public interface UpdateMachineIdEventHandler {
      void UpdateMachineId(String machineId);
      void InterruptUpdatingMachineId();
   }

   protected class UpdateMachineIdMonitor implements Runnable {
      @Override
      public void run() {
         try {
            int cnt = 0;
            String content = "";
            log.info("Starting update machine id thread.");
            // Reads at cnt 0 to 3, sleeping one second after each blank result, about four seconds
            // at most; an interrupt during the sleep lands in the catch below and the handler is
            // not called.
            while (cnt < 4) {
               log.debug("Try to get machine id from {}. (Trial {})", MACHINE_ID_FILE, cnt);
               content = Utils.readTextFile(machineIdPath, -1);
               if (StringUtils.isBlank(content)) {
                  Thread.sleep(1000);
                  ++cnt;
               } else {
                  content = content.trim();
                  break;
               }
            }

            if (StringUtils.isBlank(content)) {
               log.warn("The file " + MACHINE_ID_FILE + " is still empty after 4 trials");
               return;
            } 

            if (content.length() > MAX_MACHINEID_SIZE) {
               log.warn("The length of file {} is {} bytes which is larger than {} bytes.",
                  MACHINE_ID_FILE, content.length(), MAX_MACHINEID_SIZE);
            }

            if (log.isDebugEnabled()) {
               // Example: "a=1;agentPrivateKey=k;b=2" logs as "a=1;agentPrivateKey=XXXX;b=2"; text
               // after the key name up to the next ';' is replaced, and nothing is logged when no
               // ';' follows.
               int begin = content.indexOf(AGENT_PRIVATE_KEY);
               if (begin != -1) {
                  int end = content.indexOf(";", begin);
                  if (end != -1) {
                     log.debug("Getting the machine id from file: " +
                        content.substring(0, begin + AGENT_PRIVATE_KEY.length()) + "=XXXX" +
                        content.substring(end, content.length()));
                  }
               } else {
                  log.debug("The machine id does not contain private key.");
               }
            }

            // Update machine id 
            updateMachineIdEventHandler.UpdateMachineId(content);
         } catch (Exception e) {
            log.error("Error watching machine id file: " + e.getMessage(), e);
         }
      }
   }

   public long getUpdateMachineIdMonitorThreadId() {
      return updateMachineIdMonitorThreadId;
   }

   /**
    * Throws on a second start until stop clears the flag; a restart builds a new FileMonitor.
    */
   public synchronized void start(UpdateMachineIdEventHandler updateMachineIdEventHandler) {
      if (running) {
         throw new RuntimeException("Update Machine Id Event Handler handler is already running");
      }
      running = true;
      this.updateMachineIdEventHandler = updateMachineIdEventHandler;

      machineIdPath = Paths.get(MACHINE_ID_DIRECTORY, MACHINE_ID_FILE);
      log.info("Starting monitor the file " + machineIdPath.toString());
      fileMonitor = new FileMonitor();
      fileMonitor.start(machineIdPath, this, false);

      updateMachineIdImpl = new UpdateMachineIdMonitor();
   }

   public synchronized void stop() {
      running = false;
      // Only clears the flag and stops the monitor; a reader task already running continues.
      fileMonitor.stop();
   }

   @Override
   public void run() {
      if (!running) {
         log.warn("UpdateMachineIdHandler already stop, skip update machineID.");
         return;
      }

      // Skip if a previous update thread is still running.
      if (updateMachineIdMonitorThread != null) {
         log.warn("updateMachineIdMonitorThread already existed, skip update machineID.");
         return;
      }

      try {
         updateMachineIdMonitorThread = new Thread(updateMachineIdImpl);
         // The id is recorded before the thread starts so the getter can report it.
         updateMachineIdMonitorThreadId = updateMachineIdMonitorThread.getId();
         updateMachineIdMonitorThread.setName("updateMachineIdImpl-" + updateMachineIdMonitorThreadId);
         updateMachineIdMonitorThread.start();

         // In case the updateMachineIdMonitorThread cannot finish in
         // UPDATE_MACHINE_ID_TIMEOUT, just interrupt the thread.
         try {
            // Blocks the caller of run() for up to 180 seconds.
            updateMachineIdMonitorThread.join(UPDATE_MACHINE_ID_TIMEOUT);
         } catch (InterruptedException e) {
            log.error("update machine id monitor thread interrupted: " + e.getMessage());
         }

         if (updateMachineIdMonitorThread.isAlive()) {
            int retry = 0;
            // Cleared at once, so the getter returns -1 while the task is being interrupted.
            updateMachineIdMonitorThreadId = -1;

            // If the thread is still alive after the timeout, interrupt
            // up to 12 times and wait for 5 seconds in each loop.
            while ((retry++ < 12) && updateMachineIdMonitorThread.isAlive()) {
               // Up to 12 interrupts with a 5-second join each, at most 60 more seconds, about 240
               // seconds in total.
               log.debug("Update machine id timeout, interrupt the thread"
                  + "forcely {} times.", retry);
               updateMachineIdMonitorThread.interrupt();

               /* wait 5 seconds then check thread still alive */
               updateMachineIdMonitorThread.join(5 * 1000);
            }
            // The handler is notified whether or not the thread finally stopped.
            updateMachineIdEventHandler.InterruptUpdatingMachineId();
         }
      } catch (Exception e) {
         log.error("update machine id monitor thread failed: " + e.getMessage());
      } finally {
         // Both fields are cleared so the next run() can start a new task instead of skipping.
         updateMachineIdMonitorThreadId = -1;
         updateMachineIdMonitorThread = null;
      }
      return;
   }
}
