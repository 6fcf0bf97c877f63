package com.solbevo.vdi.jmsauthentication;

import com.solbevo.vdi.framework.messagebusservice.MessageBusServiceWorkItem;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.swiftmq.CertificateUtils;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.swiftmq.jms.MessageImpl;
import com.swiftmq.mgmt.Configuration;
import com.swiftmq.swiftlet.SwiftletException;
import com.swiftmq.swiftlet.SwiftletManager;
import com.swiftmq.swiftlet.auth.AuthenticationException;
import com.swiftmq.swiftlet.auth.ExtendedAuthenticationSwiftlet;
import com.swiftmq.swiftlet.auth.ResourceLimitException;
import com.swiftmq.swiftlet.auth.ResourceLimitGroup;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * This class handles authentication for the JMS Server.
 * <p>
 * We have a single ExtendedAuthenticationSwiftlet that is required to control
 * authentication across all the routers. This swiftlet must be configured for
 * each router to make use of an ExtendedAuthenticationSwiftlet. The
 * authentication swiftlet should restrict each incoming connection to a
 * particular topic. Messages coming in on one topic should not be accessible
 * from any other topics.
 */
public class JMSAuthenticationSwiftlet extends ExtendedAuthenticationSwiftlet
      implements MessageBusServiceWorkItem.EventListener {
   private static final Logger log = Logger.getLogger(JMSAuthenticationSwiftlet.class);
   // Default resource limit group settings.
   private static final String DEFAULT_RLG_NAME = "public";
   private static final int DEFAULT_RLG_MAX_CONNECTIONS = -1; // unlimited
   private static final int DEFAULT_RLG_MAX_SESSIONS = 500;
   private static final int DEFAULT_RLG_MAX_TEMPQUEUES = 500;
   private static final int DEFAULT_RLG_MAX_PRODUCERS = 500;
   private static final int DEFAULT_RLG_MAX_CONSUMERS = 500;
   // Location in the ldap tree where the message security configuration is stored
   private static final String RDN_COMMON_GLOBAL_PROPERTIES = "cn=common,ou=global,ou=properties";

   // Full DN of the common global properties in the ldap tree
   private static String getDnCommonGlobalProperties() {
      // Compared with the normalised event target DN, ignoring case, to spot changes to the common
      // global properties entry.
      return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
   }

   // Interval between each attempt to get an LDAP connection
   private static final int LDAP_CONTEXT_RETRY_INTERVAL_MS = 5000;

   private static final String MSG_TYPE_CHANGEKEY = "CHANGEKEY";
   // Both CHANGEKEY and CHANGEID message types are accepted
   private static final String MSG_TYPE_CHANGEID = "CHANGEID";

   // The factories used by JMS when talking over an encrypted and an unencrypted channel.
   public static final String SOCKET_FACTORY_SECURE = "com.swiftmq.net.JSSESocketFactory";
   private static final String SOCKET_FACTORY_PLAIN = "com.swiftmq.net.PlainSocketFactory";

   // The current state of this swiftlet.
   private volatile boolean isRunning = false;
   // Our single thread that serializes LDAP calls. We utilize a thread to prevent
   // ourselves from blocking the JMS event thread.
   private ExecutorService ldapReader = null;
   private MessageSecurityHandler.MSSecMode msSecMode = MessageSecurityHandler.MSSecMode.ON;
   private MessageSecurityHandler.MSSecLevel msSecLevel = MessageSecurityHandler.MSSecLevel.NOTSET;
   private boolean isNoManagedCertificate = false;
   private boolean isDisallowEnhancedSecurityMode = false;
   private boolean isAllowAnonymousMessages = false;

   /**
    * Counter for making new login ids.
    */
   private long actLoginId = 0;

   // Client Monitor for client connection tracking
   private ClientMonitor clientMonitor = null;

   // Purge Message Client.
   private PurgeMessageClient purgeMessageClient = null;

   // Grants
   private UserGrants userAnonymous = new UserGrants();
   private UserGrants userAgent = new UserGrants();
   private UserGrants userBroker = new UserGrants();
   private UserGrants userRouter = new UserGrants();
   private UserGrants userTunnel = new UserGrants();
   private UserGrants userCsms = new UserGrants();
   private UserGrants userEdge = new UserGrants();

   // Topic names and topic patterns (regular expressions).
   private static final String CMS_AGENT_PREFIX = "cmsAgent\\.";
   private static final String TOPIC_DESKTOP_CONTROL = "desktopcontrol";
   private static final String TOPIC_RELIABLE_EVENT = "ReliableEventTopic.*";
   private static final String TOPIC_EVENT = "EventTopic.*";
   private static final String TOPIC_ICE_TUNNEL = "IceTunnelTopic";
   private static final String TOPIC_SESSION = "sessiontopic";

   // Patterns for server group and server DNs
   private static final String RDN_SERVER_GROUPS_PATTERN = "cn=.*,ou=server groups";
   private static final String RDN_SERVERS_PATTERN = "cn=.*,ou=servers";
   // All local LDAP partitions; revised on startup and on partition change events.
   private static List<String> allLocalPartitions = new ArrayList<>();

   private void createDefaultGrants() {
      // Assemble default grants
      readAllLocalPartitions();
      createAnonymousGrants(userAnonymous);
      createBrokerGrants(userBroker);
      createRouterGrants(userRouter);
      createTunnelGrants(userTunnel);
      createAgentGrants(userAgent);
      createCsmsGrants(userCsms);
      createEdgeGrants(userEdge);
   }

   /**
    * Reads the names of the local partitions from the partition manager.
    */
   private void readAllLocalPartitions() {
      // The shared list is cleared first, so if the partition manager reports neither partition,
      // the list stays empty. The grant loops that depend on it then add no partition-specific
      // patterns.
      allLocalPartitions.clear();
      PropertyBag partitionResponse = new PropertyBag();
      MessageHandler.SendMsg("AdamPartitionManager", "reviseApplicationPartitionsStatus", new PropertyBag(), partitionResponse);

      if (partitionResponse.getBool("NewLocalPartitionCreated", false)) {
         String newLocalPartitionName = partitionResponse.get("newLocalPartitionName", "");
         if (!newLocalPartitionName.isEmpty()) {
            // Names are lowercased, and empty names are skipped. The new partition is added before
            // the old one, which fixes the order of the DNs built from this list.
            allLocalPartitions.add(newLocalPartitionName.toLowerCase());
         }
      }

      if (partitionResponse.getBool("OldLocalPartitionPresent", false)) {
         String oldLocalPartitionName = partitionResponse.get("OldLocalPartitionName", "");
         if (!oldLocalPartitionName.isEmpty()) {
            allLocalPartitions.add(oldLocalPartitionName.toLowerCase());
         }
      }
   }

   public List<String> getAllValidLocalLdapDNs(String rdn) {
      List<String> result = new ArrayList<>();
      for (String partition : allLocalPartitions) {
         // Appends the partition to the pattern RDN. For example, "cn=.*,ou=servers" with
         // partition "dc=p1" gives "cn=.*,ou=servers,dc=p1". One entry is produced per local
         // partition, in list order.
         String dn = String.format("%s,%s", rdn, partition);
         result.add(dn);
      }
      return result;
   }

   private void createAnonymousGrants(UserGrants anonymousGrants) {
      // Anonymous users may only send on desktopcontrol unless the anonymous fallback in
      // checkAccess applies.
      anonymousGrants.addSenderGrant(TOPIC_DESKTOP_CONTROL);
   }

   private void createBrokerGrants(UserGrants brokerGrants) {
      // Tracker topic
      brokerGrants.addReceiverGrant("TrackerTopic");
      brokerGrants.addSenderGrant("TrackerTopic");
      // Desktop control
      brokerGrants.addReceiverGrant(TOPIC_DESKTOP_CONTROL);
      brokerGrants.addSenderGrant(TOPIC_DESKTOP_CONTROL);
      // Events
      brokerGrants.addCreateDurableGrant(JMSAuthenticationSwiftlet.TOPIC_RELIABLE_EVENT);
      brokerGrants.addCreateDurableGrant(JMSAuthenticationSwiftlet.TOPIC_EVENT);
      brokerGrants.addSenderGrant(JMSAuthenticationSwiftlet.TOPIC_RELIABLE_EVENT);
      brokerGrants.addReceiverGrant(JMSAuthenticationSwiftlet.TOPIC_RELIABLE_EVENT);
      brokerGrants.addSenderGrant(JMSAuthenticationSwiftlet.TOPIC_EVENT);
      brokerGrants.addReceiverGrant(JMSAuthenticationSwiftlet.TOPIC_EVENT);
      // ICE tunnel
      brokerGrants.addReceiverGrant(JMSAuthenticationSwiftlet.TOPIC_ICE_TUNNEL);
      brokerGrants.addSenderGrant(JMSAuthenticationSwiftlet.TOPIC_ICE_TUNNEL);
      // Sending session messages
      brokerGrants.addSenderGrant(JMSAuthenticationSwiftlet.TOPIC_SESSION);
      // wts messages
      brokerGrants.addSenderGrant("wtsTopic");
      // connect to ceip topic
      brokerGrants.addReceiverGrant("CeipJmsTopic");
      brokerGrants.addSenderGrant("CeipJmsTopic");
      brokerGrants.addReceiverGrant("JmsSecurity");
      // Timing profiler and dct
      brokerGrants.addReceiverGrant("TimingProfilerTopic");
      brokerGrants.addSenderGrant("TimingProfilerTopic");
      brokerGrants.addReceiverGrant("dct");
      brokerGrants.addSenderGrant("dct");
      // Topology topic
      brokerGrants.addSenderGrant("topologytopic");
      // HA control
      brokerGrants.addReceiverGrant("hacontrol");
      brokerGrants.addSenderGrant("hacontrol");
      // Sender grants for the server groups and servers of each local partition
      List<String> poolPatterns = getAllValidLocalLdapDNs(RDN_SERVER_GROUPS_PATTERN);
      List<String> serverPatterns = getAllValidLocalLdapDNs(RDN_SERVERS_PATTERN);
      // Both lists come from the same partition list with equal length, so index i pairs the
      // server-group and server patterns of one partition. The "\\." is an escaped literal dot
      // between the two DNs in the topic pattern.
      for (int i = 0; i < poolPatterns.size() && i < serverPatterns.size(); i++) {
         String poolPattern = poolPatterns.get(i);
         String serverPattern = serverPatterns.get(i);
         brokerGrants.addSenderGrant(poolPattern + "\\." + serverPattern);
         brokerGrants.addSenderGrant("." + serverPattern);
         brokerGrants.addSenderGrant(poolPattern);
      }
   }

   private void createRouterGrants(UserGrants routerGrants) {
      // Sender grants
      routerGrants.addSenderGrant(TOPIC_SESSION);
      routerGrants.addSenderGrant(TOPIC_ICE_TUNNEL);
   }

   private void createTunnelGrants(UserGrants tunnelGrants) {
      // Receiver grants
      tunnelGrants.addReceiverGrant(TOPIC_ICE_TUNNEL);
      // Sender grants
      tunnelGrants.addSenderGrant(TOPIC_ICE_TUNNEL);
      tunnelGrants.addSenderGrant("JmsSecurity");
      tunnelGrants.addSenderGrant(TOPIC_RELIABLE_EVENT);
      tunnelGrants.addSenderGrant(TOPIC_EVENT);
      // for the timing profiling
      tunnelGrants.addSenderGrant("TimingProfilerTopic");
   }

   private void createAgentGrants(UserGrants agentGrants) {
      agentGrants.addSenderGrant(TOPIC_DESKTOP_CONTROL);
      agentGrants.addSenderGrant(TOPIC_RELIABLE_EVENT);
      agentGrants.addSenderGrant(TOPIC_EVENT);
      agentGrants.addSenderGrant("JmsSecurity");
      agentGrants.addReceiverGrant("wtsTopic");
      agentGrants.addReceiverGrant(TOPIC_SESSION);
      // for the timing profiling
      agentGrants.addSenderGrant("TimingProfilerTopic");
      agentGrants.addSenderGrant("cmsBroker");
      // Receiver grants for the server groups and servers of each local partition
      List<String> poolPatterns = getAllValidLocalLdapDNs(RDN_SERVER_GROUPS_PATTERN);
      List<String> serverPatterns = getAllValidLocalLdapDNs(RDN_SERVERS_PATTERN);
      for (int i = 0; i < poolPatterns.size() && i < serverPatterns.size(); i++) {
         String poolPattern = poolPatterns.get(i);
         String serverPattern = serverPatterns.get(i);
         // CMS_AGENT_PREFIX already ends in an escaped dot, so these patterns match topics of the
         // form "cmsAgent." followed by the DN pattern.
         agentGrants.addReceiverGrant(CMS_AGENT_PREFIX + poolPattern + "\\." + serverPattern);
         agentGrants.addReceiverGrant(CMS_AGENT_PREFIX + serverPattern);
         agentGrants.addReceiverGrant(poolPattern + "\\." + serverPattern);
         agentGrants.addReceiverGrant("." + serverPattern);
      }
   }

   private void createCsmsGrants(UserGrants csmsGrants) {
      csmsGrants.addReceiverGrant("cmsBroker");
      csmsGrants.addSenderGrant("cmsAgent");
      // Sender grants for the server groups and servers of each local partition
      List<String> poolPatterns = getAllValidLocalLdapDNs(RDN_SERVER_GROUPS_PATTERN);
      List<String> serverPatterns = getAllValidLocalLdapDNs(RDN_SERVERS_PATTERN);
      for (int i = 0; i < poolPatterns.size() && i < serverPatterns.size(); i++) {
         String poolPattern = poolPatterns.get(i);
         String serverPattern = serverPatterns.get(i);
         csmsGrants.addSenderGrant(CMS_AGENT_PREFIX + poolPattern);
         csmsGrants.addSenderGrant(CMS_AGENT_PREFIX + poolPattern + "\\." + serverPattern);
         csmsGrants.addSenderGrant(CMS_AGENT_PREFIX + serverPattern);
      }
   }

   private void createEdgeGrants(UserGrants edgeGrants) {
      edgeGrants.addCreateDurableGrant(TOPIC_EVENT);
      edgeGrants.addCreateDurableGrant(TOPIC_RELIABLE_EVENT);
      edgeGrants.addReceiverGrant(TOPIC_EVENT);
      edgeGrants.addReceiverGrant(TOPIC_RELIABLE_EVENT);
      edgeGrants.addReceiverGrant("topologytopic");
   }

   /**
    * Describes the different kinds of topic access that are checked.
    */
   private enum TopicType {
      SENDER, RECEIVER, CREATE_DURABLE;
   }

   /**
    * Create a human readable login id for the JMS library.
    * <p>
    * The login id is of the form 'routername-counter'.
    */
   @Override
   protected Object createLoginId(String userName) {
      final String routerName = SwiftletManager.getInstance().getRouterName();
      // The routername should ensure the id is unique.
      String id = routerName + "-" + actLoginId++;
      return new LoginId(id, userName == null ? "anonymous" : userName);
   }

   /**
    * Create a ResourceLimitGroup for this user with the default settings.
    */
   @Override
   protected ResourceLimitGroup createResourceLimitGroup(String userName) {
      // Every user gets the same group, "public": unlimited connections and at most 500 sessions,
      // temporary queues, producers and consumers. The user name is not used.
      return new ResourceLimitGroup(DEFAULT_RLG_NAME,
            DEFAULT_RLG_MAX_CONNECTIONS, DEFAULT_RLG_MAX_SESSIONS, DEFAULT_RLG_MAX_TEMPQUEUES,
            DEFAULT_RLG_MAX_PRODUCERS, DEFAULT_RLG_MAX_CONSUMERS);
   }

   /**
    * Read JMS configuration properties from LDAP and apply them to local state.
    * This method requires guaranteed serialised access as it will be updating the
    * cached configuration parameters. If it's called from multiple
    * threads, mutual exclusion must be ensured. Thus it's marked synchronized.
    */
   private synchronized void determineMessageSecurityState() {
      if (log.isDebugEnabled()) {
         log.debug("Updating Message Security state");
      }
      LdapContext ldapContext = null;
      // Retries until a context is obtained or the swiftlet stops running. An interrupt during the
      // sleep is swallowed, so only isRunning ends the wait; shutdown clears it before
      // interrupting the reader thread.
      do {
         try {
            ldapContext = LdapContextManager.getInstance().getLdapContext();
         } catch (Exception e) {
            log.debug("Could not fetch LDAP connection for message security configuration: " + e, e);
         }
         if (ldapContext == null) {
            log.warn("Failed fetching LDAP connection for message security configuration, will retry in "
                  + LDAP_CONTEXT_RETRY_INTERVAL_MS + "ms");
            try {
               Thread.sleep(LDAP_CONTEXT_RETRY_INTERVAL_MS);
            } catch (InterruptedException e) {
               // ignore and retry
            }
         }
      } while (isRunning && ldapContext == null);
      // After a shutdown the context may still be null. The method leaves without touching the
      // cached state, so the previous mode and level stay in force.
      if (!isRunning) {
         // Can happen when the swiftlet is being shutdown
         if (log.isDebugEnabled()) {
            log.debug("Authentication Swiftlet has been shutdown, won't update message security state");
         }
         Util.closeContext(ldapContext, false);
         return;
      }
      // LDAP common global properties read
      try {
         if (ldapContext == null) {
            return;
         }

         // The RDN is resolved relative to the pooled context, and only the five security
         // attributes are fetched.
         final Attributes attrs = ldapContext.getAttributes(RDN_COMMON_GLOBAL_PROPERTIES,

               new String[] { SecurityConfigurations.MSG_SEC_MODE.ldapField,
                     SecurityConfigurations.MSG_SEC_LEVEL.ldapField,
                     SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField,
                     SecurityConfigurations.ALLOW_ANONYMOUS_MESSAGES.ldapField,
                     SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField });

         final String modeString = Util.processStringAttr(attrs,
               null, // No defaults
               SecurityConfigurations.MSG_SEC_MODE.ldapField,
               false); // Not mandatory - don't throw exception

         final String levelString = Util.processStringAttr(attrs,
               null, // No defaults
               SecurityConfigurations.MSG_SEC_LEVEL.ldapField,
               false); // Not mandatory - don't throw exception

         final boolean noManagedCertificate = Util.parseBooleanAttr(attrs,
               SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField,
               false); // not mandatory

         final boolean disallowEnhancedSecurityMode = Util.parseBooleanAttr(attrs,
               SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField,
               false); // not mandatory

         // Unlike the other flags, this one is assigned unconditionally on every successful read.
         isAllowAnonymousMessages = Util.parseBooleanAttr(attrs,
               SecurityConfigurations.ALLOW_ANONYMOUS_MESSAGES.ldapField,
               false); // not mandatory

         // getValueOf falls back to the current value, so a missing or unreadable mode keeps the
         // previous mode. The same holds for the level below. Both start as ON and NOTSET.
         final MessageSecurityHandler.MSSecMode msSecModeToSet =
               MessageSecurityHandler.MSSecMode.getValueOf(modeString, msSecMode);
         if (msSecModeToSet != msSecMode) {
            log.debug("Message security mode changed from {} to {}", msSecMode, msSecModeToSet);
            msSecMode = msSecModeToSet;
         }

         final MessageSecurityHandler.MSSecLevel msSecLevelToSet =
               MessageSecurityHandler.MSSecLevel.getValueOf(levelString, msSecLevel);
         if (msSecLevelToSet != msSecLevel) {
            log.info("Message security level changed from {} to {}", msSecLevel, msSecLevelToSet);
            msSecLevel = msSecLevelToSet;
         }

         if (isNoManagedCertificate != noManagedCertificate) {
            log.trace("No Managed Certificate is {}", noManagedCertificate);
            isNoManagedCertificate = noManagedCertificate;
         }

         if (isDisallowEnhancedSecurityMode != disallowEnhancedSecurityMode) {
            log.trace("DisallowEnhancedSecurityMode is {}", disallowEnhancedSecurityMode);
            isDisallowEnhancedSecurityMode = disallowEnhancedSecurityMode;
         }
      } catch (final NamingException e) {
         log.error("Error reading common configuration: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.error("Error reading common configuration: " + e.getMessage(), e);
         }
         return;
      } finally {
         Util.closeContext(ldapContext, true);
      }
   }

   @Override
   public String getPassword(String userName) throws AuthenticationException {
      return null;
   }

   @Override
   public void logout(String userName, Object loginId) {
      // Update attributes
      final String routerName = SwiftletManager.getInstance().getRouterName();

      try {
         // A failure to record the disconnect is logged and does not stop the logout.
         clientMonitor.updateLastDisconnectTime(routerName, userName, false);
      } catch (Exception e) {
         log.error("Exception during logout: {}", e.getMessage());
      }
   }

   /**
    * Reconfigure event handler for keeping our local state in sync with the
    * message security configuration in LDAP.
    */
   @Override
   public void reconfigureEvent(String eventName, PropertyBag parameters) {
      if (log.isDebugEnabled()) {
         log.debug("Reconfigure Event " + eventName + " : " + parameters);
      }

      // Extract attributes
      final String category = parameters.get("Category", "");
      final String targetDn = Util.normaliseDN(parameters.get("Target", ""));
      final String operationType = parameters.get("Type", "");

      // parse target to retrieve client id
      String clientID = Util.nameFromDn(targetDn);
      // Cleanup is attempted for every reconfigure event, before the category filter, so it also
      // sees events that are not "Properties" ones.
      purgeMessageClient.checkAndPerformCleanup(category, operationType, clientID);
      // Make sure the category of operation is "Properties"
      if (!"Properties".equalsIgnoreCase(category)) {
         return;
      }

      // Only a change to the common global properties entry triggers a re-read. It runs on the
      // single ldapReader thread so the event thread never waits on LDAP, and reads happen one at
      // a time.
      if (isRunning && getDnCommonGlobalProperties().equalsIgnoreCase(targetDn)) {
         ldapReader.submit(new Runnable() {
            @Override
            public void run() {
               try {
                  determineMessageSecurityState();
               } catch (final Exception e) {
                  log.error("Problem reading common configuration.");
                  if (log.isDebugEnabled()) {
                     log.debug("Problem reading common configuration.", e);
                  }
               }
            }
         });
      }
   }

   /**
    * Refresh partition caches and grants when a local LDAP partition changes.
    */
   public void partitionChangeEvent(String eventName, PropertyBag parameters) {

      String ldapType = parameters.get("LdapType", "");
      // Only local LDAP partition changes rebuild grants; other LdapType values are ignored.
      if ("local".equalsIgnoreCase(ldapType)) {
         LdapPartitionUtil.getInstance().refreshPartitionCache();
         // Since local partition has changed, partition DN also might have changed.
         LdapContextManager.getInstance().refreshPools(false);

         // Re-read all the local partitions and rebuild the grants that
         // depend on them.
         log.debug("Local LDAP partition changed, refreshing JMS grants");
         readAllLocalPartitions();
         // The three partition-dependent grant sets are built into fresh objects and only then
         // swapped in. A concurrent checkAccess sees either the old complete set or the new one,
         // never a half-filled set. Anonymous, router, tunnel and edge grants do not depend on
         // partitions and are kept.
         UserGrants newUserAgent = new UserGrants();
         UserGrants newUserBroker = new UserGrants();
         UserGrants newUserCsms = new UserGrants();
         createBrokerGrants(newUserBroker);
         createAgentGrants(newUserAgent);
         createCsmsGrants(newUserCsms);

         // This is atomic.
         userAgent = newUserAgent;
         userBroker = newUserBroker;
         userCsms = newUserCsms;
      }
   }

   @Override
   public void verifyHostLogin(String userName, String hostname)
         throws AuthenticationException, ResourceLimitException {
      // This rerouting is needed when not using this extended interface
      verifyHostLogin(userName, hostname, null);
   }

   @Override
   public void verifyHostLogin(String userName, String hostname, Certificate[] peerCertificateChain)
         throws AuthenticationException, ResourceLimitException {

      if ((null != peerCertificateChain) && (peerCertificateChain.length > 0)) {
         // Only the first certificate of the chain is compared. Its canonical subject is turned
         // into an id and must match the user name, ignoring case. A null user name with a
         // certificate is always rejected.
         final Certificate cert = peerCertificateChain[0]; // Only verify top-most certificate
         if (!(cert instanceof X509Certificate)) {
            final String msgstr = "Peer certificate is not a X509Certificate " + userName;
            log.warn(msgstr);
            log.debug("{}:{}", msgstr, cert);
            throw new AuthenticationException(msgstr);
         }
         final String name = ((X509Certificate) cert).getSubjectX500Principal().getName("CANONICAL");
         final String subject = CertificateUtils.subjectToId(name);
         if ((null == userName) || !userName.equalsIgnoreCase(subject)) {
            final String msgstr = "No matching certificate found for user " + userName;
            log.warn(msgstr);
            log.debug("{}:{}", msgstr, cert);
            throw new AuthenticationException(msgstr);
         }
         log.trace("Found matching certificate for user: {}", userName);
      } else {
         if (isFullyEnhanced()) {
            log.debug("Plain message received when fully enhanced from user {}", userName);
         }
      }

      // Update attributes
      final String routerName = SwiftletManager.getInstance().getRouterName();
      // A login also goes through the client monitor. IllegalStateException and
      // InvalidUserException reject the login; any other failure is logged and the login is
      // allowed.
      try {
         clientMonitor.updateLastDisconnectTime(routerName, userName, true);
      } catch (Exception e) {
         // Invalid users are rejected
         if (e instanceof IllegalStateException || e instanceof InvalidUserException) {
            throw new AuthenticationException(e.getMessage());
         }

         log.error("Exception during login: {}", e.getMessage());
      }
   }

   /**
    * True only when both mode and level are ENHANCED. With the initial ON and NOTSET values it
    * stays false until LDAP says otherwise.
    */
   private boolean isFullyEnhanced() {
      return msSecMode == MessageSecurityHandler.MSSecMode.ENHANCED
            && msSecLevel == MessageSecurityHandler.MSSecLevel.ENHANCED;
   }

   private void verifyMessageType(MessageImpl msg, String userName) throws AuthenticationException {
      log.trace("verifyMessageType: msg: {}", msg);
      try {
         String msgType = msg.getJMSType();
         // On a plain channel under full enhancement, only CHANGEKEY and CHANGEID are accepted,
         // ignoring case. Any other type, including null, is rejected.
         if (MSG_TYPE_CHANGEKEY.equalsIgnoreCase(msgType) || MSG_TYPE_CHANGEID.equalsIgnoreCase(msgType)) {
            log.trace("User {} has permission for message type {}", userName, msgType);
         } else {
            String msgstr = "User" + userName + " does not have permission for message type " + msgType;
            log.warn(msgstr);
            throw new AuthenticationException(msgstr);
         }
      } catch (JMSException e) {
         log.error("Failed to determine JMS message type: {}", e.getMessage());
         log.debug("Failed to determine JMS message type: {}", e.getMessage(), e);
         throw new AuthenticationException("Failed to determine JMS message type");
      }
   }

   // Queue operations are not supported by this authentication swiftlet.
   @Override
   public void verifyQueueBrowserCreation(String queueName, Object loginId) throws AuthenticationException {
      // Don't allow users to browse message queues
      String msg = String.format("Queue browsing not supported on queue %s for user %s", queueName, loginId);
      // All queue operations are refused; only topics are authorised by this swiftlet.
      throw new QueueOperationNotSupportedException(queueName, loginId, msg);
   }

   @Override
   public void verifyQueueCreation(Object loginId) throws AuthenticationException {
      // Don't allow users to create queues
      String msg = String.format("Queue creation not supported for user %s", loginId);
      throw new QueueOperationNotSupportedException(null, loginId, msg);
   }

   @Override
   public void verifyQueueReceiverSubscription(String queueName, Object loginId) throws AuthenticationException {
      // Queue receive side subscription is not supported by this
      // authentication swiftlet.
      String msg = String.format("Queue subscription not supported on queue %s for user %s", queueName, loginId);
      throw new QueueOperationNotSupportedException(queueName, loginId, msg);
   }

   @Override
   public void verifyQueueSenderSubscription(String queueName, Object loginId) throws AuthenticationException {
      // Queue publishing is not supported by this authentication swiftlet.
      String msg = String.format("Queue publishing not supported on queue %s for user %s", queueName, loginId);
      throw new QueueOperationNotSupportedException(queueName, loginId, msg);
   }

   @Override
   public void verifySetClientId(Object loginId) throws AuthenticationException {
      if (log.isTraceEnabled()) {
         log.trace("verifySetClientId: " + loginId);
      }
   }

   @Override
   public void verifyTopicDurableSubscriberCreation(String topicName, Object loginId) throws AuthenticationException {
      if (log.isTraceEnabled()) {
         log.trace("verifyTopicDurableSubscriberCreation: topic: " + topicName + " loginId: " + loginId);
      }
      String userName = getUsernameFromLoginId(loginId);
      checkAccess(userName, TopicType.CREATE_DURABLE, topicName);
      log.trace("allowing user {} to create durable subscription for topic {}", userName, topicName);
   }

   @Override
   public void verifyTopicPublisherCreation(String topicName, String connectionSocketFactoryClass, Object loginId)
         throws AuthenticationException {
      verifyTopicSenderSubscription(topicName, null, connectionSocketFactoryClass, loginId);
   }

   @Override
   public void verifyTopicReceiverSubscription(String topicName, Object loginId) throws AuthenticationException {
      if (log.isTraceEnabled()) {
         log.trace("verifyTopicReceiverSubscription: topic: " + topicName + " loginId: " + loginId);
      }
      String userName = getUsernameFromLoginId(loginId);
      checkAccess(userName, TopicType.RECEIVER, topicName);
      log.trace("allowing user {} to receive on topic {}", userName, topicName);
   }

   private UserGrants getGrantByIdentity(Identity.IdentityType identityType) throws AuthenticationException {
      log.trace("Received identity type: {}", identityType.name());
      // Only these identity types have grants. Every other type is rejected here.
      switch (identityType) {
         case BROKER:
            return userBroker;
         case ROUTER:
            return userRouter;
         case AGENT:
            return userAgent;
         case TUNNEL:
            return userTunnel;
         case CSMS:
            return userCsms;
         case EDGE:
            return userEdge;
         default:
            throw new AuthenticationException("Unsupported id type: " + identityType);
      }
   }

   @Override
   public void verifyTopicSenderSubscription(String topicName, Object loginId) throws AuthenticationException {
      verifyTopicSenderSubscription(topicName, null, null, loginId);
   }

   @Override
   public void verifyTopicSenderSubscription(String topicName, MessageImpl msg,
         String connectionSocketFactoryClass, Object loginId) throws AuthenticationException {
      if (log.isTraceEnabled()) {
         log.trace("verifyTopicSenderSubscription: topic: " + topicName + " loginId: " + loginId +
               " connectionSocketFactoryClass: " + connectionSocketFactoryClass);
      }
      String userName = getUsernameFromLoginId(loginId);
      checkAccess(userName, TopicType.SENDER, topicName);
      // The message-type check applies only when a message is present, both mode and level are
      // ENHANCED, and the factory is the plain one. The factory name is compared ignoring case.
      // Publisher creation passes a null message, so only the topic grant is checked there.
      if ((null != msg) && isFullyEnhanced() &&
            SOCKET_FACTORY_PLAIN.equalsIgnoreCase(connectionSocketFactoryClass)) {
         verifyMessageType(msg, userName);
      }
      // At this point, it will be either
      // 1. Enhanced channel ; Or
      // 2. Plain channel but it is a plain message which matches the message we are expecting
      log.debug("Allowing user {} to use factory {} when MS mode is {} and level is {}", userName,
            connectionSocketFactoryClass, msSecMode.name(),
            msSecLevel.name());
   }

   // Lifecycle methods
   @Override
   protected void shutdown() throws SwiftletException {
      if (log.isDebugEnabled()) {
         log.debug("Shutting down View SwiftMQ Authentication Swiftlet");
      }
      // Clearing isRunning first lets a pending LDAP retry loop exit. shutdownNow then interrupts
      // its sleep.
      isRunning = false;
      ldapReader.shutdownNow();
      clientMonitor.stop();
      purgeMessageClient.stop();
   }

   @Override
   protected void startup(Configuration config) throws SwiftletException {
      if (log.isDebugEnabled()) {
         log.debug("Starting View SwiftMQ Authentication Swiftlet");
      }
      isRunning = true;
      // The executor must exist before the listener is registered, because reconfigureEvent
      // submits to it. The same goes for purgeMessageClient, which every reconfigure event uses.
      ldapReader = Executors.newSingleThreadExecutor();
      // Startup blocks here until an LDAP context is obtained, retrying every 5000 ms. isRunning
      // is set just above so the retry loop keeps going, and a shutdown during this wait ends it.
      determineMessageSecurityState(); // blocks awaiting LDAP connection
      clientMonitor = new ClientMonitor();
      purgeMessageClient = new PurgeMessageClient(this);
      MessageBusServiceWorkItem.registerListener(this);
      // Assemble grants
      createDefaultGrants();
   }

   /**
    * Extract the user name from the passed in loginId.
    *
    * @throws AuthenticationException if the loginId is null or not a LoginId
    */
   private String getUsernameFromLoginId(Object loginId) throws AuthenticationException {
      if (loginId == null) {
         throw new AuthenticationException("LoginId is null");
      }
      if (!(loginId instanceof LoginId)) {
         throw new AuthenticationException(
               "LoginId object type is not supported: " + loginId.getClass().getName());
      }
      LoginId lid = (LoginId) loginId;
      return lid.getUserName();
   }

   /**
    * Checks whether this user has access to a topic.
    *
    * @throws AuthenticationException if access is denied
    */
   private void checkAccess(String userName, TopicType topicType, String topicName)
         throws AuthenticationException {
      log.trace("Checking access for username: {}", userName);

      boolean isAnonymous = false;
      UserGrants userGrants;
      // A null user name and "anonymous", ignoring case, both map to the anonymous grants.
      // createLoginId stores "anonymous" when the JMS user name is null.
      if ((null != userName) && !"anonymous".equalsIgnoreCase(userName)) {
         try {
            // The identity type is derived from the user name itself. A parse failure, or a type
            // with no grant set, rejects the request.
            Identity.IdentityType identityType = Identity.typeFromIdentityString(userName);
            userGrants = getGrantByIdentity(identityType);
         } catch (MessageSecurityException e) {
            String errMsg = String.format("Error while fetching identity for user %s : %s", userName, e.getMessage());
            log.warn(errMsg);
            throw new AuthenticationException(errMsg);
         }
      } else {
         isAnonymous = true;
         userGrants = userAnonymous;
      }

      if (null == userGrants) {
         String msg = String.format(
               "User %s does not have any grants for topic %s when MS mode is %s and level is %s",
               userName, topicName, msSecMode.name(), msSecLevel.name());
         log.warn(msg);
         throw new AuthenticationException(msg);
      }

      boolean isPermitted = false;
      // An unknown topic type leaves isPermitted false, so the request is denied.
      switch (topicType) {
         case SENDER:
            isPermitted = userGrants.checkSenderTopic(topicName);
            break;
         case RECEIVER:
            isPermitted = userGrants.checkReceiverTopic(topicName);
            break;
         case CREATE_DURABLE:
            isPermitted = userGrants.checkCreateDurableTopic(topicName);
            break;
         default:
            log.error("Incorrect topic type supplied: {}", topicType);
            break;
      }

      if (!isPermitted) {
         // A request that fails its grants is let through only when it is anonymous, anonymous
         // messages are allowed in LDAP, and the state is not fully enhanced. Named users never
         // get this fallback.
         if (isAnonymous && isAllowAnonymousMessages && !isFullyEnhanced()) {
            // Anonymous messages are accepted when allowed and not fully enhanced
            log.debug("Accepting anonymous message when not ENHANCED");
         } else {
            String msg = String.format(
                  "User %s does not have permission for topic type %s topic %s when MS mode is %s and level is %s",
                  userName, topicType, topicName, msSecMode.name(), msSecLevel.name());
            log.warn(msg);
            throw new AuthenticationException(msg);
         }
      }
   }
}
