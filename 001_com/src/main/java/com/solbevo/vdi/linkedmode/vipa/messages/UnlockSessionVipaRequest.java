package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.linkedmode.EncryptedDataHandler;
import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.PreProcessOutgoingRequestCallback;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.CPAEncryptionKeyManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An unlock session request sent via VIPA.
 *
 */
public class UnlockSessionVipaRequest extends VipaAuthenticatedRequest implements PreProcessOutgoingRequestCallback {
   private final static Logger logger = Logger.getLogger(UnlockSessionVipaRequest.class);
   
   /** Message name for VIPA protocol */
   public static final String  MESSAGE_TYPE = "unlockSession"; 
   
   /** Key of the map of session parameters */
   private final String sessionMapKey = "SESSIONMAP";
   
   private Map<String, Object> sessionMap;

   /**
    * Instantiates a new vipa request.
    *
    * @param authenticationContext the authentication token for the request.
    * @param sessionMap the session parameters.
    * @param breadcrumbTrail set to true in dev mode. Will replier add breadcrumbs to reply?
    * @param target Indicates if replier is a local or remote VIPA server
    * @param targetId the id of the target.
    */
   public UnlockSessionVipaRequest(LinkedModeAuthenticationContext authenticationContext, Map<String, Object> sessionMap, boolean breadcrumbTrail, VipaRequest.Target target, String targetId) {
      // The map is held by reference, and its secrets stay unsealed here. preprocessMessage seals
      // them in this same map when the message is shipped.
      super(MESSAGE_TYPE, authenticationContext, breadcrumbTrail, target, targetId);
      this.sessionMap = sessionMap;            
   }
   
   /**
    * Used to unpack an incoming request. sessionMap stays null until unpackVipaBody fills it.
    */
   public UnlockSessionVipaRequest() throws VipaException {
       super(MESSAGE_TYPE);
   }
   
   @Override
   public NatterMessage toNatterMessage() throws VipaException {
      NatterMessage superMessage = super.toNatterMessage();
      // Passing this request as the callback makes preprocessMessage run at send time. This body
      // holds no session fields, since packVipaBody returns null.
      return new NatterMessage(superMessage.getHeaders(), superMessage.getBody(), this);
   }

   @Override
   protected Map<String, Object> packVipaBody() {
      // Do not place secrets in VIPA payload, instead populate them at the time of shipping the message. See preprocessMessage().
      // Intentionally returning null.       
      return null;
   }

   @Override
   protected void unpackVipaBody(Map<String, Object> fields) throws VipaException {
      super.unpackVipaBody(fields);
      // This replaces any map set by the constructor. If SESSIONMAP is absent, the next line
      // throws a NullPointerException outside the try.
      sessionMap = (Map<String, Object>) fields.get(sessionMapKey);
      String wrappedEncryptionKeyStr = (String) sessionMap.get("wrappedKey");
      try ( 
        /* Unwrap the encryption key used to unseal the secrets. */
        DestroyableString base64Json = CPAEncryptionKeyManager.unwrapEncryptionKey(wrappedEncryptionKeyStr);) {
          String userPassword = (String)sessionMap.get("USERPASSWORD");
          String smartCardPin = (String)sessionMap.get("SMARTCARDPIN");
          String sessionPin = (String)sessionMap.get("WHFB_SESSION_PIN");
          // The password is always unsealed. The PINs are unsealed only when present.
          sessionMap.put("USERPASSWORD", EncryptedDataHandler.unsealAfterVipaTransport(base64Json, userPassword));
          if (smartCardPin != null) {
              sessionMap.put("SMARTCARDPIN", EncryptedDataHandler.unsealAfterVipaTransport(base64Json, smartCardPin));
          }
          if (sessionPin != null) {
              sessionMap.put("WHFB_SESSION_PIN", EncryptedDataHandler.unsealAfterVipaTransport(base64Json, sessionPin));
          }
      } catch (Exception e) {
          // Unpacking fails, so no unlock runs with values that are still sealed.
          logger.error("Could not unwrap CPA encryption key: {}", e.getMessage());
          throw new VipaException("Could not unwrap CPA encryption key: " + e.getMessage());
      }
   }

