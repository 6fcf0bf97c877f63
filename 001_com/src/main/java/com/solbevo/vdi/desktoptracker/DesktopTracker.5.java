package com.solbevo.vdi.desktoptracker;

import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.TopicSession;
import javax.naming.directory.DirContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;

public class DesktopTracker implements ExceptionListener, IReconfigureNotification, ISubscribe {
   private static final Logger log = Logger.getLogger(DesktopTracker.class);
   
   public final LdapContextManager ldap = LdapContextManager.getInstance();
   
   private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();

   /**
    * Handles a CHANGEID request from an agent and replies on its JMSReplyTo destination. Non-map
    * messages are ignored without logging. Every early return sends no reply.
    */
   private void parseChangeIdNotification(Message notification, TopicSession session)
      throws JMSException
   {
      if (notification instanceof MapMessage) {
         MapMessage mapMsg = (MapMessage) notification;
         MessageProducer producer = null;
         try {
            // When the ACTIVEBROKER key is present, only the broker it names
            // handles the message. Agents that do not send the key are
            // handled by the cluster controller only.
            String activeBroker = mapMsg.getString("ACTIVEBROKER");

            if (activeBroker != null) {
               if (!isPrimaryBrokerForAgent(activeBroker)) {
                  log.trace("CHANGEID: discarded on this CS — agent active broker is {}", new Object[] {activeBroker});
                  return;
               }
               log.debug("CHANGEID: processing on this CS");
            } else if (!taskController.isNodeClusterController()) {
               log.debug("CHANGEID: discarded as this broker is not the Cluster Controller (legacy agent fallback)");
               return;
            }

            String serverDN = Util.normaliseDN(mapMsg.getString("SERVERDN"));
            MachineInformation machineInfo = getMachineInfoByDn(serverDN);
            log.debug("Received Change ID message for {}", new Object[] {serverDN});
            if (machineInfo == null) {
               // an agent may still report a DN in the old "dc=int" form
               String agentServerDn = serverDN;
               if (agentServerDn != null && agentServerDn.endsWith("dc=int")) {
                  serverDN = Util.convertToNewDn(agentServerDn);
                  machineInfo = getMachineInfoByNormalisedDn(serverDN);
               }
               if (machineInfo == null) {
                  log.debug("Unverified CHANGEID message discarded, machine '{}' does not exist", new Object[] {serverDN});
                  return;
               }
            }

            // Only an unmanaged machine, treated as a golden image, may issue CHANGEID. The
            // message is validated against that image's identity and key, not against the machine
            // the reply describes.
            if (!(machineInfo instanceof UnManagedMachineInformation)) {
               log.debug("Identity change isn't supported for managed machines");
               return;
            }
            UnManagedMachineInformation goldenImage = (UnManagedMachineInformation) machineInfo;

            String machineID = goldenImage.getIdentity();
            WrappedMessageSecurityHandler security = new WrappedMessageSecurityHandler(
               JMSMessageSecurity.getHandler());
            PublicKey pubKey;
            try {
               pubKey = JMSMessageSecurity.stringToPublicKey(goldenImage.getGoldenImagePublicKey());
            }
            catch (Exception e) {
               log.error("Found Invalid Golden Image Public Key");
               return;
            }
            
            // No field other than ACTIVEBROKER and SERVERDN is trusted until this signature check
            // passes.
            if (JMSMessageSecurity.validateAndCheckWithKey(notification, machineID, security, pubKey)) {
               String fqdn = mapMsg.getString("FQDN");
               String publicKey = mapMsg.getString("PUBLIC_KEY");
               String macAddress = mapMsg.getString("MAC");
               String snapshot = mapMsg.getString("SNAPSHOT");
               PublicKey key = null;
               if (publicKey != null && !publicKey.isEmpty()){
                  // A malformed PUBLIC_KEY throws MessageSecurityException. That drops the whole
                  // message at debug level only, with no reply and no LDAP update.
                  key = JMSMessageSecurity.stringToPublicKey(publicKey);
                  log.trace("Public Key received from Agent: {}", new Object[] {key});
               }
               // if fqdn exists, extract the hostname by removing the domain name from it,
               // otherwise use fqdn as the host name.
               String hostname = fqdn;
               // For example, "vm1.dom.local" gives hostname "vm1". A name with no dot is used
               // whole.
               int index = fqdn == null ? -1 : fqdn.indexOf(".");
               if (index != -1) {
                  hostname = fqdn.substring(0, index);
               }
               MachineInformation matchedMachine = null;
               // Lookups go by MAC, then hostname, then full DNS name. The first non-null match
               // wins and later keys are not consulted.
               if (macAddress != null) {
                  matchedMachine = getVmInfoByMacAddress(macAddress);
                  log.debug("CHANGEID: Finding machine by MAC address={}, found: {}",
                     new Object[] {macAddress, matchedMachine != null ? matchedMachine.getNormalizedItemDn() : "null"});
               }
               // then search for machines by host name, followed by fully qualified domain name
               if (matchedMachine == null && hostname != null) {
                  log.debug("CHANGEID: Finding machine by hostname={}", new Object[] {hostname});
                  matchedMachine  = findMachine(hostname);  
               }
               if (matchedMachine == null && fqdn != null) {
                  log.debug("CHANGEID: Finding machine by serverDnsName={}", new Object[] {fqdn});
                  matchedMachine  = findMachine(fqdn);
               }
               if (matchedMachine == null) {
                  log.debug("No machine found for MAC address={}, hostname={}, or serverDnsName={}. Not processing CHANGEID message",
                     new Object[] {macAddress, hostname, fqdn});
                  return;
               }
               PoolInformation poolInformation = matchedMachine.getPoolInformation();
               if (poolInformation == null) {
                  log.debug("Rejecting the Change ID as VM doesn't belong to any pool");
                  return;
               } 
               if (matchedMachine instanceof VmInformation) {
                  VmInformation vmInfo = (VmInformation) matchedMachine;
                  if (!vmInfo.isCustomizing()) {
                     log.debug("Not processing CHANGEID message for machine {} as it is not in customizing state", new Object[] {fqdn});
                     return;
                  }
                  boolean sendHostName = false;
                  String overriddenDnsName=null;
                  // In CPE-provisioned pools the expected DNS name wins whenever the reported one
                  // differs, ignoring case. It is then written to LDAP as the display name and
                  // description.
                  if (poolInformation.isCpeProvisioned()) {
                     overriddenDnsName = vmInfo.getExpectedDnsName();
                     // If the agent reported a DNS name other than the expected one,
                     // the expected one is used instead.
                     if(!overriddenDnsName.equalsIgnoreCase(fqdn)) {
                        log.trace("Need to send the correct host name: {} as we received incorrect serverDns Name with: {}",
                           new Object[] {vmInfo.getName(), fqdn});
                        sendHostName = true;
                     }
                  }
                  DirContext dirContext = null;
                  // A failed LDAP update is only logged. Processing continues and the agent still
                  // gets an OK reply.
                  try {
                     Map<String, String> ldapAttrs = new HashMap<>();
                     ldapAttrs.put("pae-thinproto", "DEFAULT_RDP");
                     // making sure machine is enabled
                     ldapAttrs.put("pae-disabled", "0");
                     // This name is the one displayed for any session
                     ldapAttrs.put("pae-DisplayName",
                        sendHostName ? overriddenDnsName : fqdn);
                     ldapAttrs.put("description",
                        sendHostName ? overriddenDnsName : fqdn);
                     ldapAttrs.put("pae-OSVersion", 
                        goldenImage.getOsVersion());
                     dirContext = ldap.getLdapContext();
                     matchedMachine.updateMachineAttrInLdap(ldapAttrs);
                     log.debug("Updated VM {} attributes", new Object[] {matchedMachine.getNormalizedItemDn()});
                  } catch (Exception e) {
                     String errorMsg = "Exception while updating machine attributes: ";
                     log.error(errorMsg + e);
                     if (log.isDebugEnabled()) {
                        log.debug(errorMsg + notification, e);
                     }
                  } finally {
                     Util.closeContext(dirContext, false);
                  }
                  // populating message security data with the public key received from the agent
                  vmInfo.populateMessageSecurityData(key, vmInfo.getNameValuePairs(), 
                     vmInfo.isSysPrep());

                  // The poll sleeps before each check and subtracts 1000 per pass, so it makes at
                  // most 10 checks over about 10 seconds. This blocks the calling thread the whole
                  // time. Whether the machine appears is only logged; the reply is sent either
                  // way.
                  long timeoutPeriod = 10000;

                  MachineInformation machineInfoAfterFlush = null;
                  
                  /*
                   * Wait for machine to appear
                   */
                  do {
                     log.debug("Waiting for new machine to appear");
                     
                     try {
                        // An interrupt is logged and the loop carries on counting down.
                        Thread.sleep(1000);
                     } catch (InterruptedException e) {
                        log.debug("Interrupted while waiting for machine to appear");
                     }
                     
                     timeoutPeriod -= 1000;
                     
                     // serverDN may already be the converted form of a "dc=int" DN from the
                     // fallback lookup above.
                     machineInfoAfterFlush = getMachineInfoByNormalisedDn(Util.normaliseDN(serverDN));
                     
                  } while (machineInfoAfterFlush == null && timeoutPeriod > 0);
                  
                  if (machineInfoAfterFlush == null) {
                     log.debug("New machine not appeared yet");
                  }
                  else {
                     log.debug("New machine has appeared!");
                  }

                  boolean success = true;
                  String response = "success";

                  String nonce = mapMsg.getString("NONCE");

                  producer = session.createProducer(mapMsg.getJMSReplyTo());

                  String brokerName = WinAuthUtils.getNetBIOSComputerName();

                  MapMessage returnMsg = session.createMapMessage();
                  // The correlation ID and echoed NONCE let the agent match this reply to its
                  // request.
                  returnMsg.setJMSCorrelationID(mapMsg.getJMSMessageID());
                  returnMsg.setJMSType("CHANGEIDREPLY");
                  returnMsg.setString("BROKERNAME", brokerName);
                  returnMsg.setString("NONCE", nonce);
                  // the brokers list carries the current set of brokers
                  returnMsg.setString("BROKERS", PoolManager.GetPoolManager().getVdmServersString());
                  returnMsg.setString("AGENT_IDENTITY", matchedMachine.getIdentity());
                  returnMsg.setString("AGENT_SERVER_DN", matchedMachine.getNormalizedItemDn());
                  returnMsg.setString("AGENT_SERVER_POOL_DN", matchedMachine.getServerPoolDn());
                  returnMsg.setString("AGENT_PUBLIC_KEY", matchedMachine.getPublicKey());
                  returnMsg.setString("HOSTNAME", vmInfo.getName());
                  String[] privateKey = matchedMachine.getPrivateKey();
                  // the private key is only sent when the agent did not supply its own public key
                  if (key == null){
                     // With no stored private key an empty string is sent. Otherwise only the
                     // first element goes out.
                     returnMsg.setString("AGENT_PRIVATE_KEY", privateKey==null?"":privateKey[0]);
                  }

                  // NGVC specific: a snapshot request asks the agent to shut down
                  // and schedules the finalize operation.
                  if ("true".equalsIgnoreCase(snapshot)) {
                     returnMsg.setString("SHUTDOWN", "SHUTDOWN");
                     vmInfo.scheduleNgvcFinalizeOp();
                  }
                  returnMsg.setString("STATUS", "OK");
                  
                  // Signing comes after every field is set, so fields added below this line would
                  // be sent outside the signed content.
                  JMSMessageSecurity.signWithHandler(returnMsg, security);
                  try {
                     producer.send(returnMsg);
                  } catch (InvalidDestinationException e) {
                     // response topic is gone
                     success = false;
                     response = "Response topic closed";
                  } catch (JMSException e) {
                     // This closed queue handler shows up only as text in the exception message,
                     // so it is matched by class name. Any other send failure is rethrown and ends
                     // at the outer handler, logged only.
                     if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                        success = false;
                        response = "Response topic closed";  
                     } else {
                        throw e;
                     }
                  }

                  log.debug("CHANGEID message from {} result: {} ({})", 
                     new Object[] {machineID, success, response});
               }
               else {
                  log.debug("Not processing CHANGEID message for machine {} as it is not an instance of VMInformation", new Object[] {fqdn});
               }
            } else {
               log.warn("CHANGEID message from {} is discarded as it cannot be validated", new Object[] {machineID});
            }
         } catch (JMSException e) {
            String errorMsg = "Exception while processing CHANGEID message: ";
            log.error(errorMsg + e);
            if (log.isDebugEnabled()) {
               log.debug(errorMsg + notification, e);
            }
         } catch (MessageSecurityException e) {
            if (log.isDebugEnabled()) {
               log.debug("Invalid Public Key received from Agent");
            }
         } finally {
            try {
               // The producer is closed on every path once created. Close failures are
               // deliberately ignored.
               if (producer != null) {
                  producer.close();
               }
            } catch (JMSException e) {
            }
         }
      }
   }
   
   /**
    * Handles a CUSTOMIZATION message on the cluster controller only. A reply goes out only for a
    * validated VM in the postSnapshotting state.
    */
   private void parseCustomizationNotification(Message notification, TopicSession session) throws JMSException
   {
      if (!(notification instanceof MapMessage)) {
         return;
      }
      
      MapMessage mapMsg = (MapMessage) notification;
      // Customization Message should only be handled by the Controller node
      if (taskController.isNodeClusterController() == false) {
         log.debug("Customization message discarded as broker is not the Cluster Controller");
         return;
      }

      MessageProducer producer = null;
      try {
         String nonce = mapMsg.getString("NONCE");
         String agentIdentity = mapMsg.getString("AGENT_IDENTITY");
         if (agentIdentity == null) {
            log.debug("Machine Identity not received");
            return;
         }
         // the identity is expected in the form "agent/<name>"
         String[] splittedMachineIdentity = agentIdentity.split("/");
         // "agent/vm1" splits into ["agent", "vm1"] and is accepted. "agent/a/b" gives three parts
         // and is rejected, as is a missing "agent" prefix.
         if ((splittedMachineIdentity.length != 2) || (!splittedMachineIdentity[0].equals("agent"))) {
            log.debug("Invalid Machine Identity received");
            return;
         }
         // The lookup DN is the name under OU=Servers with the LDAP base DN appended, normalised
         // before lookup. This mirrors the "agent/<name>" identity.
         String machineDn = Util.dnFromName(splittedMachineIdentity[1], "OU=Servers");
         String dn = machineDn + "," + LdapContextManager.getInstance().getBaseDN();
         MachineInformation machineInfo = DesktopTracker.getInstance().getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
         if (machineInfo == null) {
            log.error("Failed to find machine with Agent Identity={}", new Object[] {agentIdentity});
            return;
         }
         if (!(machineInfo instanceof VmInformation)) {
            log.debug("Machine is not an instance of VmInformation");
            return;
         }
         VmInformation vmInfo = (VmInformation) machineInfo;
         WrappedMessageSecurityHandler security = new WrappedMessageSecurityHandler(
            JMSMessageSecurity.getHandler());
         // Unlike CHANGEID, the message is validated with the target VM's own stored key and
         // identity.
         PublicKey pubKey = JMSMessageSecurity.stringToPublicKey(machineInfo.getPublicKey());
         if (!JMSMessageSecurity.validateAndCheckWithKey(notification, machineInfo.getIdentity(), security, pubKey)) {
            log.warn("CUSTOMIZATION message from {} is discarded as it cannot be validated", new Object[] {agentIdentity});
            return;
         }
         String customizationState = mapMsg.getString("CUSTOMIZATION_STATE");
         // The comparison ignores case. A missing CUSTOMIZATION_STATE is rejected here, like any
         // other state.
         if (!VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()
                 .equalsIgnoreCase(customizationState)) {
            log.warn("Customization State is not in a postSnapshot");
            return;
         }
         // Send a reply to the agent
         boolean success = true;
         String response = "success";
         producer = session.createProducer(mapMsg.getJMSReplyTo());
         MapMessage returnMsg = session.createMapMessage();
         buildCustomizationResponse(returnMsg, mapMsg, nonce, vmInfo);
         JMSMessageSecurity.signWithHandler(returnMsg, security);
         try {
            producer.send(returnMsg);
         } catch (InvalidDestinationException e) {
            // response topic is gone
            success = false;
            response = "Response topic closed";
         } catch (JMSException e) {
            if (e.getMessage().contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
               success = false;
               response = "Response topic closed";  
            } else {
               throw e;
            }
         }
               
         log.debug("CUSTOMIZATION message from {} result: {} ({})", new Object[] {agentIdentity, success, response});
      } catch (Exception e) {
         String errorMsg = "Exception while processing CUSTOMIZATION message: ";
         log.error(errorMsg + e);
         if (log.isDebugEnabled()) {
            log.debug(errorMsg + notification, e);
         }
      } finally {
         try {
            if (producer != null) {
               producer.close();
            }
         } catch (JMSException e) {
         }
      }
   }
   
   /**
    * Fills a CUSTOMIZATIONREPLY correlated to the request. NONCE and STATUS are set after
    * populateCustomizationReply, so they replace any same-named entries it set.
    */
   private void buildCustomizationResponse(MapMessage replyMsg, MapMessage mapMsg, String nonce, VmInformation vmInfo) throws JMSException {
      replyMsg.setJMSCorrelationID(mapMsg.getJMSMessageID());
      replyMsg.setJMSType("CUSTOMIZATIONREPLY");
      replyMsg.setString("BROKERNAME", WinAuthUtils.getNetBIOSComputerName());
      populateCustomizationReply(replyMsg, vmInfo);
      replyMsg.setString("NONCE", nonce);
      replyMsg.setString("STATUS", "OK");
   }
}
