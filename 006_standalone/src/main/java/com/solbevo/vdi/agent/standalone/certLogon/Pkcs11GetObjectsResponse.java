/*
 * Builds the XML reply to an object-listing request: on success an Objects element holding each
 * non-null object's XML, otherwise a Reason element with the given text.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11GetObjectsResponse extends Pkcs11Message
{
   public Pkcs11GetObjectsResponse(long messageId, long sessionId, boolean result,
         String reason, List<Pkcs11Object> objects) throws Exception
   {
      super(messageId, sessionId);
      this.result = result;
      this.reason = reason;
      this.objects = objects;
   }

   @Override
   public String toString()
   {
      Element root = DocumentHelper.createElement("GetObjectsResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionId").setText(String.valueOf(getSessionId()));
      root.addElement("Result").setText(String.valueOf(result));
      // A successful reply always contains an Objects element, left empty when the list is null or
      // has no non-null entries; the reason is not written in that case.
      if (result)
      {
         Element objsElement = DocumentHelper.createElement("Objects");
         if (objects != null)
         {
            for (Pkcs11Object obj : objects)
            {
               if (obj != null)
               {
                  objsElement.add(obj.toXml());
               }
            }
         }
         root.add(objsElement);
      }
      else
      {
         root.addElement("Reason").setText(reason);
      }
      return XmlUtils.toString(root);
   }

   @Override
   public String toLogString()
   {
      String logString = " result:" + result + " reason:" + reason;
      return super.toLogString() + logString;
   }

   private boolean result;
   private String reason;
   private List<Pkcs11Object> objects;
}