   @Override
   public void preprocessMessage(Object destination, Map<String, String> headers) {
      if ( destination instanceof String ) {
         /*
          * Setting the targetId used for wrapping the key: the pod
          * behind the destination endpoint.
          */
         String destinationPod = (String)destination;
         TopologyManager tm = new TopologyManager();
         // The target id must be set before getWrappedEncryptionKey below, because the key is
         // wrapped for this pod.
         setTargetId(tm.getPodFromPodEndpointId(destinationPod).getId());

         // Calls the parent packer directly, skipping this class's null-returning override, so the
         // authentication fields still go into the payload.
         Map<String, Object> fields = super.packVipaBody();
         try {
            String encryptionKey = EncryptedDataHandler.getWrappedEncryptionKey(getTargetId());
            String userPassword = (String)sessionMap.get("USERPASSWORD");
            String sessionPin = (String)sessionMap.get("WHFB_SESSION_PIN");
            String smartCardPin = (String)sessionMap.get("SMARTCARDPIN");
            // All three values are sealed before any is written back, so an exception here leaves
            // the map as it was. The map is overwritten in place, so a second call would seal
            // already sealed values.
            String uPass = EncryptedDataHandler.sealForVipaTransport(userPassword);
            String sPin = EncryptedDataHandler.sealForVipaTransport(sessionPin);
            String scPin = EncryptedDataHandler.sealForVipaTransport(smartCardPin);
            sessionMap.put("wrappedKey", encryptionKey);
            sessionMap.put("USERPASSWORD", uPass);
            sessionMap.put("WHFB_SESSION_PIN", sPin);
            sessionMap.put("SMARTCARDPIN", scPin);            
         } catch (Exception e) {
            logger.error("Could not wrap CPA encryption key: {}", e.getMessage());
            return;
         }
         // Sent under SESSIONMAP, the key unpackVipaBody reads on the receiving side.
         fields.put(sessionMapKey, sessionMap);
         try {
            String body = serializePayload(fields);
            // The full payload goes into the outgoing headers under the same VIPA_PAYLOAD key that
            // the regular body uses.
            headers.put(VIPA_PAYLOAD, body);
         } catch (VipaException e) {
            logger.error("Could not prepare VIPA body: {}", e.getMessage());
         } 
      } else {
         logger.error("Received invalid endpointId for VIPA request");
      }

   }
   
   @Override
   public VipaReply processMessage(IVipaServer vipaAdapter) {
      // Local, in-process Vipa request
      UnlockSessionVipaReply reply = new UnlockSessionVipaReply(isBreadcrumbTrail());
      // Runs on the receiving side, after unpackVipaBody has unsealed the secrets.
      String userSid = (String) sessionMap.get("USERSID");

      // fail if userSid is missing
      if (StringUtils.isBlank(userSid)) {
          String errorMsg = "Failed to unlock Session, userSid must be provided.";
          return reply.markAsFailed(errorMsg);
      } else {
          try {
              // No remote URL or tracker key is needed for a local unlock.
              VipaHttpServletRequest servletRequest = getServletRequest(vipaAdapter, userSid, null, null);
              boolean unlocked = vipaAdapter.getServerUtils().unlockSession(servletRequest, sessionMap, reply);
              if(unlocked) {
                  reply.setReplyStatus("OK");
              }else {
                  String errorMsg = "Failed to unlock Session.";
                  reply.markAsFailed(errorMsg);
              }
              
          } catch (Exception e) {
             // Do not fault Vipa; report the failure in the reply
             if ( logger.isDebugEnabled() ) {
                 logger.debug("LMV: Failed to unlock Session: " + e.getMessage());
             }
             // Failures are returned in the reply rather than thrown.
             return reply.markAsFailed(e.getMessage());
          } 
      }
      
      return reply;
   }

   @Override
   public String toString() {
      return "UnlockSessionVipaRequest ";
   }
}
