/*
 * Logon request whose only payload is the PIN text taken from the Pin child element of the root.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11LogonRequest extends Pkcs11Message
{
   private static Logger log = Logger.getLogger(Pkcs11LogonRequest.class);
   private String mPin;

   Pkcs11LogonRequest(Element element) throws Exception
   {
      super(element);
      parseXmlData(element);
   }

   /**
    * Returns false after logging when the root is not LogonRequest or the Pin is missing or empty;
    * mPin keeps whatever was read, possibly null.
    */
   public boolean parseXmlData(Element element) throws Exception
   {
      String name = XmlUtils.getElementName(element);
      if (!"LogonRequest".equalsIgnoreCase(name))
      {
         log.error("The pkcs11 logon request head " + name + " is invaild.");
         return false;
      }

      mPin = XmlUtils.getTextValue(element, "Pin");
      if (mPin == null || mPin.isEmpty())
      {
         log.error("The pkcs11 logon request pin is empty.");
         return false;
      }

      return true;
   }

   public String getPin() { return mPin; }
}
