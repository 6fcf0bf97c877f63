/*
 * Request for listing objects; it carries nothing beyond the message and session ids read by
 * Pkcs11Message.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11GetObjectsRequest extends Pkcs11Message
{
   private static Logger log = Logger
         .getLogger(Pkcs11GetObjectsRequest.class);

   Pkcs11GetObjectsRequest(Element element) throws Exception
   {
      super(element);
      parseXmlData(element);
   }

   /**
    * Only checks the root element name case-insensitively, logging and returning false on a
    * mismatch.
    */
   public boolean parseXmlData(Element element) throws Exception
   {
      String name = XmlUtils.getElementName(element);
      if (!"GetObjectsRequest".equalsIgnoreCase(name))
      {
         log.error("The pkcs11 get objects request type " + name
               + " is invaild.");
         return false;
      }

      return true;
   }
}
