/*
 * Serializes the reply to a logout request as a LogoutResponse element with an id attribute and
 * SessionID and Result children.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11LogoutResponse extends Pkcs11Message
{
   public Pkcs11LogoutResponse(long messageId, long sessionId, boolean result, String reason) throws Exception
   {
      super(messageId, sessionId);
      mResult = result;
      mReason = reason;
   }

   @Override
   public String toString()
   {
      Element root = DocumentHelper.createElement("LogoutResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionID").addText(String.valueOf(getSessionId()));
      root.addElement("Result").addText(String.valueOf(mResult));

      // CertMsgHandler always builds this reply with result true, so from there the Reason branch
      // is not reached.
      if (!mResult)
      {
         root.addElement("Reason").addText(mReason);
      }
      return XmlUtils.toString(root);
   }

   @Override
   public String toLogString()
   {
      String logString = " result:" + mResult + " reason:" + mReason;
      return super.toLogString() + logString;
   }

   private boolean mResult;
   private String mReason;
}
