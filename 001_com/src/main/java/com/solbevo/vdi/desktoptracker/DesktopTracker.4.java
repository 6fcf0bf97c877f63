package com.solbevo.vdi.desktoptracker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;
import com.solbevo.vdi.sessionclientapi.SDMessage;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.naming.directory.Attributes;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
  private final static Logger log = Logger.getLogger(DesktopTracker.class);

  /**
   * The single attribute fetched for the logoff-on-disconnect update.
   */
  private final static String[] trackerSessionForProvingAttr = new String[] {"pae-SessionsLogoffOnDisconnect"};

  /**
   * How long to keep pending AGENTINFO messages from machines that are not
   * registered yet. Equal to two full LDAP poll periods.
   */
  private final Cache<String, Message> pendingAgentInfoMessages =
      CacheBuilder.newBuilder()
          .expireAfterWrite(2 * FullLDAPPollPeriod, TimeUnit.MILLISECONDS)
          .build();

  /**
   * Timeout for requests sent through SDMessageManager
   */
  private static int SESSION_LIST_REQUEST_TIMEOUT = 10000;

  private void parseLookUpAccountInfoMessage(Message notification) {
    try {
      if (notification == null
          || !(notification instanceof TextMessage)) {
        if (log.isDebugEnabled()) {
          log.debug("Incorrect message type for LookupAccountInfo notification, ignoring: "
              + notification);
        }
        return;
      }

      if (!Utility.isSessionCollaborationEnabled()) {
        log.debug("Session Collaboration feature is disabled in the broker.");
        return;
      }

      // Only the broker the agent names as its active broker answers. Other brokers return here
      // without validating the message.
      final String activeConnectionBroker = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,
          "AGENT_ACTIVE_CONNECTION_BROKER");

      if (!isPrimaryBrokerForAgent(activeConnectionBroker)) {
        return;
      }

      log.debug("Got a message for LookupAccountInfo.");

      final TextMessage tmessage = (TextMessage) notification;
      String msgtxt = tmessage.getText();
      final String serverDn =
          Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification,
              "SERVERDN"));
      final MachineInformation machine = this.getMachineInfoByNormalisedDn(serverDn);
      if (machine == null) {
        if (log.isDebugEnabled()) {
          log.debug("Ignoring notification from unknown machine: "
              + (serverDn != null ? serverDn : "Missing SERVERDN"));
        }
        return;
      } else {
        // The signature is checked against the SERVERDN only after that DN matches a known
        // machine.
        if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
          log.error("Message validation failed, ignoring LookupAccountInfo notification from: "
              + serverDn);
          return;
        }
      }


      SDMessage collaborationMessage = new SDMessage("LookupAccountInfo");
      SDMessageManager.TimestampedAnswer tsa =
          new SDMessageManager.TimestampedAnswer(
          msgtxt,
          SDMessageManager.getResponseSequence(notification));
      collaborationMessage.processResponse(tsa);

      final List<String> accounts = collaborationMessage.getAccountList();
      final String collabMessageId = collaborationMessage.getCollabMessageId();
      final String windowSessionId = collaborationMessage.getSessionId();
      final String serverPoolDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERPOOLDN"));

      // Look up the accounts and send the response on a separate thread
      Thread responseThread = new Thread("LookupAccountInfoResponse") {
        @Override
        public void run() {
          log.debug("Started LookupAccountInfoResponse thread");

          SDMessageManager sdMessageManager =
              new SDMessageManager(serverDn, SESSION_LIST_REQUEST_TIMEOUT, serverPoolDn);

          HashMap<String, Object> responseMap = new HashMap<>();

          final List<Map<String, String>> validAccounts = new LinkedList<>();
          final Set<String> invalidAccounts = new HashSet<>();
          responseMap.put("MessageId", collabMessageId);
          responseMap.put("SESSIONID", windowSessionId);
          responseMap.put("VALIDACCOUNT", validAccounts);
          responseMap.put("INVALIDACCOUNT", invalidAccounts);

          // map domain names to their netbios names
          final Map<String, String> dnsDomainToNetbiosMap = WinAuthUtils.getDnsDomainNameToNetbiosMap();
          // Accounts that findUser cannot resolve are listed under INVALIDACCOUNT; none are
          // dropped.
          for (String account : accounts) {
            final SecurityPrincipal userInfo = Utility.findUser(account);
            if (userInfo != null) {
              final Map<String, String> user = new HashMap<>();
              validAccounts.add(user);
              user.put("Name", userInfo.getCn());
              user.put("Sid", userInfo.getObjectSid());

              // Prefix the login name with the netbios domain name when it is known,
              // otherwise use the display name
              final String domainNetbiosName = dnsDomainToNetbiosMap.get(userInfo.getDomain().toLowerCase());
              // A login name gets the NetBIOS domain prefix, e.g. "CORP\\jdoe", only when the
              // user's DNS domain is in the map (looked up lower-cased). Otherwise the display
              // name is used.
              if (StringUtils.isNotEmpty(domainNetbiosName)) {
                user.put("Account", domainNetbiosName + "\\" + userInfo.getLoginName());
              } else {
                user.put("Account", userInfo.getDisplayName());
              }

              // The UPN stands in when the user has no email.
              if (StringUtils.isNotEmpty(userInfo.getEmail())) {
                user.put("Email", userInfo.getEmail());
              } else {
                user.put("Email", userInfo.getUserPrincipalName());
              }
            } else {
              invalidAccounts.add(account);
            }
          }

          sdMessageManager.sendMessage(
              "LookupAccountInfoResponse", responseMap);

          log.debug("Finished LookupAccountInfoResponse thread");
        }
      };
      // Lookups and the reply run on their own thread, so this method returns at once. Exceptions
      // inside run() are not caught by the surrounding try.
      responseThread.start();
    } catch (Exception e) {
      log.warn("Unexpected error whilst parsing LookupAccountInfo notification: "
          + e, e);
    }
  }

  private void parseAsyncNotification(Message notification) {
    try {
      if (notification == null
          || !(notification instanceof TextMessage)) {
        if (log.isDebugEnabled()) {
          log.debug("Incorrect message type for async notification, ignoring: "
              + notification);
        }
        return;
      }

      final TextMessage tmessage = (TextMessage) notification;
      final String msgtxt = tmessage.getText();
      String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));
      MachineInformation machine = this.getMachineInfoByNormalisedDn(serverDn);

      if (machine == null) {
        final String agentServerDn = serverDn;
        // An agent still reporting a DN ending in "dc=int" is mapped to the new DN. It is only
        // accepted if the machine found under that DN passes isKnownMachineForReconfigure. Such a
        // machine is then told its old DN and sent a reconfigure.
        if (agentServerDn != null && agentServerDn.endsWith("dc=int")) {
          serverDn = Util.convertToNewDn(agentServerDn);
          machine = this.getMachineInfoByNormalisedDn(serverDn);
        }
        if (!isKnownMachineForReconfigure(machine)) {
          log.debug("Ignoring session notification from unknown machine: {}", agentServerDn != null ? agentServerDn : "Missing SERVERDN");
          return;
        } else {
          if (!validateMessageSecurity(notification, serverDn)) return;
          log.debug("Encountered old dn from agent, reconfiguring {}", agentServerDn);
          machine.setOldPartitionItemDn(agentServerDn);
          machine.sendAsyncReconfig(false);
        }
      }

      if (!validateMessageSecurity(notification, serverDn)) return;

      SDMessage sessionsMessage = new SDMessage("ListSessions");
      SDMessageManager.TimestampedAnswer tsa =
          new SDMessageManager.TimestampedAnswer(
          msgtxt,
          SDMessageManager.getResponseSequence(notification));
      // The parsed document is reused for the statistics and agent update parsing, so one
      // notification supplies sessions, stats and upgrade status.
      Document xml = sessionsMessage.processResponse(tsa);
      List<?> sessions = sessionsMessage.getSessionList();

      SDMessage statsMessage = new SDMessage("GetStatistics");
      statsMessage.processResponse(xml, tsa);
      Map<?, ?> stats = statsMessage.getStatistics();
      // Create  and process agent update stats info here as it was part of this message
      SDMessage agentUpdateMessage = new SDMessage("GetAgentUpdateStatus");
      agentUpdateMessage.processResponse(xml, tsa);
      Map<String, Object> agentUpgradeStatusMap = agentUpdateMessage.getAgentUpgradeStatusMap();

      // Flag the machine as now supporting async session reporting
      if (!machine.supportsAsyncSessionReporting()) {
        machine.setSupportsAsyncSessionReporting(true);
      }

      MessageSecurityHandler.MSSecMode mode;
      String modeString = notification.getStringProperty("_MS_MODE");
      // A missing or unrecognised _MS_MODE falls back to ON. valueOf throws for null as well as
      // for unknown names, and both are caught here.
      try {
        mode = MessageSecurityHandler.MSSecMode.valueOf(modeString);
        log.trace("Message security mode is {} for {}", mode, serverDn);
      } catch (Exception e) {
        log.debug("Failed to determine message security mode from value: {} for {}, defaulting to ON", modeString, serverDn);
        mode = MessageSecurityHandler.MSSecMode.ON;
      }
      machine.setMsMode(mode);

      // Timestamps and status are set before the session list is handed to the machine.
      machine.setLastAsyncSessionReport(System.currentTimeMillis());
      machine.updateLastAgentMessageStatus();
      machine.onSessionInformation(sessions, stats);
      // store the agent upgrade status map in memory
      machine.setAgentUpgradeStatusMap(agentUpgradeStatusMap);
      // set latest agent upgrade information
      machine.setAgentUpgradeInfoMap(agentUpgradeStatusMap);
      // set the agent version availability status according to server version
      machine.setAgentUpgradeVersionAvailability();
    } catch (Exception e) {
      log.warn("Unexpected error whilst parsing async notification: " + e, e);
    }
  }

  /**
   * A null machine gives false, because instanceof is false for null.
   */
  private static boolean isKnownMachineForReconfigure(MachineInformation machine) {
    return machine instanceof UnManagedMachineInformation ||
        (machine instanceof VmInformation && (machine.getPoolInformation().getPoolType().isAwsCoreProvisioned() ||
            machine.getPoolInformation().getPoolType().isCpeProvisioned()));
  }

  private boolean validateMessageSecurity(Message notification, String serverDn) {
    if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
      log.error("Message validation failed, ignoring async notification from: {}", serverDn);
      return false;
    }
    return true;
  }

  /**
   * Handles AGENTINFO. A message from an unregistered DN is cached unvalidated under that DN. A
   * later one for the same DN replaces it, and entries expire two full LDAP poll periods after
   * writing. Validation only happens once the machine is known.
   */
  private void parseAgentInfoMessage(Message notification) {
    try {
      final String serverDn = Util.normaliseDN(JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "SERVERDN"));

      if (serverDn == null || serverDn.isEmpty()) {
        log.debug("AGENTINFO message missing SERVERDN, discarding");
        return;
      }

      final MachineInformation machine = getMachineInfoByDn(serverDn);
      if (machine == null) {
        log.debug("AGENTINFO from unregistered machine: '{}', deferring until machine is registered", serverDn);
        pendingAgentInfoMessages.put(serverDn, notification);
        return;
      }

      if (!JMSMessageSecurity.validateAndCheck(notification, serverDn)) {
        log.error("AGENTINFO message validation failed from: {}", serverDn);
        return;
      }

      final String capabilities = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(notification, "CAPABILITIES");
      machine.updateAgentCapabilities(capabilities);
      log.debug("AGENTINFO capabilities updated for {}: {}", serverDn, capabilities);
    } catch (Exception e) {
      log.warn("Unexpected error parsing AGENTINFO message: " + e, e);
    }
  }

  /**
   * Update sessions to be logged off on disconnect using LDAP.
   */
  private void updateSessionsLogoffOnDisconnectFromLdap() {
    // Failures are logged and swallowed, so the current logoff-on-disconnect state stays as it
    // was.
    try {
      final Attributes attrs = fetchPropertiesFromLDAP(
          "cn=common,ou=global,ou=properties", trackerSessionForProvingAttr);
      updateSessionsLogoffOnDisconnect(attrs);
    } catch (Exception ex) {
      log.error("Failed to read sessions for logoff on disconnect from LDAP");
      log.debug("Failed to read sessions for logoff on disconnect from LDAP", ex);
    }
  }

  /**
   * Parses a received notification holding a change key request.
   * If the message is accepted to be from it's origin, i.e. it has a valid signature,
   * the change key request is carried out.
   *
   * A map message is sent on the reply topic holding the correlationID, status (OK/ERROR),
   * nonce that is returned from the original message, and an error message if an error occurred.
   *
   * @param notification the received notification
   * @param topicSession an active topic session
   */
  private void parseChangeKeyNotification(Message notification,
      TopicSession topicSession) throws JMSException {
    // Anything other than a MapMessage is dropped without a reply.
    if (!(notification instanceof MapMessage)) {
      return;
    }
    final MapMessage mapMessage = (MapMessage) notification;
    MessageProducer producer = null;
    try {
      String nonce, publicKey, goldenImagePublicKey, dataEncPublicKey;

      final String serverDn = Util.normaliseDN(mapMessage.getString("SERVERDN"));
      final MachineInformation machine = getMachineInfoByDn(serverDn);

      if (machine == null) {
        if (log.isDebugEnabled()) {
          log.debug("Unverified CHANGEKEY message discarded, machine '" + serverDn + "' does not exist");
        }
        return;
      }
      final String identity = machine.getIdentity();
      // A machine without an identity cannot be validated against, so the request is dropped
      // silently.
      if (identity == null) {
        return;
      }
      final String currentKey = machine.getPublicKey();
      publicKey = mapMessage.getString("PUBLICKEY");
      dataEncPublicKey = mapMessage.getString("ENCPUBLICKEY");
      goldenImagePublicKey = mapMessage.getString("RPSPUBLICKEY");
      boolean sameKey = currentKey.equals(publicKey);

      boolean sameThumbprints = false;
      List<String> currentThumbprints = machine.getJmsSslThumbprints();
      List<String> receivedThumbprints = null;
      // Thumbprints arrive as one semicolon-separated string. StringUtils.split drops empty
      // tokens, so "A;;B" gives [A, B], and a missing property is treated as an empty list.
      String tps = mapMessage.getString("SSLTHUMBPRINTS");
      if (tps != null) {
        receivedThumbprints = Arrays.asList(StringUtils.split(tps, ';'));
      } else {
        receivedThumbprints = Collections.emptyList();
      }
      // The comparison ignores order but requires equal counts. Stored [A, B] with received "B;A"
      // counts as the same, while stored [A] with received "A;C" does not. An empty received list
      // matches only an empty stored list.
      if (!receivedThumbprints.isEmpty()) {
        if (currentThumbprints.size() == receivedThumbprints.size()) {
          sameThumbprints = currentThumbprints.containsAll(receivedThumbprints);
        }
      } else if (currentThumbprints.isEmpty()) {
        // No thumbprints received and none stored
        sameThumbprints = true;
      }

      // The same wrapped handler validates this message and later signs the reply, so both sides
      // of the exchange use one handler.
      WrappedMessageSecurityHandler wrappedHandler =
          new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
      if (!JMSMessageSecurity.validateAndCheckWithHandler(notification, identity, wrappedHandler)) {
        log.warn("CHANGEKEY message from " + identity + " is discarded as it cannot be validated");
        return;
      }
      // This only logs. Processing continues, so a matching request still gets a full OK reply.
      if (sameKey && sameThumbprints) {
        if (log.isDebugEnabled()) {
          log.debug("CHANGEKEY message from " + identity + " accepted, key and thumbprints match machine record");
        }
      }

      nonce = mapMessage.getString("NONCE");

      boolean success = true;
      String errorMessage = "success";

      // At ENHANCED level a request without thumbprints is marked failed here. It still gets a
      // signed ERROR reply rather than being dropped.
      if (receivedThumbprints.isEmpty()) {
        MessageSecurityHandler.MSSecLevel level = JMSMessageSecurity.getHandler().getLevel();
        if (MessageSecurityHandler.MSSecLevel.ENHANCED == level) {
          log.warn("CHANGEKEY message from {} did not contain SSL thumbprints when MS level is ENHANCED", identity);
          success = false;
          errorMessage = "Missing thumbprints";
        }
      }

      // The producer is created only after validation passes. Messages discarded earlier (wrong
      // type, unknown machine, no identity, bad signature) get no reply at all. The finally block
      // closes the producer.
      producer = topicSession.createProducer(mapMessage.getJMSReplyTo());
      final String hostname = WinAuthUtils.getNetBIOSComputerName();
      final MapMessage reply = topicSession.createMapMessage();
      reply.setJMSCorrelationID(mapMessage.getJMSMessageID());
      reply.setJMSType("CHANGEKEYREPLY");
      reply.setString("BROKERNAME", hostname);
      reply.setString("NONCE", nonce);

      // BROKERTHUMBPRINTS is added only if nothing has failed so far. Router thumbprints are sent
      // only at ENHANCED or PENDING_ENHANCED; otherwise the field is an empty string. Failures
      // found later leave the field in the reply.
      if (success) {
        String tpstr = "";
        MessageSecurityHandler.MSSecLevel level = JMSMessageSecurity.getHandler().getLevel();
        if ((MessageSecurityHandler.MSSecLevel.ENHANCED == level)
            || (MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED == level)) {
          List<String> routerTPs = ThumbprintLdapUtil.getAllRouterThumbprints();
          tpstr = StringUtils.join(routerTPs, ';');
          log.debug("Found {} router thumbprints", routerTPs.size());
          log.trace("Router thumbprints: {}", tpstr);
        } else {
          log.debug("Sending empty router thumbprints");
        }
        reply.setString("BROKERTHUMBPRINTS", tpstr);
      }

      // A reply needs a nonce and at least one of key or thumbprints. This check comes after the
      // thumbprint step, so it only changes the status.
      if ((nonce == null)
          || ((publicKey == null) && (tps == null))) {
        success = false;
        errorMessage = "Missing data";
      }

      // A new key is parsed before it is stored, so a malformed key is reported as "Invalid public
      // key" and never reaches the machine record. When the key is unchanged or absent, this whole
      // step is skipped.
      if (!sameKey && publicKey != null) {
        if (success) {
          try {
            JMSMessageSecurity.stringToPublicKey(publicKey);
          } catch(MessageSecurityException e) {
            success = false;
            errorMessage = "Invalid public key";
          }
        }

        if (success) {
          success = machine.updateMessageSecurityKeys(publicKey, "paired", receivedThumbprints, true);

          if (!success) {
            errorMessage = "Failed to update key";
          }
        }
      }

      if (dataEncPublicKey != null && success) {
        try {
          JMSMessageSecurity.stringToEncryptionPublicKey(dataEncPublicKey);
        } catch(MessageSecurityException e) {
          success = false;
          errorMessage = "Invalid public key";
        }
      }

      // This runs even when no encryption key was received, passing null. USESSOENCRYPT=false is
      // only added when the agent actually sent a key.
      if (success) {
        success = machine.updateDataEncryptionKeys(dataEncPublicKey);
        if (!success) {
          errorMessage = "Failed to update key";
        } else if (dataEncPublicKey != null) {
          // If we got a public enc key from the agent then don't send SSO encryption
          reply.setString("USESSOENCRYPT", "false");
        }
      }

      // Stored thumbprints are rewritten only when they differ from the received set and every
      // earlier step succeeded.
      if (!sameThumbprints && success) {
        success = machine.updateSslThumbprints(receivedThumbprints);
        if (!success) {
          errorMessage = "Failed to update SSL Thumbprints";
        }
      }

      // Update the Golden Image Public Key
      try {
        // This runs whatever the earlier outcome was. It can turn the result into a failure but
        // never back into success.
        if (goldenImagePublicKey != null && !machine.setAsGoldenImage(
            JMSMessageSecurity.stringToPublicKey(goldenImagePublicKey))) {
          success = false;
          errorMessage = "Failed to update the GoldenImagePublic Key";
        }
      } catch (MessageSecurityException messageSecurityException) {
        success = false;
        errorMessage = "Invalid Repairing Public Key received";
      }

      // Only VMs in CPE-provisioned pools get customization data in the reply.
      if (machine instanceof VmInformation) {
        VmInformation vmInformation = (VmInformation) machine;
        PoolInformation poolInformation = vmInformation.getPoolInformation();
        if (poolInformation != null && poolInformation.isCpeProvisioned()) {
          populateCustomizationReply(reply, vmInformation);
        }
      }

      // STATUS is written last so it reflects every step above. ERRORCODE is always "Invalid";
      // only ERRORMESSAGE tells the causes apart.
      reply.setString("STATUS", (success ? "OK" : "ERROR"));
      if (!success) {
        reply.setString("ERRORCODE", "Invalid");
        reply.setString("ERRORMESSAGE", errorMessage);
      }

      // Signing must stay after the last field is set on the reply.
      JMSMessageSecurity.signWithHandler(reply, wrappedHandler);

      // A closed reply topic is not fatal. The result is only logged. The SwiftMQ case is
      // recognised by text in the exception message, and any other JMSException goes to the outer
      // handler.
      try {
        producer.send(reply);
      } catch (InvalidDestinationException e) {
        // We assume that the topic has been closed, ignore
        success = false;
        errorMessage = "Response topic closed";
      } catch (JMSException e) {
        if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
          success = false;
          errorMessage = "Response topic closed";
        } else {
          throw e;
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("CHANGEKEY message from " + identity + " result: " + success + " (" + errorMessage + ")");
      }

    } catch (JMSException e) {
      String msg = "Exception while processing CHANGEKEY message: ";
      log.error(msg + e);
      if (log.isDebugEnabled()) {
        log.debug(msg + notification, e);
      }
    } finally {
      // Errors on close are swallowed so they cannot replace an exception already being handled.
      try {
        if (producer != null) {
          producer.close();
        }
      } catch (JMSException e) {
        // Ignore
      }
    }
  }

  private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();
  private static TaskController controller = TaskAccess.getTaskController();
}
