/*
 * Logout request carrying only the message and session ids parsed by the base class; parseXmlData
 * just confirms the root element name, case-insensitively.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11LogoutRequest extends Pkcs11Message
{
   private static Logger log = Logger.getLogger(Pkcs11LogoutRequest.class);

   Pkcs11LogoutRequest(Element element) throws Exception
   {
      super(element);
      parseXmlData(element);
   }

   public boolean parseXmlData(Element element) throws Exception
   {
      String name = XmlUtils.getElementName(element);
      if (!"LogoutRequest".equalsIgnoreCase(name))
      {
         log.error("The pkcs11 logout request head " + name + " is invaild.");
         return false;
      }

      return true;
   }
}
