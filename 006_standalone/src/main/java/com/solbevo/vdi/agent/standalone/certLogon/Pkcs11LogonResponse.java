/*
 * Serializes the reply to a logon request as a LogonResponse element with an id attribute and
 * SessionID and Result children, adding a Reason child only on failure.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11LogonResponse extends Pkcs11Message
{
   public Pkcs11LogonResponse(long messageId, long sessionId, boolean result, String reason) throws Exception
   {
      super(messageId, sessionId);
      mResult = result;
      mReason = reason;
   }

   @Override
   public String toString()
   {
      Element root = DocumentHelper.createElement("LogonResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionID").setText(String.valueOf(getSessionId()));
      root.addElement("Result").setText(String.valueOf(mResult));

      // String.valueOf writes the text null when a failed reply was given no reason.
      if (!mResult)
      {
         root.addElement("Reason").setText(String.valueOf(mReason));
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
