package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.StringUtils;

/**
 * RequestVipa message used to update cluster configuration such as migrate global data
 * 
 */
public class UpdateClusterVipaRequest extends VipaRequest {
   private final static Logger logger  = Logger.getLogger(UpdateClusterVipaRequest.class);

   /** Message name for VIPA protocol */
   public static final String MESSAGE_TYPE     = "updateCluster"; 

   /** Key name of message used to describe update */
   private final String messageKey    = "message";
   
   /** Kind of cluster update */
   public enum Message {
      GLOBAL_PARTITION_MIGRATE, GLOBAL_PARTITION_REVERT
   }
   
   /*
    * This is the message that describes what kind of update we're making to the cluster.
    */
   private Message             message;
   
   /**
    * Instantiates a new vipa request.
    *
    * @param message The cluster update message.
    * @param breadcrumbTrail set to true in dev mode. Will replier add breadcrumbs to reply?
    * @param target Indicates if replier is a local or remote VIPA server
    */
   public UpdateClusterVipaRequest(Message message, boolean breadcrumbTrail, VipaRequest.Target target, String targetId) {
      super(MESSAGE_TYPE, breadcrumbTrail, target, targetId, true);
      this.message = message;
   }
   
   /**
    * Used to unpack an incoming request. message stays null until unpackVipaBody runs.
    */
   public UpdateClusterVipaRequest() throws VipaException {
       super(MESSAGE_TYPE);
   }

   @Override
   protected Map<String, Object> packVipaBody() {
      Map<String, Object> fields = super.packVipaBody();

      if ( message != null ) {
         // Sent by enum name so unpackVipaBody can restore it with valueOf.
         fields.put(this.messageKey, message.name());
      }

      return fields;
   }

   @Override
   protected void unpackVipaBody(Map<String, Object> fields) throws VipaException {
      super.unpackVipaBody(fields);

      // valueOf throws IllegalArgumentException for an unknown name and NullPointerException when
      // the key is absent. Neither is a VipaException.
      message = Message.valueOf((String)fields.get(this.messageKey));
   }

   @Override
   public VipaReply processMessage(IVipaServer vipaAdapter) {
      UpdateClusterVipaReply reply = new UpdateClusterVipaReply(isBreadcrumbTrail());
      int ldapType = -1;
      List<ModificationItem> modItems = new ArrayList<ModificationItem>(); 
      if ( StringUtils.isEmpty(message.toString()) ) {
         return reply.markAsFailed("message missing");
      }
      
      // The pae-LDAPPartitionInUse value and the LdapType sent to AdamPartitionManager are chosen
      // as a pair. Keep each pair in step.
      if( message == Message.GLOBAL_PARTITION_MIGRATE) {
         LdapUtil.prepareModification("pae-LDAPPartitionInUse", "3", modItems);
         ldapType = 4;
      }else if(message ==  Message.GLOBAL_PARTITION_REVERT){
         LdapUtil.prepareModification("pae-LDAPPartitionInUse", "0", modItems);
         ldapType = 2;
      }else {
         // Reached only if Message gains a constant that is not handled above.
         return reply.markAsFailed("Unsupported message: " + message.toString());
      }
      try {
         LdapUtil ldapUtil = new LdapUtil();
         // The local LDAP is updated first. Peers are collected and the migration message is sent
         // only if this succeeds.
         ldapUtil.updateInLocalLdap("CN=Common,OU=Global,OU=Properties", modItems.toArray(new ModificationItem[0]));
         logger.debug("LMV: Successfully updated cluster with message: " + message.toString());
         List<String> fqdns = collectPeerFqdns();
         // performPartitionMigration throws when the partition manager fails, so the reply is OK
         // only once both the LDAP update and the migration have succeeded.
         performPartitionMigration(ldapType, fqdns);
         reply.setReplyStatus("OK");
      }catch (Exception e) {
         logger.error("LMV: Failed to update cluster: " + e.getMessage(), e);
         reply.markAsFailed("Failed to update cluster: " + e.getMessage());
      }
      return reply;
   }
   
   /**
    * Resolves a server name to its canonical host name. Returns null when the name cannot be
    * resolved.
    */
   private String registerRequestClass(String csname) {
       try {
           String reqClass = InetAddress.getByName(csname).getCanonicalHostName();
           return reqClass;
       } catch (java.net.UnknownHostException e) {
           logger.debug("Failed to resolve FQDN for CS: " + csname, e);
           return null;
       }
   }

   /**
    * Lists the other connection servers, skipping this one by a case-insensitive NetBIOS name
    * match and skipping any without a monitor.
    */
   private List<String> collectPeerFqdns() {
       List<String> fqdns = new ArrayList<>();
       String thisCsName = WinAuthUtils.getNetBIOSComputerName();
       // Extract FQDNs of the other connection servers from the tracker data
       ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();
       List<String> csIdentities = viewMonitor.getCBMonitorIdentities();
       logger.debug("Current CsName: " + thisCsName);
       logger.debug("CsIdentites : {}", csIdentities);
       for (String csName : csIdentities) {
           if(csName.equalsIgnoreCase(thisCsName)) 
               continue;
           CBMonitor cbm = viewMonitor.getCBMonitor(csName);
           if(cbm == null) continue;
           String dnsq = cbm.getDNS();
           if(dnsq == null || dnsq.isEmpty()) {
               logger.debug("DNS not available from tracker for CS: " + csName + ", attempting DNS resolution");
               // A DNS lookup is the fallback when the tracker has no DNS name.
               dnsq = registerRequestClass(csName);
           }
           // A null from a failed lookup is skipped.
           if (dnsq != null) {
               fqdns.add(dnsq);
           }
       }
       logger.debug("FQDNs {}", fqdns);
       return fqdns;
   }

   public void performPartitionMigration(Integer ldapType, List<String> fqdns) throws Exception {
       PropertyBag inpb = new PropertyBag();
       PropertyBag outpb = new PropertyBag();
       String iKey = "LdapType";
       String serversKey = "servers";

       inpb.addInt(iKey, ldapType);
       // The servers key is sent only when peers exist, joined by commas, e.g. ["a","b"] becomes
       // "a,b".
       if (!fqdns.isEmpty()) {
           inpb.add(serversKey, String.join(",", fqdns));
       }

       try {
           int result = com.solbevo.vdi.mfwj.MessageHandler.SendMsg(
               "AdamPartitionManager", "changePartition", inpb, outpb);
           logger.debug("mfw result {}", result);
           if (result != MessageHandler.RESULT_OK) {
               throw new Exception("partition migration failed: " + outpb.formatError(result));
           }
       } catch (Exception e) {
           logger.error("Failed to send partition migration message", e);
           throw e;
       }
   }
   
   public Message getMessage() {
      return message;
   }

   public void setMessage(Message message) {
      this.message = message;
   }
   
   @Override
   public String toString() {
      return "UpdateClusterVipaRequest [message=" + message.toString() + "]";
   }
}
