/*
 * Sends router certificate thumbprints read from LDAP to two kinds of receiver. Those of this
 * host's router go to the secure gateway in a tunnel JMS message. The cluster-wide list goes to
 * desktops and message clients through SDMessageManager. start launches the singleton's own loop
 * thread and registers the federated CertificateThumbprintBroadcaster task. Those two and a
 * BrokerHealth tracker listener all call the synchronized broadcastClusterThumbprints, which sends
 * only when forced or when the list differs from the last one sent. initialBroadcastLatch opens
 * after the first pass, whether it succeeded or failed.
 */
package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;
import com.solbevo.vdi.tracker.TrackerChangeListener;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class RouterThumbprintBroadcaster implements Runnable {
   static final Logger logger = Logger.getLogger(RouterThumbprintBroadcaster.class);
   private static final TrackerManager trackerManager = TrackerManager.getInstance();
   static final TrackerInstance brokerHealthTracker;
   static final long broadcastIntervalMillis;
   private static final RouterThumbprintBroadcaster instance;
   /**
    * Last lists actually sent. They are read and replaced only inside the synchronized broadcast
    * methods, so they hold what the receivers were last given.
    */
   private final List lastRouterThumbprints = new ArrayList();
   private final List lastClusterThumbprints = new ArrayList();
   private volatile boolean running;
   private final CountDownLatch initialBroadcastLatch = new CountDownLatch(1);

   private RouterThumbprintBroadcaster() {
   }

   public static RouterThumbprintBroadcaster getInstance() {
      return instance;
   }

   public CountDownLatch getInitialBroadcastLatch() {
      return this.initialBroadcastLatch;
   }

   public final void start() {
      logger.debug("Starting router thumbprint broadcaster");
      this.running = true;
      RouterThumbprintBroadcaster broadcaster = getInstance();
      (new Thread(broadcaster, "LocalRouterTpsBroadcaster")).start();
      // Registered after the thread starts, so the cluster list may be sent twice at startup: from
      // run's first pass and from looperStartup. Both passes force the send.
      CertificateThumbprintBroadcaster.registerBroadcaster();
   }

   @Override
   public void run() {
      boolean firstRun = true;
      while(this.running) {
         try {
            // If this throws on the first pass, the cluster send below is skipped and firstRun
            // stays true. The next pass then retries both as forced sends.
            this.broadcastRouterThumbprints(firstRun);
            if (firstRun) {
               try {
                  this.broadcastClusterThumbprints(true);
               } catch (Throwable ex) {
                  logger.error("Error in startup thumbprint broadcast to agents: {}", ex);
               } finally {
                  this.initialBroadcastLatch.countDown();
               }
            }

            firstRun = false;
         } catch (Throwable t) {
            String message = "Error sending thumbprint broadcast to secure gateway";
            logger.error("{}: {}", new Object[]{message, t.getMessage()});
            logger.debug(message, t);
            this.initialBroadcastLatch.countDown();
         }

         // After an error too: the next pass retries after the interval, not at once.
         if (this.running) {
            try {
               // An interrupt only cuts this sleep short. After stop, the loop ends when this
               // sleep finishes, up to five minutes later.
               Thread.sleep(broadcastIntervalMillis);
            } catch (InterruptedException e) {
            }
         }
      }

   }

   public static void toggleThumbprintBroadcast() {
      logger.debug("Signal thumbprint broadcast when going towards ON");
      TrackerObject trackerObject = brokerHealthTracker.getTrackerObject(JMSUtil.COMPUTER_NAME);
      if (trackerObject == null) {
         trackerObject = new TrackerObject(JMSUtil.COMPUTER_NAME);
         logger.debug("Adding new tracker object for {} in {} tracker", new Object[]{JMSUtil.COMPUTER_NAME, "BrokerHealth"});
      }

      // Flipping the attribute notifies the tracker change listeners
      TrackerObject.Updater updater = trackerObject.getUpdater();
      // A missing value parses as false, so the first toggle writes "true". After that, "true"
      // becomes "false" and back again, so every call is a change that listeners see.
      boolean disconnected = Boolean.parseBoolean(trackerObject.getString(CBMonitor.TrackerAttributes.ATTR_THUMBPRINT_BROADCAST.toString()));
      updater.setString(CBMonitor.TrackerAttributes.ATTR_THUMBPRINT_BROADCAST.toString(), String.valueOf(!disconnected));

      try {
         trackerObject.pushUpdates(updater);
      } catch (TrackerException trackerException) {
         // A failed push is logged only at debug level and no broadcast is signalled.
         logger.debug("Failed to update {} tracker for {}", new Object[]{"BrokerHealth", JMSUtil.COMPUTER_NAME});
      }

   }

   private synchronized void broadcastRouterThumbprints(boolean isFirstRun) throws JMSException {
      if (isFirstRun) {
         logger.debug("Sending router thumbprints during startup");
      }

      List thumbprints = ThumbprintLdapUtil.getRouterThumbprints(JMSUtil.COMPUTER_NAME);
      // Forced on the first pass so the gateway gets the list even if it equals the empty starting
      // cache.
      boolean broadcast = isFirstRun || thumbprintsChanged(this.lastRouterThumbprints, thumbprints);
      if (broadcast) {
         ThumbprintPublisher.publishToSecureGateway(thumbprints);
         // The cache is updated only after the publish returns, so a failed send is retried on the
         // next pass.
         this.lastRouterThumbprints.clear();
         this.lastRouterThumbprints.addAll(thumbprints);
      }

   }

   final synchronized void broadcastClusterThumbprints(boolean isFirstRun) {
      if (isFirstRun) {
         logger.debug("Sending cluster thumbprints to agents");
      }

      MessageSecurityHandler.MSSecMode msSecMode = JMSUtil.getMsgSecMode();
      MessageSecurityHandler.MSSecLevel msSecLevel = JMSUtil.getMsgSecLevel();
      logger.debug("Mode and level before broadcast: {} {}", new Object[]{msSecMode, msSecLevel});
      List thumbprints;
      // Real thumbprints are sent only when the mode is ENHANCED and the level is ENHANCED or
      // PENDING_ENHANCED. Any other mode or level publishes an empty list.
      if (msSecMode == MessageSecurityHandler.MSSecMode.ENHANCED && (msSecLevel == MessageSecurityHandler.MSSecLevel.ENHANCED || msSecLevel == MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED)) {
         thumbprints = ThumbprintLdapUtil.getRouterThumbprints();
         // An empty LDAP result returns before any send and leaves the cache unchanged, so clients
         // keep the list they last received.
         if (thumbprints.isEmpty()) {
            logger.debug("No router thumbprints found in LDAP, skipping broadcast");
            return;
         }
      } else {
         thumbprints = Collections.emptyList();
      }

      boolean broadcast = isFirstRun || thumbprintsChanged(this.lastClusterThumbprints, thumbprints);
      // After stop, nothing is published and the cache stays as it was.
      if (broadcast && this.running) {
         ThumbprintPublisher.publishToMessageClients(thumbprints);
         this.lastClusterThumbprints.clear();
         this.lastClusterThumbprints.addAll(thumbprints);
      }

   }

   private static boolean thumbprintsChanged(List cachedThumbprints, List thumbprints) {
      boolean changed;
      // Order is ignored and duplicates are not counted. Cached [a,b] and new [b,a] match. Cached
      // [a,b] and new [a,a] also match, since the sizes are equal and every new entry is cached.
      // Cached [a,a] and new [a,b] differ.
      if (cachedThumbprints.size() == thumbprints.size() && cachedThumbprints.containsAll(thumbprints)) {
         changed = false;
         logger.trace("Cached router certificate thumbprints match thumbprints in LDAP, no broadcast required");
      } else {
         changed = true;
         logger.debug("Cached router certificate thumbprints: [{}] do not match thumbprints in LDAP: [{}]", new Object[]{cachedThumbprints, thumbprints});
      }

      return changed;
   }

   public final void stop() {
      logger.debug("Stopping router thumbprint broadcaster");
      this.running = false;
   }

   static {
      brokerHealthTracker = trackerManager.getTrackerInstance("BrokerHealth");
      // 300000 ms, which fits in an int for the Math.toIntExact call in looperContents.
      broadcastIntervalMillis = TimeUnit.MINUTES.toMillis(5L);
      instance = new RouterThumbprintBroadcaster();
   }

    public static class CertificateThumbprintBroadcaster extends SimpleLooperFederatedTask {
       static final Logger logger = Logger.getLogger(CertificateThumbprintBroadcaster.class);

       public static void registerBroadcaster() {
          registerAndStart(new CertificateThumbprintBroadcaster());
       }

       @Override
       protected String getTaskName() {
          // Gives "CertificateThumbprintBroadcasterTask" for this class.
          return this.getClass().getSimpleName() + "Task";
       }

       protected void looperStartup() {
          logger.debug("Starting {}", new Object[]{this.getTaskName()});
          CertificateThumbprintBroadcaster broadcaster = this;
          // The listener is registered before the forced send, so a toggle arriving during startup
          // still triggers a pass.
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
             // Waits one interval before each unforced cluster pass. The first pass of the task
             // was forced in looperStartup.
             this.looperWait(Math.toIntExact(RouterThumbprintBroadcaster.broadcastIntervalMillis));
             RouterThumbprintBroadcaster.getInstance().broadcastClusterThumbprints(false);
          }

       }

       protected void looperTeardown() {
          logger.debug("Stopping {}", new Object[]{this.getTaskName()});
       }

       /**
        * A broker flipped its thumbprint broadcast flag (toggleThumbprintBroadcast): the cluster
        * thumbprints are sent again, which sends only when they changed.
        */
       private static final class BrokerHealthChangeListener implements TrackerChangeListener {
          @Override
          public void trackerObjectChanged(TrackerInstance instance, TrackerObject object, boolean removed) {
             // A removed tracker object triggers no pass.
             if (removed) {
                return;
             }
             try {
                RouterThumbprintBroadcaster.getInstance().broadcastClusterThumbprints(false);
             } catch (Throwable e) {
                logger.error("Error sending thumbprint broadcast to agents: {}", new Object[]{e.getMessage()});
             }
          }
       }
    }

    public static class ThumbprintPublisher {
       protected ThumbprintPublisher() {
       }

       static void publishToMessageClients(List thumbprints) {
          // Joined with ';': [ab, cd] gives "ab;cd", and an empty list gives "".
          String thumbPrintstring = StringUtils.join(thumbprints, ';');
          RouterThumbprintBroadcaster.logger.debug("Sending cluster thumbprints to desktops and message clients: [{}]", new Object[]{thumbPrintstring});
          SDMessageManager mgr = new SDMessageManager((Set)null, 30000, (String)null);
          mgr.reconfigureThumbprints(thumbPrintstring, (Map<String, String>)null);
       }

       static void publishToSecureGateway(List thumbprints) throws JMSException {
          try {
             String thumbPrintstring = StringUtils.join(thumbprints, ';');
             RouterThumbprintBroadcaster.logger.debug("Sending thumbprints to secure gateway: [{}]", new Object[]{thumbPrintstring});
             TunnelJMSConnection connection = new TunnelJMSConnection(false, 30000L);
             connection.setThumbprintMapMessage(thumbPrintstring);
             connection.send();
          } catch (JMSException e) {
             String errorMessage = String.format("Error in broadcast thumbprints to secure gateway: %s", e.getMessage());
             // The message is rethrown with a prefix so run logs it and counts the pass as failed.
             throw new JMSException(errorMessage);
          }
       }
    }
}
