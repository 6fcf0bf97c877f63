/*
 * Builds a start-session request from the cached user session, protocol, policies and client
 * details, sends it through the inherited processTask with a two-minute wait, and reads back the
 * host, port and token the agent returns. The second constructor runs the first, then adds
 * application attributes. After processTask returns true, the getters hold the parsed values. On
 * failure, hasErrorInResponse may have set protocolErrorCode or imcompatibleProtocol for the
 * caller to read.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiApp;
import com.solbevo.vdi.agent.vadc.XmlApiConfig;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.XmlApiSession;
import com.solbevo.vdi.agent.vadc.XmlApiSessionMgr;
import com.solbevo.vdi.agent.vadc.request.StartSessionRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class StartSessionJmsTask extends XmlApiJmsTask {
   private static Logger log = Logger.getLogger(StartSessionJmsTask.class);

   private StartSessionRequest request = null;

   // returned values
   private String ipAddress;
   private String port;
   private String token;

   private String appDN;

   @SuppressWarnings("unused")
   private String certSsoId;
   @SuppressWarnings("unused")
   private String certSsoPKCS10Request;

   // Start shadow/reconnect specific 
   private String ticket;

   // protocol specific status code
   public String protocolErrorCode;
   
   public String imcompatibleProtocol;
   
   public StartSessionJmsTask(int sessionIndex, String protocol, SessionType sessionType, 
         Map<String,String> policies, Map<String,String> clientInfos, XmlApiConfig config) {
      // Replaces the base default of 15 seconds and is passed to processAsyncRequest as the wait
      // limit.
      this.timeoutSec = 120;  // wait for 2min
      this.request = new StartSessionRequest();
      this.request.setAttr("protocol__NAME", protocol);
      this.request.setAttr("collaborationenabled", String.valueOf(config.isCollaborationEnabled()));
      this.request.setAttr("sessiontype", sessionType == SessionType.DESKTOP? "DESKTOP" : "APPLICATION");

      // user info
      XmlApiSession session = XmlApiSessionMgr.GetInstance().getSessionEntry(sessionIndex);
      // With no session entry for the index, no user, credential, blast port or TTL attributes are
      // sent, though protocol, policies and client info still are.
      if(session != null) {         
         this.request.setAttr("locationid", session.getLocationID());
         this.request.setAttr("connectionid", session.getJSessionID());
         this.request.setAttr("userdn", session.getUserDN());
         this.request.setAttr("brokerusersid", session.getUserSID());
         this.request.setAttr("username", session.getUserName());
         // Exactly one credential set is sent: only the domain when SSO is locked; otherwise the
         // smart card pin with its domain; or, when the pin is null or empty, the password with
         // its domain.
         if(session.isSSOLocked()) {
            // SSO credentials locked: send only the domain
            log.debug("SSO credentials have been locked, not sending");
            this.request.setAttr("domainname", session.getUserDomain());
         } else {               
            // use SSO,specify smart card pin
            String pin = session.getUserSmartCardPinEncrypted();
            if(!StringUtils.isEmpty(pin)) {
               this.request.setAttr("smartcardpin", pin);
               this.request.setAttr("smartcarddomain", session.getUserDomain());
            } else {
               // no pin: send the password instead
               this.request.setAttr("password", session.getUserPwdEncrypted());
               this.request.setAttr("domainname", session.getUserDomain());
            }
         }

         int externalBlastPort = config.getVadcExternalBlastPort(session.getHost());
         if (externalBlastPort > 0) {
            this.request.setAttr("protocol__EXTERNALPORT", String.valueOf(externalBlastPort));
         }

         // SSO ttl in milliseconds
         long ttl = (long)session.getTimeRemaining() * 1000;
         // Time remaining is taken as seconds and cast to long before multiplying, so the product
         // cannot overflow int; 3600 becomes 3600000. Zero or negative sends no sessionttl.
         if (ttl > 0) {
            this.request.setAttr("sessionttl", String.valueOf(ttl));
         }
      }

      // policies
      policies.forEach((k, v) -> this.request.setAttr("policies__"+k, v));

      // client info
      clientInfos.forEach((k, v) -> {
         // Both maps must be non-null, since forEach runs on them directly. For each client info
         // key, only the first matching prefix among Mouse., Keyboard. and Displays. is rewritten,
         // so Displays.Count is sent as clientinfo__Displays_Count; other keys pass unchanged.
         if (k.contains("Mouse.")) {
            k = k.replaceFirst("Mouse.", "Mouse_");
         }
         else if (k.contains("Keyboard.")) {
            k = k.replaceFirst("Keyboard.", "Keyboard_");
         }
         else if (k.contains("Displays.")) {
            k = k.replaceFirst("Displays.", "Displays_");
         }

         this.request.setAttr("clientinfo__"+k, v);
      });      
   }

   public StartSessionJmsTask(int sessionIndex, XmlApiApp app, String protocol, SessionType sessionType,
         List<String> filePaths, boolean appMaximized, Map<String,String> policies, Map<String,String> clientInfos, XmlApiConfig config) {
      this(sessionIndex, protocol, sessionType, policies, clientInfos, config);
      // With a null app, the request carries no application attributes and getApplicationId
      // returns null.
      if(app != null) {         
         this.appDN = app.appDn;
         
         this.request.setAttr("application__APPID", app.appDn);
         this.request.setAttr("application__APPEXECUTABLE", app.appExecutable);
         if(!StringUtils.isEmpty(app.appArgs)) {
            this.request.setAttr("application__APPARGUMENTS", app.appArgs);
         }           
         this.request.setAttr("application__APPMAXIMIZED", Boolean.toString(appMaximized));

         // filePath list set inside StartSessionRequest.java
         this.request.setAppFilePaths(filePaths);
      }
   }

   public String getHost() {
      return this.ipAddress;
   }

   public String getPort() {
      return this.port;
   }

   public String getToken() {
      return this.token;
   }

   public String getApplicationId() {
      return this.appDN;
   }

   public boolean processTask(XmlApiJmsHandler jmsHandler) {
      // Returns false without sending if the handler is null or the serialized request is empty.
      return super.processTask(jmsHandler, this.request.getXmlString());
   }

   @Override
   protected boolean hasErrorInResponse() {
      boolean hasError = super.hasErrorInResponse();
      // Runs after the base class has read ERROR-CODE and ERROR. A protocol failure with no
      // protocolErrorCode already set gets the generic PROTOCOL_ERR_FAILURE, and a family mismatch
      // copies the code into imcompatibleProtocol. The base result is returned unchanged.
      if(hasError && !StringUtils.isEmpty(errorCode)) {         
         if(StringUtils.compare(errorCode, "AGENT_ERR_PROTOCOL_FAILURE") == 0 && StringUtils.isEmpty(protocolErrorCode)) {  
            // no specific protocol error reported, fall back to a generic one
            this.protocolErrorCode = "PROTOCOL_ERR_FAILURE";
         }
         else if(StringUtils.compare(errorCode, "AGENT_ERR_PROTOCOL_FAMILY_MISMATCH") == 0) {
            this.imcompatibleProtocol = errorCode;
         }
      }
      return hasError;
   }
   
   @Override
   protected void parseResponse() {
      // Called by the base only when no error was found. HOST, PORT and TOKEN come from the
      // PROTOCOL child and TICKET from the root. A parse failure is logged and the fields keep
      // their earlier values.
      if(!StringUtils.isEmpty(xmlResp)) {      
         try {
            Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);
            Element child = null;            
            
            child = XmlUtils.getElement(respRoot, "PROTOCOL");
            this.ipAddress = XmlUtils.getTextValue(child, "HOST");
            this.port = XmlUtils.getTextValue(child, "PORT");
            this.token = XmlUtils.getTextValue(child, "TOKEN");
            
            this.ticket = XmlUtils.getTextValue(respRoot, "TICKET");
         } catch (XmlUtils.XmlUtilsException e) {
            // simply log it here
            log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e));
         }
      }
   }      
}
