package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.logger.Logger;

public class RouterThumbprintBroadcaster$CertificateThumbprintBroadcaster extends SimpleLooperFederatedTask {
   static final Logger logger = Logger.getLogger(RouterThumbprintBroadcaster$CertificateThumbprintBroadcaster.class);

   public static void registerBroadcaster() {
      registerAndStart(new RouterThumbprintBroadcaster$CertificateThumbprintBroadcaster());
   }

   @Override
   protected String getTaskName() {
      return this.getClass().getSimpleName() + "Task";
   }

   /**
    * The listener is registered before the startup broadcast. Errors are logged so the task still
    * starts.
    */
   protected void looperStartup() {
      logger.debug("Starting {}", new Object[]{this.getTaskName()});
      RouterThumbprintBroadcaster$CertificateThumbprintBroadcaster broadcaster = this;
      RouterThumbprintBroadcaster.brokerHealthTracker.registerChangeListener(new BrokerHealthChangeListener());
      logger.debug("Registered tracker change listener");

      try {
         RouterThumbprintBroadcaster.getInstance().broadcastClusterThumbprints(true);
      } catch (Throwable e) {
         String message = "Error sending thumbprint broadcast to agents";
         logger.error("{}: {}", new Object[]{message, e.getMessage()});
         logger.debug(message, e);
      }

   }

   protected void looperContents() {
      if (this.isRunning()) {
         // 300000 ms fits in an int; toIntExact would throw if the interval exceeded
         // Integer.MAX_VALUE.
         this.looperWait(Math.toIntExact(RouterThumbprintBroadcaster.broadcastIntervalMillis));
         RouterThumbprintBroadcaster.getInstance().broadcastClusterThumbprints(false);
      }

   }

   protected void looperTeardown() {
      logger.debug("Stopping {}", new Object[]{this.getTaskName()});
   }
}
