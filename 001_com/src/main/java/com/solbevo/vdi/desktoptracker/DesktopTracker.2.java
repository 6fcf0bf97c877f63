package com.solbevo.vdi.desktoptracker;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {

   private static final Logger log = Logger.getLogger(DesktopTracker.class);
   private static final Logger audit = Logger.getLogger("broker.Audit");
   
   /** The registered VM control provider */
   protected IVMControlProvider controlProvider;

   TopicSession topicSession;
   TopicSubscriber topicSubscriber;
   private boolean cancelled = false;

   private Thread jmsReader;
   private Thread ldapReader;
   private Thread sessionReader;
   private SessionCountersImpl sessionCounters = new SessionCountersImpl();
     
   /**
    * Static, so every instance shares this one worker thread; stop() shuts it down for all of
    * them, and a shut-down executor rejects any task submitted later.
    */
   private static final ExecutorService forensicResourcesExecutor = Executors.newFixedThreadPool(1, runnable -> new Thread(runnable, "ForensicResourcesUpdater"));
   
   private LinkedModeAccessor linkedModeAccessor;
   
   private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();

   /**
    * Create and start the JMS, LDAP and session reader threads.
    */
   public void start(LinkedModeAccessor accessor) {
      jmsReader = new Thread(new Runnable() {
         public void run() {
            runJmsReader();
         }
      }, "DesktopControlJMS");
      // The JMS and session readers run one step above normal priority; the LDAP reader stays at
      // normal priority.
      jmsReader.setPriority(Thread.NORM_PRIORITY + 1);

      ldapReader = new Thread(new Runnable() {
         public void run() {
             runLdapReader();
         }
      }, "DesktopControlLdap");
      
      sessionReader = new Thread(new Runnable() {
         public void run() {
             runSessionReader();
         }
      }, "DesktopControlSessions");
      sessionReader.setPriority(Thread.NORM_PRIORITY + 1);

      jmsReader.start();
      ldapReader.start();
      sessionReader.start();

      readSuspendOnDisconnect();
      log.debug("DesktopTracker started.");
      updateHeldUsersAndGroupsFromLdap();
      updateHeldVmsFromLdap();
      updateSessionsLogoffOnDisconnectFromLdap();
      try {
         // If the health monitor task does not run on this node, initialise the session counters here
         if(!taskController.existsOnThisNode("LinkedModeViewHealthMonitorTask")) {
            sessionCounters.init(false, accessor.getSystemHealthTrackerName());
         }
      } catch (TaskNotFoundException e1) {
         log.debug("Task {} not found", new Object[]{"LinkedModeViewHealthMonitorTask"});
      }
      linkedModeAccessor = accessor;
   }

   public void stop() {
      log.debug("DesktopTracker stopping.");
      // Set before tearing JMS down, so the reader sees receive() returning null as a normal close
      // and leaves its loops instead of reconnecting.
      cancelled = true;
      teardownJms();
      jmsReader.interrupt();
      ldapReader.interrupt();
      sessionReader.interrupt();

      try {
         // Joins only after every reader has been interrupted, so one reader blocked in a wait
         // cannot stop the others from being told to exit.
         jmsReader.join();
         ldapReader.join();
         sessionReader.join();
         MachineInformation.shutdown();
         forensicResourcesExecutor.shutdownNow();
      } catch (Exception ignore) {
      }

      log.debug("DesktopTracker stopped.");
   }

   private void runJmsReader() {
      try {
         // Outer loop reconnects: any failure inside ends in teardownJms() and a fresh setupJms()
         // until cancelled is set.
         while (!cancelled) {
            try {
               // need to reconnect on JMS errors
               setupJms();

               // JMS set up with success, now read messages

               while (!cancelled) {
                  Message msg = topicSubscriber.receive();

                  // receive() returns null only once the subscriber has been closed; outside a
                  // stop that counts as an error and forces a reconnect.
                  if (msg == null) {
                     // TopicSubscriber was closed

                     if (cancelled) {
                        break;
                     } else {
                        // TopicSubscriber was closed in an unexpected way
                        throw new Exception("JMS has been closed");
                     }
                  }

                  if (log.isTraceEnabled()) {
                     JMSMessageSecurity.dumpMessage("Processing", msg, log);
                  }
                  
                  String msgType = msg.getJMSType();
                  // Messages without a JMS type cannot be routed and are dropped.
                  if(msgType == null) {
                  	log.trace("Ignoring message without type");
                	continue;
                  }
                  
                  if (log.isTraceEnabled()) {
                      log.trace("Handling message: " + msgType);
                  }                  
                  
                  // NOTIFICATION and NOTIFICATION2 share one parser. Types matching no branch are
                  // ignored without logging.
                  if(msgType.equals("NOTIFICATION")) {
                	  parseNotificationMessage(msg);
                  } else if ("NOTIFICATION2".equals(msgType)) {
                      parseNotificationMessage(msg);
                  } else if ("ASYNCNOTIFICATION".equals(msgType)) {
                      parseAsyncNotification(msg);
				  } else if ("CHANGEKEY".equals(msgType)) {
                          parseChangeKeyNotification(msg, topicSession);
                  } else if ("CHANGEID".equals(msgType)) {
                          parseChangeIdNotification(msg, topicSession);
                  } else if ("CUSTOMIZATION".equals(msgType)) {
                          parseCustomizationNotification(msg, topicSession);
                  } else if ("LOOKUP_ACCOUNT_NOTIFICATION_TYPE".equals(msgType)) {
                          parseLookUpAccountInfoMessage(msg);
                  }

              }
            } catch (Throwable t) {
                  // Catch all so we don't lose jmsReader thread.
                  log.error("JmsReader JMS error: " + t);
                  log.debug("JmsReader JMS error: " + t, t);
            }
            // need to reconnect on JMS errors
            teardownJms();
         }
      } finally {
         log.info("JmsReader is terminating");
      }
   }

   /**
    * Register a VM Control Provider with the Desktop Tracker.
    */
   public void registerControlProvider(IVMControlProvider controlProvider) {
      // Replaces any provider registered earlier.
      this.controlProvider = controlProvider;
   }
   
   /**
    * Writes one audit line per recognised state in the message text, matched without regard to
    * case. Text that matches no state is not logged.
    */
   private void processAuditMessage(TextMessage msg) throws JMSException {
      String msgText = msg.getText();
      // A message with no text, or with a missing or empty SERVERPOOLDN property, is not audited.
      if (msgText == null) {
         return;
      }
      
      String poolDn = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERPOOLDN");
      if (poolDn == null || poolDn.length() == 0) {
         return;
      }
      
      if (msgText.equalsIgnoreCase("PROCESS_ALARM")) {
          audit.info("PROCESS_ALARM:" + 
         	 "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
              ";Pool:" + poolDn +
              ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
              ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") +
              ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") + 
              ";PROCESSID" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "PROCESSID") +
              ";PROCESSNAME:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "PROCESSNAME") +
              ";SESSIONID:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SESSIONID") +
              ";USER:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USER") +
              ";CPUPERCENTAGE:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "CPUPERCENTAGE") +
              ";USERDN:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERDN") +
              ";");
      } else if (msgText.equalsIgnoreCase("STARTUP") || msgText.equalsIgnoreCase("SHUTDOWN") ||
            msgText.equalsIgnoreCase("PAUSED") || msgText.equalsIgnoreCase("CONTINUED") || msgText.equalsIgnoreCase("RECONFIGUREDONE")) {
         audit.info(msgText + ":" +
            "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") + ";");
      } else if (msgText.equalsIgnoreCase("COLLABORATIONSTATECHANGE")) {
         audit.info(msgText + ":" +
           "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") +
            ";shadowSessionId:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SHADOWSESSIONID") +
            ";shadowSessionAllowedUserSids:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SHADOWSESSIONALLOWEDUSERSIDS") +
            ";");
      } else if (msgText.equalsIgnoreCase("RECONNECTED") || msgText.equalsIgnoreCase("DISCONNECTED") ||
         msgText.equalsIgnoreCase("CONNECTED") || msgText.equalsIgnoreCase("PENDING") ||
         msgText.equalsIgnoreCase("PENDING_EXPIRED") || msgText.equalsIgnoreCase("ENDED") ||
         msgText.equalsIgnoreCase("ACTIVE") || msgText.equalsIgnoreCase("LOCKED") ||
         msgText.equalsIgnoreCase("UNLOCKED"))
      {
         DateFormat dateFormat;
         long startTimeTicks, initialOffset, firstConnect, lastConnect, lastDisconnect;
         long logoff, connectPeriod, disconnectPeriod, firstConnectSecs;
         String allocatedAt;
         // Audited as DOMAIN\USER.
         String userName =
            JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DOMAINNAME") + "\\" +
            JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERNAME");

         audit.info(msgText + ":" +
            "Server:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN") +
            ";Pool:" + poolDn +
            ";DNS:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDNSNAME") +
            ";IP:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP") + 
            ";IP6:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "DYNAMICIP6") +
            ";USER:" + userName +
            ";USERDN:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "USERDN") +
            ";BROKERUSERSID:" + JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "BROKERUSERSID") +
            ";");

         // Timing details are logged only when STARTTIME is present. Every tick property must then
         // parse as a long. An empty or non-numeric value throws NumberFormatException out of this
         // method.
         if (JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTIME") != null) {
            PoolInformation poolInfo = getInstance().getPoolInformation(poolDn);
            MachineInformation machineInfo = getInstance().getMachineInfoByDn(
               JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "SERVERDN"));

            startTimeTicks = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTIME"));
            initialOffset = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "STARTTICK"));
            firstConnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "FIRSTCONNECTTICK"));
            lastConnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LASTCONNECTTICK"));
            lastDisconnect = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LASTDISCONNECTTICK"));
            logoff = Long.parseLong(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "LOGOFFTICK"));
            // the time at which the session was allocated
            startTimeTicks = startTimeTicks * 1000;
            // A new DateFormat for each message, because DateFormat instances are not thread-safe.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            allocatedAt = dateFormat.format(new Date(startTimeTicks));
            // calculate the time it took to first connect after allocation
            firstConnectSecs = (firstConnect - initialOffset) / 1000;
            // log the start of a session
            if (msgText.equalsIgnoreCase("CONNECTED")) {
               log.info("User " + userName + " connected to machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected after " + firstConnectSecs / 60 + " mins " + firstConnectSecs % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("RECONNECTED")) {
               // Time since the last disconnect, which is how long the user was away.
               disconnectPeriod = (lastConnect - lastDisconnect) / 1000;
               log.info("User " + userName + " reconnected to machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", disconnected for " + disconnectPeriod / 60 + " mins " + disconnectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("DISCONNECTED")) {
               // Time from the last connect to this disconnect.
               connectPeriod = (lastDisconnect - lastConnect) / 1000;
               log.info("User " + userName + " disconnected from machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected for " + connectPeriod / 60 + " mins " + connectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("ENDED")) {
               // Time from the last connect to logoff.
               connectPeriod = (logoff - lastConnect) / 1000;
               log.info("User " + userName + " logged off from machine " + machineInfo.getName() +
                  " for desktop " + poolInfo.getName() + " - session allocated at " + allocatedAt +
                  ", connected for " + connectPeriod / 60 + " mins " + connectPeriod % 60 + " secs");
            } else if (msgText.equalsIgnoreCase("LOCKED")) {
               // ACTIVE, PENDING and PENDING_EXPIRED reach no branch here, so they are only
               // audited.
               log.info("User {} locked machine {} for desktop {} - session allocated at {}",
                  new Object[]{userName, machineInfo.getName(), poolInfo.getName(), allocatedAt});
            } else if (msgText.equalsIgnoreCase("UNLOCKED")) {
               log.info("User {} unlocked machine {} for desktop {} - session allocated at {}",
                  new Object[]{userName, machineInfo.getName(), poolInfo.getName(), allocatedAt});
            }
         }
      }
  }
}
