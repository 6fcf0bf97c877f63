/*
 * Base for the XML messages exchanged over the cert logon socket. Incoming requests are built from
 * a parsed root element, whose id attribute and SessionId child are read into messageId and
 * sessionId. Outgoing replies are built from explicit ids with no element, and decodeRequest maps
 * a root element name to the matching request subclass.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11Message
{
   private static Logger log = Logger.getLogger(Pkcs11Message.class);
   private Element rootElement;
   private long sessionId = 0;
   private long messageId = 0;

   Pkcs11Message(Element element) throws Exception
   {
      setElement(element);
   }

   Pkcs11Message(long messageId, long sessionId) throws Exception 
   {
      this.messageId = messageId;
      this.sessionId = sessionId;
      setElement(null);
   }

   Pkcs11Message() throws Exception
   {
      setElement(null);
   }

   /**
    * Parse failures are logged and leave the ids at their prior values, 0 for a new message,
    * instead of failing construction.
    */
   private void preparseXmlData()
   {
      if (rootElement == null)
      {
         return;
      }

      try
      {
         messageId = XmlUtils.getElementIntegerAttribute(rootElement, "id");
         sessionId = XmlUtils.getLongValue(rootElement, "SessionId");
      }
      catch (Exception e)
      {
         log.error("Failed to parse xml data." + e);
      }
   }

   public long getSessionId()
   {
      return sessionId;
   }

   public long getMessageId()
   {
      return messageId;
   }

   public void setElement(Element element)
   {
      this.rootElement = element;
      preparseXmlData();
   }

   /**
    * Returns null for XML with no root or for an unknown root name; names match
    * case-insensitively, so logonrequest also selects the logon type.
    */
   public static Pkcs11Message decodeRequest(String xmlData) throws Exception
   {
      Element root = XmlUtils.getRootElementFromXmlString(xmlData);
      if (root == null)
      {
         return null;
      }

      String name = XmlUtils.getElementName(root);
      if ("LogonRequest".equalsIgnoreCase(name))
      {
         return new Pkcs11LogonRequest(root);
      }
      else if ("GetObjectsRequest".equalsIgnoreCase(name))
      {
         return new Pkcs11GetObjectsRequest(root);
      }
      else if ("SignRequest".equalsIgnoreCase(name))
      {
         return new Pkcs11SignRequest(root);
      }
      else if ("LogoutRequest".equalsIgnoreCase(name))
      {
         return new Pkcs11LogoutRequest(root);
      }
      else
      {
         log.warn("pkcs11 decode request name is invalid, name:" + name);
      }

      return null;
   }

   /**
    * Reply subclasses override this to build their own XML; this base form serializes the stored
    * element.
    */
   @Override
   public String toString()
   {
      return XmlUtils.toString(rootElement);
   }

   public String toLogString()
   {
      String logString = "sessionId:" + sessionId + " messageId:" + messageId;
      return logString;
   }
}
