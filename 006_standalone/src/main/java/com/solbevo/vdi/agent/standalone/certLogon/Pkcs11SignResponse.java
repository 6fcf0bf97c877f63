/*
 * Serializes a sign reply: on success EncodedData with the signed data and SignedLength, on
 * failure a Reason.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11SignResponse extends Pkcs11Message
{
   public Pkcs11SignResponse(long messageId, long sessionId, boolean result, String reason, String signedData, int signedLength) throws Exception
   {
      super(messageId, sessionId);
      mResult = result;
      mReason = reason;
      mData = signedData;
      mLength = signedLength;
   }

   @Override
   public String toString()
   {
      Element root = DocumentHelper.createElement("SignResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionID").setText(String.valueOf(getSessionId()));
      root.addElement("Result").setText(String.valueOf(mResult));

      // Success and failure write separate children, so a failed reply never carries EncodedData
      // and a successful one never carries a Reason.
      if (!mResult)
      {
         root.addElement("Reason").setText(mReason);
      }
      else
      {
         root.addElement("EncodedData").setText(mData);
         root.addElement("SignedLength").setText(String.valueOf(mLength));
      }

      return XmlUtils.toString(root);
   }

   private boolean mResult;
   private String mReason;
   private String mData;
   private int mLength;
}
