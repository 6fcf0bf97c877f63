/*
 * Runs MqttHandler.startMqttTransport once, on the Timer's thread, 30 seconds after the task is
 * constructed. cancelTimerTask stops it if it has not yet run.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

class MqttStartUpTimerTask extends TimerTask {

   private static Logger log = Logger.getLogger(MqttStartUpTimerTask.class);
   private static final long WAIT_INTERNAL = 30; // 30 seconds
   private MqttHandler mqttHandler;

   public MqttStartUpTimerTask(Timer timer, MqttHandler mqttHandler) {
      if (log.isDebugEnabled()) {
         log.debug("Starting Mqtt timer task.");
      }

      // With a null handler or timer the task is never scheduled, and run would only log an error.
      if (mqttHandler == null || timer == null) {
         log.error("Failed to start MqttStartUpTimerTask, mqttHandler or timer doesn't exist.");
         return;
      }

      this.mqttHandler = mqttHandler;
      // WAIT_INTERNAL is in seconds, while schedule takes milliseconds, hence the multiplication;
      // this is a one-shot schedule.
      timer.schedule(this, WAIT_INTERNAL * 1000);
   }

   public void cancelTimerTask() {
      this.cancel();
      if (log.isDebugEnabled()) {
         log.debug("Mqtt startup timer task cancelled.");
      }
   }

   @Override
   public void run() {
      try {
         if (mqttHandler != null) {
            mqttHandler.startMqttTransport();
         } else {
            log.error("Failed to start startMqttTransport, mqttHandler doesn't exist.");
         }
      } catch (Exception e) {
         // Catching here keeps an exception from the transport startup from ending the Timer's
         // thread.
         log.error("Error during Mqtt startup timer, error: " + Utils.printExceptionStack(e));
      }
   }
}
