package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.broker.xml.Result$AgentResponse;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.http.HttpServletRequest;
import net.calvero.portal.MessageBundle;

/**
 * Thrown when there is an error running a linked mode operation related to
 * brokering.
 */
public class LinkedModeException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Exactly one of msgId and result is set, depending on which constructor is used.
    */
   private final String msgId;

   private final Result result;

   /**
    * Stays null unless a subclass sets it.
    */
   protected Result$AgentResponse agentResponse = null;

   public LinkedModeException(String msgId) {
      this.msgId = msgId;
      this.result = null;
   }

   public LinkedModeException(Result theResult) {
      this.msgId = null;
      this.result = theResult;
   }

   public String getMsgId() {
      return msgId;
   }

   public Result getResult() {
      return result;
   }

   /**
    * A Result's own message wins. Otherwise msgId "x" is looked up as "thinapp.x" in the "thinapp"
    * bundle, falling back to "Unknown error".
    */
   public final String getUserFacingMessage(HttpServletRequest request) {
      if (result != null) {
         return result.getUserMessage();
      }
      MessageBundle bundle = LocalizedMessageSource.forRequest(request, "thinapp");
      return bundle.getMessage("thinapp." + getMsgId(), "Unknown error");
   }

   public Result$AgentResponse getAgentResponse() {
      return agentResponse;
   }
}
