/*
 * Requests a shadow session for a user given by DN, name and domain, optionally tied to a broker
 * user SID and a session GUID, and after a successful reply exposes the returned host, port, token
 * and ticket. The caller builds the task, calls processTask, then reads the getters. The getters
 * stay null when the call fails or the reply cannot be parsed. Error handling matches the
 * start-session task: two agent codes are mapped into protocolErrorCode and imcompatibleProtocol.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.StartShadowSessionRequest;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class StartShadowSessionJmsTask extends XmlApiJmsTask {
   private static Logger log = Logger.getLogger(StartShadowSessionJmsTask.class);

   /**
    * Created at field initialization, so both constructors can set attributes on it directly.
    */
   private StartShadowSessionRequest request = new StartShadowSessionRequest();

   // returned values
   private String ipAddress;
   private String port;
   private String token;

   // Start shadow/reconnect specific 
   private String ticket;

   // protocol specific status code
   public String protocolErrorCode;
   
   public String imcompatibleProtocol;
   
   public StartShadowSessionJmsTask(String userDn, String userName, String domainName) {
      // user info
      this.request.setAttr("userdn", userDn);
      this.request.setAttr("username", userName);
      this.request.setAttr("domainname", domainName);
   }

   public StartShadowSessionJmsTask(String userDn, String userName, String domainName,
         String brokerUserSid, String sessionGuid) {
      // Sets the user attributes through the three-argument constructor before adding the SID and
      // GUID.
      this(userDn, userName, domainName);

      // Start shadow specific      
      this.request.setAttr("brokerusersid", brokerUserSid);
      this.request.setAttr("sessionguid", sessionGuid);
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

   // Start shadow/reconnect specific 
   public String getTicket() {
      // Unlike host, port and token, the ticket is read from the root element rather than from
      // PROTOCOL.
      return this.ticket;
   }

   public boolean processTask(XmlApiJmsHandler jmsHandler) {
      return super.processTask(jmsHandler, this.request.getXmlString());
   }

   @Override
   protected boolean hasErrorInResponse() {
      boolean hasError = super.hasErrorInResponse();
      // A protocol failure with no protocolErrorCode already set gets the generic code, and only
      // the mismatch code is copied into imcompatibleProtocol. The base result is returned
      // unchanged.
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
      // Runs only when the base found no error. An XML parse failure is logged and the fields keep
      // their previous values.
      if(!StringUtils.isEmpty(xmlResp)) {      
         try {            
            Element child = null;
            Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);

            // Start shadow/reconnect specific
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
